/*
 * Hands the action of each start intent to Entries.
 */
package com.garmevik;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DashiService extends Service {
    private Entries entries;

    @Override
    public void onCreate() {
        super.onCreate();
        entries = new Entries(this);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        entries.onStart(i.getAction());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }
}
