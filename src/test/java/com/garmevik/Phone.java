/*
 * The host's part: Robolectric plays the phone and this start plays the PC. It mounts the
 * sdcard at /sdcard, registers the stand-in providers and sends each action in turn as
 * `am broadcast -n com.garmevik/.DashiReceiver -a ACTION` would:
 *   mvn test -Dtest=Phone -Dactions=SET-DATA,GET-DATA
 */
package com.garmevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.android.providers.PhoneProvider;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    static final String CACHE_DIR = "/sdcard/shendu/ds-cache/";

    static void boot() {
        ShadowLog.stream = System.out;
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(PhoneProvider.class, "sms;call_log;com.android.contacts");
    }

    /** Sends the broadcast, then runs DashiService with the intent that DashiReceiver started. */
    static Intent broadcast(String action) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, DashiReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DashiService.class, started).create().startCommand(0, 1);
        return started;
    }

    @Test
    public void start() {
        boot();
        for (String action : System.getProperty("actions").split(",")) {
            broadcast(action);
        }
    }
}
