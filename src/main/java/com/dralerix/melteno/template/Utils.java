/*
 * Static helpers shared across the app. Static fields hold the application context, a weak
 * reference to the current activity, ad identifiers and a pause flag, and other methods read them
 * back. setActivity or setContext must run before the resource, asset, platform and package
 * lookups; without an activity these return null, false or a default. run executes work on the
 * main thread, either inline or through a lazily created main-looper handler. The time helpers
 * snap epoch millis to local midnight, and the class also carries file-copy helpers and a fixed
 * country-code list.
 */
package com.dralerix.melteno.template;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.MeltenoSta;
import com.lanvavo.diguogameshow.FGHelper;
import com.ixnotia.admediation.common.DGAdUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

public final class Utils {
	private static final String ResPrefixString = "@string/";
	private static boolean sAppPaused;
	private static String sPlayAdId;
	private static Context sAppContext;
	private static String sTrackAppid;
	private static String sAmazonAdId;
	/**
	 * Weak, so a stored activity can be collected after it is destroyed, after which get() returns
	 * null.
	 */
	private static WeakReference<Activity> sActivity;
	private static Handler sHandler;

	public static boolean isAppPaused() {
		return sAppPaused;
	}

	public static void setAppPaused(boolean paused) {
		sAppPaused = paused;
	}

	public static String getPlayAdId() {
		return sPlayAdId;
	}

	/**
	 * Null or empty ids are ignored, so a previously stored id is kept. An accepted id is also
	 * forwarded to FGHelper.setIDFA.
	 */
	public static void setPlayAdId(String id) {
		if (id == null || id.isEmpty()) {
			return;
		}

		sPlayAdId = id;

		FGHelper.setIDFA(id);
	}

	public static String getAmazonAdId() {
		return sAmazonAdId;
	}

	public static void setAmazonAdId(String id) {
		if (TextUtils.isEmpty(id)) {
			return;
		}

		sAmazonAdId = id;
	}

	public static boolean isAppInstalled(String packageName) {
		if (sActivity == null) {
			return false;
		}
		synchronized (sActivity) {
			try {
				// getPackageInfo throws when the package is not installed, and the catch turns
				// that into false.
				getActivity().getPackageManager().getPackageInfo(packageName, 0);
			} catch (Exception e) {
				return false;
			}
			return true;
		}
	}

	public static Handler getHandler() {
		// Created on first use without locking. It is bound to the main looper, so anything posted
		// to it runs on the UI thread.
		if (sHandler == null) {
			sHandler = new Handler(Looper.getMainLooper());
		}
		return sHandler;
	}

	/**
	 * A task that run(ConditionalRunnable, long) holds back until prepared() returns true.
	 */
	public interface ConditionalRunnable extends Runnable {
		boolean prepared();
	}

	public static void run(Runnable r) {
		Looper mainLooper = Looper.getMainLooper();
		Looper myLooper = Looper.myLooper();
		// On the main thread the task runs inline and synchronously; from any other thread it is
		// queued and runs later, after this method has returned.
		if (mainLooper.equals(myLooper)) {
			r.run();
		} else {
			getHandler().post(r);
		}
	}

	/**
	 * Polls prepared() every durationMillis on the main handler, re-posting itself with no retry
	 * limit until it returns true. For example, with 500 the check repeats every half second, and
	 * the first successful check runs the task.
	 */
	public static void run(ConditionalRunnable cr, long durationMillis) {
		if (cr.prepared()) {
			Utils.run(cr);
		} else {
			getHandler().postDelayed(
					new Runnable() {
						public void run() {
							Utils.run(cr, durationMillis);
						}
					}, durationMillis);
		}
	}

	public static Context getContext() {
		if (sAppContext != null) {
			return sAppContext;
		}
		if (sActivity != null) {
			return sActivity.get().getApplicationContext();
		}
		return null;
	}

