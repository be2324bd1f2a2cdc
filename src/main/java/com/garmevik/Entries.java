/*
 * Backs up and restores a phone's SMS messages, call log and contacts, and lists installed apps
 * with their icons, using files in a cache folder on external storage. onStart picks the job from
 * an action string, but only while external storage is mounted; otherwise the process exits.
 * Backup reads the three providers into JSON arrays, wraps them in one object, Base64-encodes it
 * and writes it to the backup file. Restore reverses that, then posts one Handler task per
 * provider that inserts only entries not already present. App listing writes a JSON file plus one
 * PNG per app, then packs them into a zip by way of a temp file.
 */
package com.garmevik;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.SystemProperties;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 
 *         1. 处理各种逻辑. 
 *         
 *         2. 本类不区分android版本.
 */
public class Entries { // TODO : clean file .
	private static final String		TAG				= "DS";
	/**
	 * The paths are built once, at class load. CACHED_DIR ends with a slash, so file names are
	 * appended directly; for example ICON_DIR becomes <external>/shendu/ds-cache/icon/.
	 */
	private static final String		SDCARD_DIR		= Environment.getExternalStorageDirectory().getPath();
	private static final String		DATA_DIR		= Environment.getDataDirectory().getPath();
	private static final String		SHENDU_DIR		= SDCARD_DIR + "/shendu";
	private static final String		CACHED_DIR		= SHENDU_DIR + "/ds-cache/";
	private static final String		ICON_DIR		= CACHED_DIR + "icon/";
	private static final String		JSON_FILE_PATH	= CACHED_DIR + "info.js";
	private static final String		ZIP_FILE_PATH	= CACHED_DIR + "info.zip";
	private static final String		ZIP_FILE_PATH_TEMP		= CACHED_DIR + "info.temp";
	private static final String		BACKUP_FILE_PATH		= CACHED_DIR + "shendu-backup";

	/**
	 * Supplies the context for every Toast, ContentResolver and PackageManager call below, so it
	 * must be set before onStart runs.
	 */
	private Service					service;

	public Entries(Service service) {
		super();
		setService(service);
		// This static flag turns on RootTools debug output for the whole process, not just for
		// this instance.
		RootTools.debugMode = true;
	}

	/**
	 * The toast text is chosen with case-sensitive matches, but dispatch upper-cases the action
	 * first. So "get-data" still runs a backup while showing the default toast text. An unknown
	 * action on mounted storage only shows the toast and writes the marker file. A null action
	 * throws at the first equals call.
	 */
	public void onStart(String action) {
		String actionCN = "正在恢复数据";
		if (action.equals("GET-DATA")) {
			actionCN = "正在备份数据";
		} else if (action.equals("GET-APK")) {
			actionCN = "正在获得APK列表";
		}
		Toast.makeText(getService(), actionCN, Toast.LENGTH_SHORT).show();
		String deviceName = getProp("ro.product.model");
		String sdcardState = Environment.getExternalStorageState();
		Log.d(TAG, String.format("device is <%s>, sdcard state is <%s>", deviceName, sdcardState));

		// marker file named after the current sdcard state
		File sdcardStateFile = new File(SHENDU_DIR + "/." + sdcardState);
		// Deleting and then recreating the marker makes it reflect this run. If its folder does
		// not exist yet, createNewFile throws an IOException, which is only printed.
		if (sdcardStateFile.exists()) {
			sdcardStateFile.delete();
		}
		try {
			sdcardStateFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Any state other than MEDIA_MOUNTED (for example "removed" or "shared") ends the process
		// with exit code 1, so no job runs.
		if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
			String upperAction = action.toUpperCase();
			if (upperAction.equals("GET-DATA")) {
				doGetData();
			} else if (upperAction.equals("SET-DATA")) {
				doSetData();
			} else if (upperAction.equals("GET-APK")) {
				doGetUserApks();
			} else if (upperAction.equals("GET-SYSTEM-APK")) {
				doGetSystemApks();
			}
		} else {
			Log.d(TAG, String.format("sdcard not mounted, the state is <%s>", sdcardState));
			System.exit(1);
		}
	}


