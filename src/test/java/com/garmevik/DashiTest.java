/*
 * Runs the app end to end under Robolectric. Each test seeds the SMS, call-log and contacts
 * providers through the content resolver and sends an action through Phone.broadcast, so
 * DashiReceiver starts DashiService. It then inspects the files written under Phone.CACHE_DIR or
 * the provider rows. GET-DATA is checked by decoding the Base64 JSON backup and counts.js, and
 * SET-DATA by restoring a hand-made backup over seeded data. GET-APK and GET-SYSTEM-APK are
 * checked by unpacking info.zip.
 */
package com.garmevik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashiTest {
    private static final Uri SMS = Uri.parse("content://sms/");
    private static final Uri PHONES = Uri.parse("content://com.android.contacts/data/phones");

    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // Files under CACHE_DIR outlive a test, so they are deleted first: the SET-DATA test
        // expects no backup at its start, and assertApks expects info.zip alone in the folder.
        File cache = new File(Phone.CACHE_DIR);
        // list() gives null for a folder that does not exist, hence the exists() check.
        for (String name : cache.exists() ? cache.list() : new String[0]) {
            new File(cache, name).delete();
        }
        // Must run before the resolver is used, because it registers the provider behind sms,
        // call_log and com.android.contacts.
        Phone.boot();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Baseline for every test: one incoming SMS and one incoming call from 5551234 at time
        // 1000, and Ann holding that number plus 5550000.
        sms("5551234", "hi", 1000);
        call("5551234", 1000, 60);
        contact("Ann", "5551234", "5550000");
    }

    private void sms(String address, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("type", 1);
        resolver.insert(SMS, v);
    }

    private void call(String number, long date, int duration) {
        ContentValues v = new ContentValues();
        v.put(Calls.NUMBER, number);
        v.put(Calls.DATE, date);
        v.put(Calls.DURATION, duration);
        v.put(Calls.TYPE, Calls.INCOMING_TYPE);
        v.put(Calls.NEW, 0);
        resolver.insert(Calls.CONTENT_URI, v);
    }

    /**
     * Adds one raw contact, a name row and one phone row per number; with no numbers the contact
     * has only a name, as Bob does in the first test.
     */
    private void contact(String name, String... numbers) {
        ContentValues v = new ContentValues();
        // The raw contact is inserted empty, and its id is read from the last segment of the
        // returned URI.
        v.put(Data.RAW_CONTACT_ID, Long.parseLong(resolver.insert(RawContacts.CONTENT_URI, v).getLastPathSegment()));
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, v);
        for (String number : numbers) {
            // v is reused, so raw_contact_id carries over and the number overwrites the name,
            // since StructuredName.DISPLAY_NAME and Data.DATA1 are both the column data1.
            v.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            v.put(Data.DATA1, number);
            resolver.insert(Data.CONTENT_URI, v);
        }
    }

    /**
     * Sorting by the column makes the result independent of insertion order; integer columns come
     * back as text, for example a duration of 60 as "60".
     */
    private List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(uri, new String[] { column }, null, null, column)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    @Test
    public void getDataBacksUpMessagesCallsAndContactsWithNumbers() throws Exception {
        // Adds a second correspondent, a message from the short number 100, a call of zero seconds
        // and Bob, who has no number.
        sms("5555678", "yo", 2000);
        sms("100", "ad", 3000);
        call("5555678", 2000, 0);
        contact("Bob");

        Intent started = Phone.broadcast("GET-DATA");

        assertEquals(DashiService.class.getName(), started.getComponent().getClassName());
        assertEquals("GET-DATA", started.getAction());
        JSONObject backup = new JSONObject(new String(Base64.decode(read(Phone.CACHE_DIR + "shendu-backup"), Base64.DEFAULT)));
        JSONArray msg = backup.getJSONArray("msg");
        assertEquals(2, msg.length());
        // Of three messages only two are expected, newest first: yo at 2000, then hi at 1000; the
        // one from 100 is left out.
        assertEquals("yo hi", msg.getJSONObject(0).getString("body") + " " + msg.getJSONObject(1).getString("body"));
        // Both calls are kept, the zero-second one included.
        assertEquals(2, backup.getJSONArray("calllog").length());
        // Bob has no number and is left out; Ann's two numbers are grouped under data1.
        assertEquals("[{\"display_name\":\"Ann\",\"data1\":[\"5551234\",\"5550000\"]}]", backup.getJSONArray("contact").toString());
        // counts.js holds the array sizes 2, 2 and 1 as plain JSON, not Base64.
        assertEquals("{\"msg\":2,\"callLog\":2,\"contact\":1}", read("/sdcard/shendu/ds-cache/counts.js"));
    }

    @Test
    public void setDataRestoresOnlyWhatThePhoneLacks() throws Exception {
        // With no backup file yet, SET-DATA only shows a toast and leaves the seeded message
        // alone.
        Phone.broadcast("SET-DATA");
        assertEquals("未找到备份数据！备份失败", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("hi"), column(SMS, "body"));

        // Each array holds one entry already on the phone and one new one. The hi message repeats
        // the seeded one, with its date as the string '1000'. The second call differs from the
        // seeded one only by its duration of 61. Ann repeats with one of her numbers, and Cid is
        // new.
        JSONObject backup = new JSONObject()
                .put("msg", new JSONArray()
                        .put(new JSONObject("{address:'5551234',body:'hi',date:'1000',type:1}"))
                        .put(new JSONObject("{address:'5559999',body:'new',date:'5000',type:2}")))
                .put("calllog", new JSONArray()
                        .put(new JSONObject("{number:'5551234',date:1000,duration:60,type:1,new:0}"))
                        .put(new JSONObject("{number:'5551234',date:1000,duration:61,type:1,new:0}")))
                .put("contact", new JSONArray()
                        .put(new JSONObject("{display_name:'Ann',data1:['5551234']}"))
                        .put(new JSONObject("{display_name:'Cid',data1:['5557777','5558888']}")));
        // Uses the same Base64.DEFAULT encoding that the GET-DATA test decodes.
        Entries.writeFile(Phone.CACHE_DIR + "shendu-backup", Base64.encodeToString(backup.toString().getBytes(), Base64.DEFAULT));
        Phone.broadcast("SET-DATA");

        // One copy of each row: hi and the 60-second call are not added again, while new and the
        // 61-second call are.
        assertEquals(Arrays.asList("hi", "new"), column(SMS, "body"));
        assertEquals(Arrays.asList("60", "61"), column(Calls.CONTENT_URI, Calls.DURATION));
        assertEquals(Arrays.asList("Ann", "Cid"), column(Contacts.CONTENT_URI, Contacts.DISPLAY_NAME));
        // Ann keeps her two numbers with no second 5551234, and Cid arrives with both of his.
        assertEquals(Arrays.asList("5550000", "5551234", "5557777", "5558888"), column(PHONES, Data.DATA1));
    }

    /** Installs a user app, a system app with a non-bitmap icon and an excluded one, runs the action and checks info.zip. */
    private static void assertApks(String action, String listed) throws Exception {
        // Each row is a package name and a system flag: notes is a user app, dialer a system app,
        // and maps a user app that the expected output leaves out.
        for (String[] app : new String[][] { { "org.example.notes", "0" }, { "org.example.dialer", "1" }, { "com.google.maps", "0" } }) {
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.versionName = "1.0";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.flags = app[1].equals("1") ? ApplicationInfo.FLAG_SYSTEM : 0;
            // A 3-byte temp file serves as each APK, so apk-size must come out as 3.
            File apk = File.createTempFile(app[0], ".apk");
            apk.deleteOnExit();
            info.applicationInfo.publicSourceDir = Files.write(apk.toPath(), new byte[3]).toString();
            ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            pm.installPackage(info);
            // The system app gets a ColorDrawable rather than a bitmap, yet GET-SYSTEM-APK still
            // expects a PNG for it.
            pm.setUnbadgedApplicationIcon(app[0], app[1].equals("1") ? new ColorDrawable(Color.RED)
                    : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        }
        Phone.broadcast(action);

        assertEquals(Arrays.asList("info.zip"), Arrays.asList(new File(Phone.CACHE_DIR).list()));
        Map<String, byte[]> zip = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(Phone.CACHE_DIR + "info.zip"))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                zip.put(e.getName(), in.readAllBytes());
            }
        }
        // Dots become dashes: org.example.notes gives org-example-notes.png.
        String icon = listed.replace(".", "-") + ".png";
        assertEquals(new HashSet<>(Arrays.asList("info.js", icon)), zip.keySet());
        // Bytes 1 to 3 of any PNG file spell PNG in its signature.
        assertEquals("PNG", new String(zip.get(icon), 1, 3, StandardCharsets.US_ASCII));
        JSONArray apps = new JSONObject(new String(zip.get("info.js"), StandardCharsets.UTF_8)).getJSONArray("apk-info");
        assertEquals(1, apps.length());
        // The path points to a randomly named temp file, so it is removed from the object and only
        // its size is checked before the rest is compared.
        assertEquals(3, new File((String) apps.getJSONObject(0).remove("apk-path")).length());
        // Compared as a string, so key order matters; %1$s repeats the package name as the label,
        // since no label was set.
        assertEquals(String.format("{\"package-name\":\"%s\",\"apk-size\":3,\"apk-label\":\"%1$s\",\"apk-version\":\"1.0\",\"apk-icon\":\"%s\"}",
                listed, icon), apps.getJSONObject(0).toString());
    }

    @Test
    public void getApkZipsUserAppsWithTheirIcons() throws Exception {
        assertApks("GET-APK", "org.example.notes");
    }

    @Test
    public void getSystemApkZipsSystemAppsWithTheirIcons() throws Exception {
        assertApks("GET-SYSTEM-APK", "org.example.dialer");
    }
}