	public static void setContext(Context context) {
		// Stores the application context rather than the given one, so this static field does not
		// keep a caller's activity alive.
		sAppContext = context.getApplicationContext();
		DGAdUtils.setContext(context);
		MeltenoGameShow.setContext(context);
	}

	public static Activity getActivity() {
		if (sActivity != null) {
			return sActivity.get();
		}
		return null;
	}

	public static void setActivity(Activity activity) {
		// An explicitly set context wins; the activity supplies one only when none is stored yet.
		if (sAppContext == null) {
			sAppContext = activity.getApplicationContext();
		}
		sActivity = new WeakReference<Activity>(activity);
		DGAdUtils.setContext(activity);
		MeltenoGameShow.setContext(activity);
	}

	public static <T> int indexOf(T[] array, T element) {
		for (int i = 0; i < array.length; i++) {
			T t = array[i];
			// A null element in the array throws a NullPointerException here. A null element never
			// matches.
			if (t.equals(element)) {
				return i;
			}
		}

		return -1;
	}

	public static long getStandardZeroTime() {
		return getStandardZeroTime(System.currentTimeMillis());
	}

	/**
	 * Counts local calendar-day boundaries, not elapsed 24-hour spans: 23:00 one day to 01:00 the
	 * next gives 1, though only two hours passed.
	 */
	public static int getDurationDays(long startTime, long endTime) {
		long start = getStandardZeroTime(startTime);
		long end = getStandardZeroTime(endTime);
		long durationMillis = end - start;
		return (int) (durationMillis / (24 * 3600 * 1000));
	}

	/**
	 * Returns the epoch millis of local midnight for the day containing now, using the zone's raw
	 * offset. Example with offset +1h and now = 0: adding the offset gives 3600000; subtracting
	 * 3600000 % 86400000 gives 0; removing the offset gives -3600000, which is 00:00 local time.
	 */
	public static long getStandardZeroTime(long now) {
		TimeZone defTimeZone = TimeZone.getDefault();
		long offset = defTimeZone.getRawOffset();
		now += offset;
		now -= (now % (24 * 3600 * 1000));
		now -= offset;
		return now;
	}

	public static boolean isAmazonPlatform() {
		String platform = getPlatformString();
		return platform != null && platform.equals(MeltenoSta.PLATFORM_AMAZON);
	}

	public static boolean isGetAppsPlatform() {
		return getPlatformString() != null && getPlatformString().equals(MeltenoSta.PLATFORM_GETAPPS);
	}

	/**
	 * Reads the platform metadata key declared below through DGAdUtils, using getContext().
	 */
	public static String getPlatformString() {
		return DGAdUtils.getMetaData(getContext(), kMetaDataPlatform);
	}

	private static final String kMetaDataPlatform = "com.lanvavo.diguogameshow.platform";

	public static String getString(String value) {
		if (sActivity != null && value != null && value.startsWith(ResPrefixString)) {
			int prefix = ResPrefixString.length();
			int index = value.indexOf(ResPrefixString);
			value = value.substring(index + prefix);
			value = getStringResource(value);
		}
		return value;
	}

	public static String getStringResource(String name) {
		if (getActivity() == null) {
			return null;
		}
		String pkgName = getActivity().getPackageName();
		Resources resources = getActivity().getResources();
		// getIdentifier returns 0 when the package has no such string resource; that case falls
		// through to the log line and null.
		int identifier = resources.getIdentifier(name, "string", pkgName);
		if (identifier != 0) {
			try {
				return resources.getString(identifier);
			} catch (Resources.NotFoundException e) {
			}
		}
		Log.e("Utils", "getStringResource=" + name);
		return null;
	}

	/**
	 * Returns defaultString when the context is null or the id does not resolve.
	 */
	public static final String getStringRes(Context context, int id, String defaultString) {
		String ret = defaultString;
		try {
			if (context != null) {
				ret = context.getString(id);
			}
		} catch (Resources.NotFoundException e) {
		}
		return ret;
	}

