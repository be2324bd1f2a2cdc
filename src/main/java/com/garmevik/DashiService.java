/*
 * Hands the action of each start intent to Entries.
 */
package com.garmevik;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DashiService extends Service {
    /**
     * Created in onCreate, which Android runs before any onStartCommand, so it is never null when
     * used there.
     */
    private Entries entries;

    @Override
    public void onCreate() {
        super.onCreate();
        entries = new Entries(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        entries.onStart(intent.getAction());
        // A killed process is not restarted, so no null intent is redelivered to the getAction
        // call above.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