	/**
	 * json holds the full arrays and numJson holds only their sizes; note that the count key is
	 * "callLog" while the data key is "calllog". If a JSONException hits partway through, whatever
	 * was already put is still written out below.
	 */
	protected void doGetData() {
		Log.d(TAG, "get all data ^^ ");
		JSONObject json = new JSONObject();
		JSONObject numJson = new JSONObject();
		try {
			Service serv = getService();
			JSONArray msg = getMessage(serv);
			JSONArray calllog = getCallLog(serv);
			JSONArray contact = getContact(serv);
			json.put("msg", msg);
			json.put("calllog", calllog);
			json.put("contact", contact);
			numJson.put("msg", msg.length());
			numJson.put("callLog", calllog.length());
			numJson.put("contact", contact.length());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Base64.DEFAULT adds line breaks to the output; doSetData decodes with the same flag,
		// which accepts them.
		String out = Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT);
		writeFile(BACKUP_FILE_PATH, out) ;
		// Writes only the sizes, for example {"msg":12,"callLog":3,"contact":40}.
		writeFile("/sdcard/shendu/ds-cache/counts.js", numJson.toString());
		return;
	}

	/**
	 * For a local file, available() reports the remaining size, so one read fills the buffer. On
	 * any read or parse failure the three arrays stay empty, and the posted tasks then insert
	 * nothing.
	 */
	protected void doSetData() {
		File dataFile = new File(BACKUP_FILE_PATH) ;
		if (!dataFile.exists()) {
			Toast.makeText(getService(), "未找到备份数据！备份失败", Toast.LENGTH_SHORT).show() ;
			return;
		}
		
		JSONArray messageArr = new JSONArray();
		JSONArray callLogArr = new JSONArray();
		JSONArray contactArr = new JSONArray();
		try {
			FileInputStream inputStream = new FileInputStream(BACKUP_FILE_PATH);
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			String data = EncodingUtils.getString(buffer, "UTF-8");
			inputStream.close();
			JSONObject dataObj = new JSONObject(new String(Base64.decode(data, Base64.DEFAULT)));
			messageArr = dataObj.getJSONArray("msg");
			callLogArr = dataObj.getJSONArray("calllog");
			contactArr = dataObj.getJSONArray("contact");
		} catch (FileNotFoundException e) {
			Log.d(TAG, e.getMessage());
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
		}
		Log.d(TAG, String.format(" === contact(%d) callLog(%d) message(%d) === ", 
					contactArr.length(), callLogArr.length(), messageArr.length()));
			
		// The anonymous Runnables below can only capture final locals, hence these copies.
		final JSONArray _messageArr = messageArr;
		final JSONArray _callLogArr = callLogArr;
		final JSONArray _contactArr = contactArr;
		// handler
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				doSetContact(_contactArr);
			}
		});
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				doSetMessage(_messageArr);
			}
		});
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				doSetCallLog(_callLogArr);
			}
		});
	}

	/**
	 * A backed-up message is skipped when its body text equals the body of any message already on
	 * the device, even if the address or date differ. Backup entries are not checked against each
	 * other, because existsArr is read once before the loop.
	 */
	private void doSetMessage(JSONArray arr) {
		Uri smsUri = Uri.parse("content://sms/");
		
		// filter already exists
		JSONArray tempArr = new JSONArray();
		JSONArray existsArr = getMessage(getService());
		Log.d(TAG, "\n already exists \n----------\n" + existsArr.toString() + "\n-----------\n");
		int length = arr.length();
		if (length != 0) {
			// len is the count of existing messages, used by the inner loop; the outer loop runs
			// over the backup.
			for (int i=0, len=existsArr.length(); i<length; i++) {
				try {
					boolean putIn = true;
					JSONObject obj = arr.getJSONObject(i);
					for (int n=0; n<len; n++) {
						JSONObject existsObj = existsArr.getJSONObject(n);
						if (obj.getString("body").equals(existsObj.getString("body"))) {
							Log.d(TAG, String.format("skip, <exists> : %s\n", 
									existsObj.toString()));
							putIn = false;
							break;
						}
					}
					if (putIn) {
						Log.d(TAG, String.format("store message : %d : %s\n", i, obj.toString()));
						tempArr.put(obj);
					}
				} catch (JSONException e) {
					Log.d(TAG, String.format("JSONException 1 : <%s>", e.getMessage()));
				} catch (Exception e) {
				}
			}
		}
		
		ContentResolver res = getService().getContentResolver();
		for (int i=0; i<tempArr.length(); i++) {
			try {
				JSONObject obj = tempArr.getJSONObject(i);
				Log.d(TAG, "restore : " + obj.toString());
				ContentValues values = new ContentValues();
				// Keys match what getMessage stored. getString turns the stored int type into
				// text, for example 1 becomes "1".
				values.put("address", obj.getString("address"));
				values.put("body", obj.getString("body"));
				values.put("date", obj.getString("date"));
				values.put("type", obj.getString("type"));
				res.insert(smsUri, values);
				values.clear();
			} catch (JSONException e) {
				Log.d(TAG, String.format("JSONException 2 : <%s>", e.getMessage()));
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
	}

	/**
	 * Duplicates are found by joining number, duration and date into one key. For example, number
	 * "555", duration 12 and date 7 give "555127". An entry missing any of these fields throws, is
	 * caught and is left out.
	 */
	private void doSetCallLog(JSONArray arr) {
		// filter already exists
		JSONArray existsArr = getCallLog(getService()) ;
		JSONArray tempArr = new JSONArray() ;
		int length = arr.length();
		if (length != 0) {
			for (int i=0; i<length; i++) {
				try {
					boolean putIn = true ;
					JSONObject obj = arr.getJSONObject(i);
					for (int n=0, len=existsArr.length(); n<len; n++) {
						JSONObject existsObj = existsArr.getJSONObject(n);
						String objS = String.format("%s%d%d", obj.getString("number"), 
								obj.getInt("duration"), obj.getInt("date")) ;
						String objES = String.format("%s%d%d", existsObj.getString("number"), 
								existsObj.getInt("duration"), existsObj.getInt("date")) ;
						if (objS.equals(objES)) {
							Log.d(TAG, String.format("skip : %s\n", obj.toString(), 
									existsObj.toString()));
							putIn = false ;
							break ;
						}
					}
					if (putIn) {
						tempArr.put(obj) ;
					}
				} catch (Exception e) {
					Log.d(TAG, String.format("JSONException : <%s>", e.getMessage()));
				}
			}
		}
		
		// data-restore
		ContentResolver res = getService().getContentResolver();
		for (int i=0; i<tempArr.length(); i++) {
			try {
				JSONObject obj = tempArr.getJSONObject(i);
				Log.d(TAG, "restore : " + obj.toString());
				ContentValues values = new ContentValues();
				// Each column is filled from the key of the same name that getCallLog wrote.
				values.put("new", obj.getInt("new")) ;
				values.put("date", obj.getLong("date"));
				values.put("number", obj.getString("number"));
				values.put("duration", obj.getInt("duration"));
				values.put("type", obj.getInt("type"));
				res.insert(CallLog.Calls.CONTENT_URI, values);
				values.clear();
			} catch (Exception e) {
				Log.d(TAG, String.format("JSONException 2 : <%s>", e.getMessage()));
			}
		}
	}

	/**
	 * A backed-up contact is skipped when its display_name equals that of an existing contact.
	 * getContact leaves out contacts without phone numbers, so a name that matches only a
	 * numberless contact on the device is still inserted.
	 */
	private void doSetContact(JSONArray arr) {
		JSONArray existsArr = getContact(getService()) ;
		JSONArray tempArr = new JSONArray() ;
		int length = arr.length();
		if (length != 0) {
			for (int i=0; i<length; i++) {
				try {
					boolean putIn = true;
					JSONObject obj = arr.getJSONObject(i);
					for (int n=0, len=existsArr.length(); n<len; n++) {
						JSONObject existsObj = existsArr.getJSONObject(n);
						if (obj.getString("display_name").equals(existsObj.getString("display_name"))) {
							Log.d(TAG, String.format("skip : %s\n", obj.toString(), 
									existsObj.toString()));
							putIn = false;
							break;
						}
					}
					if (putIn) {
						Log.d(TAG, String.format("store contact : %d : %s", i, obj.toString()));
						tempArr.put(obj);
					}
				} catch (Exception e) {
					Log.d(TAG, String.format("JSONException : <%s>", e.getMessage()));
				}
			}
		}
		
		ContentResolver res = getService().getContentResolver();
		for (int i=0, len=tempArr.length(); i<len; i++) {
			try {
				JSONObject obj = tempArr.getJSONObject(i);
				// One batch per contact, so a failed batch affects only that contact. With two
				// numbers the ops are [raw contact, name, number, number].
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				// This is 0 here, so every back reference below resolves to the id produced by the
				// raw-contact insert.
				int rawContactInsertIndex = ops.size();
				ops.add(ContentProviderOperation
						.newInsert(RawContacts.CONTENT_URI)
						.withValue(RawContacts.ACCOUNT_TYPE, null)
						.withValue(RawContacts.ACCOUNT_NAME, null).build());
				// This row stores the name under the StructuredName mimetype and links to the new
				// raw contact through the back reference.
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Phone.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(Data.MIMETYPE,
								StructuredName.CONTENT_ITEM_TYPE)
						.withValue(StructuredName.DISPLAY_NAME,
								obj.getString("display_name")).build());
				// "data1" is the number list built by getContact; each number becomes its own
				// Phone row of type mobile.
				JSONArray numbers = obj.getJSONArray("data1") ;
				for (int j = 0; j < numbers.length(); j++) {
					ops.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValueBackReference(
									Data.RAW_CONTACT_ID,
									rawContactInsertIndex)
							.withValue(Data.MIMETYPE,
									Phone.CONTENT_ITEM_TYPE)
							.withValue(Phone.NUMBER, numbers.getString(j))
							.withValue(Phone.TYPE, Phone.TYPE_MOBILE)
							.withValue(Phone.LABEL, "手机号").build());
				}
				try {
					ContentProviderResult[] results = res.applyBatch(
							ContactsContract.AUTHORITY, ops);
					for (ContentProviderResult result : results) {
						Log.i(TAG, result.uri.toString());
					}
				} catch (RemoteException e) {
					Log.d(TAG, String.format("RemoteException : <%s>", e.getMessage()));
				} catch (OperationApplicationException e) {
					Log.d(TAG, String.format("OperationApplicationException : <%s>", 
							e.getMessage()));
				} catch (Exception e) {
					// nothing
				}
				ops.clear();
			} catch (Exception e) {
				Log.d(TAG, String.format("json parse error : <%s>", e.getMessage()));
			}
		}
	}

	/**
	 * Type "system" keeps only apps with FLAG_SYSTEM set; any package whose lower-cased name
	 * starts with one of these prefixes is dropped.
	 */
	protected void doGetSystemApks() {
		Log.d(TAG, "get system apks ^^ ");
		HashMap<String, String[]> filtersMap = new HashMap<String, String[]>() ;
		filtersMap.put("type", new String[] { "system" });
		filtersMap.put("packages", new String[] { "com.sohu", "com.baidu", "com.qq", "com.163", 
				"com.tiantian", "com.lbe" });

		doGetApks(filtersMap);
	}

	/**
	 * Type "data" keeps only apps without FLAG_SYSTEM, and excludes the listed prefixes, which
	 * include this app's own package root.
	 */
	protected void doGetUserApks() {
		Log.d(TAG, "get user apks ^^ ");
		HashMap<String, String[]> filtersMap = new HashMap<String, String[]>();
		filtersMap.put("type", new String[] { "data" });
		filtersMap.put("packages",
				new String[] { "com.android", "com.google", "com.noshufou", "com.wandoujia", 
				"com.shuame", "com.mgyun", "com.garmevik" });

		doGetApks(filtersMap);
	}

	/**
	 * getApks must run first: besides building the JSON, it writes every icon into ICON_DIR. The
	 * icons and info.js are then zipped as flat entries named by file name, and each source is
	 * deleted once added. The temp archive is finally copied to info.zip.
	 */
	protected void doGetApks(HashMap<String, String[]> filter) {
		JSONObject json = new JSONObject();
		try {
			json.put("apk-info", getApks(getService(), filter));
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
		}
		Log.d(TAG, json.toString());
		// write json to file
		writeFile(JSON_FILE_PATH, json.toString()) ;

		File zipTemp = new File(ZIP_FILE_PATH_TEMP);
		File zipFile = new File(ZIP_FILE_PATH);
		// Old outputs are removed first, so a failed run never leaves a stale zip behind.
		if (zipTemp.exists()) { zipTemp.delete(); }
		if (zipFile.exists()) { zipFile.delete(); }
		// zip info.js and icon
		ArrayList<File> arr = new ArrayList<File>() ;
		File infoJs = new File(JSON_FILE_PATH);
		File iconsDir = new File(ICON_DIR);
		arr.add(infoJs);
		// listFiles returns null when the icon folder is missing, which happens when no app passed
		// the filters.
		File[] icons = iconsDir.listFiles();
		if (icons != null) {
			for (File icon: icons) {
				arr.add(icon);
			}
		}
		
		Log.d(TAG, "##########" + arr.toString() + "##########");
		try {
			ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(zipTemp));
			for (File file : arr) {
				Log.d(TAG, file.getName());
				outZip.putNextEntry(new ZipEntry(file.getName()));
				FileInputStream inputStream = new FileInputStream(file);
				byte[] buffer = new byte[1024 * 4];
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					outZip.write(buffer, 0, len);
				}
				inputStream.close();
				outZip.closeEntry();
				// Deleting each file after its entry closes leaves the icon folder empty for the
				// next run.
				file.delete();
			}
			outZip.finish();
			outZip.close();
			
			// File.delete only removes an empty directory; it is empty here because every icon was
			// deleted in the loop above.
			iconsDir.delete();
			
			// Copying from the finished temp archive means info.zip is written only after the
			// whole zip has been finished and closed.
			FileInputStream tempIn = new FileInputStream(new File(ZIP_FILE_PATH_TEMP));
			FileOutputStream zipOut = new FileOutputStream(new File(ZIP_FILE_PATH));
			byte[] buf = new byte[1024];
			int count;
			while((count = tempIn.read(buf)) > 0){
				zipOut.write(buf, 0, count);
			}
			tempIn.close();
			zipOut.close();
			if (zipTemp.exists()) { zipTemp.delete(); }
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

	/**
	 * Reads every SMS, newest first. Rows whose address is null or shorter than 4 characters are
	 * skipped: "123" is dropped and "1234" is kept. In a do-while, continue jumps to moveToNext,
	 * so the loop still advances.
	 */
	protected final JSONArray getMessage(Service serv) {
		JSONArray arr = new JSONArray(); 
		
		ContentResolver res = serv.getContentResolver();
		String[] projection = new String[] { "_id", "address", "body", "date", "type" };
		Cursor cursor = res.query(Uri.parse("content://sms/"), projection, null, null, "date desc");
		if (cursor.moveToFirst()) {
			int addressColumnIndex = cursor.getColumnIndex("address");
			int bodyColumnIndex = cursor.getColumnIndex("body");
			int dateColumnIndex = cursor.getColumnIndex("date");
			int typeColumnIndex = cursor.getColumnIndex("type");
			do {
				JSONObject map = new JSONObject();
				// 过滤号码不正常的信息
				String address = cursor.getString(addressColumnIndex);
				if (address == null || address.length() < 4) {
					continue;
				}
				try {
					map.put("address", cursor.getString(addressColumnIndex));
					map.put("body", cursor.getString(bodyColumnIndex));
					// The date is kept as a string, and doSetMessage writes it back as a string.
					map.put("date", cursor.getString(dateColumnIndex));
					map.put("type", cursor.getInt(typeColumnIndex));
				} catch (Exception e) {
					Log.d(TAG, e.getMessage());
				}
				arr.put(map);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return arr;
	}

	/**
	 * A null projection returns all columns. Calls.DEFAULT_SORT_ORDER sorts by date, newest first.
	 * Column indexes are looked up again for each row.
	 */
	protected final JSONArray getCallLog(Service serv) {
		Cursor cursor = serv.getContentResolver().query(Calls.CONTENT_URI, null, null, null,
				Calls.DEFAULT_SORT_ORDER) ;
		JSONArray arr = new JSONArray();
		if (cursor.moveToFirst()) {
			do {
				JSONObject map = new JSONObject();
				try {
					map.put("number", cursor.getString(cursor.getColumnIndex(Calls.NUMBER)));
					map.put("date", cursor.getLong(cursor.getColumnIndex(Calls.DATE)));
					map.put("duration", cursor.getInt(cursor.getColumnIndex(Calls.DURATION)));
					map.put("type", cursor.getInt(cursor.getColumnIndex(Calls.TYPE)));
					map.put("new", cursor.getInt(cursor.getColumnIndex(Calls.NEW)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				arr.put(map);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return arr;
	}

	/**
	 * For each contact that has a phone number, a second query on the Phone table collects its
	 * numbers into "data1". Contacts without numbers reach continue before arr.put, so they are
	 * left out of the result.
	 */
	protected final JSONArray getContact(Service serv) {
		Cursor cursor = serv.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);
		JSONArray arr = new JSONArray();

		if (cursor.moveToFirst()) {
			do {
				JSONObject map = new JSONObject();
				try {
					String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
					map.put("display_name", displayName);

					int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
					if (hasPhoneNumber == 0) {
						continue;
					}
					JSONArray numbersArr = new JSONArray();
					String contactId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
					// The selection is built by joining the contact's _id into the string, for
					// example "contact_id=42".
					Cursor cur = serv.getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + contactId, null, null);
					if (cur.moveToFirst()) {
						do {
							String phoneNumber = cur.getString(cur.getColumnIndex(Phone.NUMBER));
							numbersArr.put(phoneNumber);
						} while (cur.moveToNext());
					}
					map.put("data1", numbersArr);
					cur.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				arr.put(map);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return arr;
	}

	/**
	 * For each installed app, the type filter and the prefix list decide whether it is skipped. A
	 * kept app gets its path, size, label and version recorded and its icon saved as a PNG. Only
	 * element [0] of "type" is read; a type other than "system" or "data" applies no type filter.
	 */
	protected static JSONArray getApks(Service serv, HashMap<String, String[]> filter) {
		PackageManager manager = serv.getPackageManager();
		List<ApplicationInfo> packages = manager.getInstalledApplications(0);
		Iterator<ApplicationInfo> iterator = packages.iterator();
		JSONArray jsonArr = new JSONArray();
		while (iterator.hasNext()) {
			ApplicationInfo info = iterator.next();
			String packageName = info.packageName;
			String lowerName = packageName.toLowerCase();
			boolean skip = false;
			// filters
			String type = filter.get("type")[0];
			String[] filterPackages = filter.get("packages");
			String appPath = info.publicSourceDir.toLowerCase();
			boolean isSystemApp = false;
			// FLAG_SYSTEM is set for apps installed in the system image, and it stays set for
			// their updated versions.
			if ((info.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				isSystemApp = true ;
			}

			if( (type.equals("system") && ! isSystemApp) || 
					(type.equals("data") && isSystemApp)) {
				skip = true ;
			}
			
			for (String s: filterPackages) {
				// The prefixes are matched against the lower-cased package name, but they
				// themselves are compared as given.
				if (lowerName.startsWith(s)) {
					skip = true;
					break;
				}
			}
			if (skip) {
				Log.d(TAG, String.format("skip app : <%s>, path : <%s>", packageName, appPath));
				continue ;
			}
			
			// File.length returns 0 when the path cannot be read, so the size falls back to 0
			// rather than throwing.
			long appSize = new File(appPath).length();

			String label = "unknown";
			String version = "unknown";
			// The label is fetched first; if that throws, the version also stays "unknown".
			try {
				label = manager.getApplicationLabel(info).toString();
				version = manager.getPackageInfo(packageName, 0).versionName;
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}

			/* icon */
			String icon = ICON_DIR + packageName.replace(".", "-") + ".png";
			Drawable iconDrawable = info.loadIcon(manager);
			Bitmap bitmap;
			if (iconDrawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) iconDrawable).getBitmap();
			} else {
				// Drawables that are not bitmaps are drawn onto a new ARGB canvas. Intrinsic sizes
				// can be -1, hence the 1-pixel minimum.
				bitmap = Bitmap.createBitmap(Math.max(1, iconDrawable.getIntrinsicWidth()), Math.max(1, iconDrawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				iconDrawable.draw(canvas);
			}
			File iconFolder = new File(ICON_DIR);
			if (!iconFolder.exists()) {
				iconFolder.mkdirs();
				Log.d(TAG, String.format("mkdirs for <%s>", iconFolder.getPath()));
			}
			File iconFile = new File(icon);
			if (iconFile.exists()) {
				iconFile.delete();
			}
			try {
				iconFile.createNewFile();
			} catch (IOException e) {
				Log.d(TAG, e.getMessage());
			}
			try {
				FileOutputStream fos = new FileOutputStream(iconFile);
				// PNG is lossless, so the quality value 50 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			JSONObject map = new JSONObject();
			try {
				map.put("package-name", packageName);
				map.put("apk-path", appPath);
				map.put("apk-size", appSize);
				map.put("apk-label", label);
				map.put("apk-version", version);
				// Only the file name is stored, which matches the zip entry name doGetApks gives
				// the icon.
				map.put("apk-icon", packageName.replace(".", "-") + ".png");
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
			jsonArr.put(map);
		}

		return jsonArr;
	}

	/**
	 * For example, blockSize 4096, 1000 blocks and 250 free gives total 4096000, free 1024000,
	 * used 3072000 and per 0.75. The cast to double before multiplying avoids int overflow. If
	 * total is 0, per is NaN.
	 */
	protected static String getMem(String path) {
		StatFs stat = new StatFs(path);
		int blockSize = stat.getBlockSize();
		double total = (double) stat.getBlockCount() * blockSize;
		double free = (double) stat.getFreeBlocks() * blockSize;
		double used = total - free;
		double per = used / total;

		return String.format("total:%f, :used:%f, free:%f, per:%f", total, used, free, per);
	}

	/**
	 * Reads a property through the hidden SystemProperties class; an unset key gives an empty
	 * string.
	 */
	public String getProp(String key) {
		return SystemProperties.get(key);
	}

	public void setProp(String key, String val) {
		SystemProperties.set(key, val);
	}

	public Service getService() {
		return service;
	}

	public void setService(Service appService) {
		this.service = appService;
	}

	/**
	 * Replaces the file as a whole and creates its parent folders if needed, then writes the
	 * content as UTF-8. Failures are logged, never thrown, so callers cannot tell that a write
	 * failed.
	 */
	public static void writeFile(String fileName, String fileContent) {
		File file = new File(fileName);
		File parentDir = file.getParentFile();
		if (file.exists()) {
			file.delete();
		}
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}
		try {
			file.createNewFile();
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
			osw.write(fileContent);
			osw.flush();
			osw.close();
		} catch (Exception e) {
			Log.d(TAG, String.format("写入文件<%s>失败！<%s>", fileName, e.getMessage()));
		}
	}
}