	/**
	 * Splits at the last slash and lists that asset directory: "fonts/a.ttf" lists "fonts" and
	 * searches it for "a.ttf", while a path without a slash lists the asset root.
	 */
	public static boolean isAssetsExist(String path) {
		if (getActivity() == null) {
			return false;
		}
		String root = "";
		String fileName = path;
		String[] list;
		if (path.contains("/")) {
			int pos = path.lastIndexOf("/");
			root = path.substring(0, pos);
			fileName = path.substring(pos + 1);
		}
		try {
			list = getActivity().getAssets().list(root);
		} catch (IOException e) {
			return false;
		}

		return Arrays.asList(list).contains(fileName);
	}

	/**
	 * Streams in 1 KB chunks, and both streams are closed in finally blocks even when a read or
	 * write throws. The IOException then propagates; when the copy finishes, the result is true.
	 */
	public static boolean copyFile(File src, File dst) throws IOException {
		InputStream inStream = new FileInputStream(src);
		try {
			OutputStream outStream = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = inStream.read(buffer)) > 0) {
					outStream.write(buffer, 0, length);
				}
			} finally {
				outStream.close();
			}
			return true;
		} finally {
			inStream.close();
		}
	}

	/**
	 * Creates missing parent directories and overwrites any existing file at toPath. Returns false
	 * when no activity is set, the asset cannot be opened, or the copy fails.
	 */
	public static boolean copyAssetsFile(String fromAssetPath, String toPath) {
		if (getActivity() == null) {
			return false;
		}

		AssetManager assetManager = getActivity().getAssets();
		InputStream in;
		try {
			in = assetManager.open(fromAssetPath);

			File outFile = null;
			FileOutputStream out = null;
			try {

				outFile = new File(toPath);
				if (!outFile.getParentFile().exists()) {
					outFile.getParentFile().mkdirs();
				}

				if (!outFile.exists()) {
					outFile.createNewFile();
				}

				out = new FileOutputStream(outFile);

				byte data[] = new byte[1024];
				int count = 0;

				while ((count = in.read(data)) > 0) {
					out.write(data, 0, count);
				}
				in.close();

				out.flush();
				out.close();

				return true;
			} catch (IOException e) {
				if (out != null) {
					out.close();
				}
				in.close();
				return false;
			}
		} catch (IOException e1) {
			return false;
		}
	}

	public static String getTrackAppId() {
		// Cached after the first non-null read. It reads through sAppContext, so setContext or
		// setActivity must have run first. A missing key yields an empty string and is looked up
		// again on the next call.
		if (sTrackAppid == null) {
			sTrackAppid = DGAdUtils.getMetaData(sAppContext, "MeltenoTrack_App_ID");
		}

		return sTrackAppid == null ? "" : sTrackAppid;
	}

	/**
	 * Uppercase two-letter codes, 31 entries, which isEEAUser matches exactly.
	 */
	private static final ArrayList<String> eeaCountries = new ArrayList<String>() {{
		add("AT");
		add("BE");
		add("BG");
		add("HR");
		add("CH");
		add("CY");
		add("CZ");
		add("DK");
		add("EE");
		add("FI");
		add("FR");
		add("DE");
		add("GR");
		add("HU");
		add("IS");
		add("IE");
		add("IT");
		add("LV");
		add("LI");
		add("LT");
		add("LU");
		add("MT");
		add("NL");
		add("NO");
		add("PL");
		add("PT");
		add("RO");
		add("SK");
		add("SI");
		add("ES");
		add("SE");
	}};

	public static ArrayList<String> getEEACountries() {
		// Returns the shared list itself, so any change a caller makes also changes what isEEAUser
		// matches.
		return eeaCountries;
	}

	public static boolean isEEAUser(String countryCode) {
		// Upper-cases with Locale.US, so "de" matches "DE"; a null code throws.
		return eeaCountries.contains(countryCode.toUpperCase(Locale.US));
	}
}
