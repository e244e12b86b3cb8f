package jp.co.solnevan.rirekisyocamera.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Application shared by every activity: boolean preferences, the photos taken in this run, the
 * progress popup, the guard against double starts, analytics hits and the version name.
 */
public class App extends Application {

	/** A start is refused while the last one was made less than this many ms ago. */
	private static final long ACTIVITY_START_INTERVAL = 1000;

	/** Photos taken in this run. The camera adds to it from a background thread. */
	public List<MediaStoreUtil.ImageInfo> photoImages = Collections.synchronizedList(new ArrayList<MediaStoreUtil.ImageInfo>());

	/** The progress popup shown by any activity. */
	public PopupWindow popupWindow;

	private long activityStartedAt = -ACTIVITY_START_INTERVAL;

	/** Returns the flag kept under key; false when it was never set. */
	public boolean getPreferences(String key) {
		return getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean(key, false);
	}

	public void setPreferences(String key, boolean value) {
		getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
	}

	public void setActivityStartedAt() {
		activityStartedAt = SystemClock.elapsedRealtime();
	}

	/** False while the last start was made less than ACTIVITY_START_INTERVAL ms ago. */
	public boolean checkActivityStartAvailable() {
		return SystemClock.elapsedRealtime() - activityStartedAt >= ACTIVITY_START_INTERVAL;
	}

	/** Analytics is a service outside the app; the page view is recorded in the log. */
	public void GA_View(String screenName) {
		Log.i("GA", "view " + screenName);
	}

	/** Analytics is a service outside the app; the event is recorded in the log. */
	public void GA_Event(String category, String action, String label, int value) {
		Log.i("GA", "event " + category + " " + action + " " + label + " " + value);
	}

	/** The manifest's versionName, or an empty string when it cannot be read. */
	public String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}
}
