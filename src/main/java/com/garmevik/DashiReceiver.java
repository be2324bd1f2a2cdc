/*
 * Logs each broadcast it receives, then starts DashiService through an explicit intent.
 */
package com.garmevik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DashiReceiver extends BroadcastReceiver {
    private static final String TAG = "DS";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, context.getString(R.string.notify));
        Log.d(TAG, context.toString());
        Log.d(TAG, intent.toString());

        Intent service = new Intent(context, DashiService.class);
        service.setAction(intent.getAction());
        // Runs on every broadcast, whatever its action, so each one sends another start request.
        context.startService(service);
    }    
}
