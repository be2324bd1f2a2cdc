/*
 * Logs each broadcast it receives, then starts DashiService through an explicit intent.
 */
package com.garmevik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DashiReceiver extends BroadcastReceiver {
    private static final String D = "DS";

    @Override
    public void onReceive(Context c, Intent i) {
        Log.d(D, c.getString(R.string.notify));
        Log.d(D, c.toString());
        Log.d(D, i.toString());

        Intent s = new Intent(c, DashiService.class);
        s.setAction(i.getAction());
        // Runs on every broadcast, whatever its action, so each one sends another start request.
        c.startService(s);
    }    
}
