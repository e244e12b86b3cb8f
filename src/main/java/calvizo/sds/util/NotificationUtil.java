/*
 * Shows a notification from the SDS server in a dialog, at most one query per day and each
 * notification id only once per install. check keeps the time of the last query in private
 * preferences and starts a CheckTask when a day has passed. The task POSTs the app's details to
 * the manifest's server URL in the background and keeps the notification object of an OK reply. On
 * completion it shows a dialog and records the id. Failures are only logged, and only in debug
 * builds.
 */
package calvizo.sds.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import calvizo.core.task.AsyncTaskRunnerFactory;
import calvizo.core.util.ConfigUtil;
import calvizo.core.util.HttpClientUtil;
import calvizo.core.util.IdUtil;
import calvizo.core.util.StringUtil;

/**
 * SDSサーバーのお知らせ表示.<br>
 */
public class NotificationUtil {
	/**
	 * All state of this class lives in this preferences file: the last query time and the ids
	 * already shown.
	 */
	private static final String PREFS_NAME = "sds-notification";

	private static final String PREFS_CHECKED_AT = "checked_at";

	private static final String PREFS_SHOWN_IDS = "shown_ids";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
	 */
	private static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000;

	private static final String RESULTS = "results";

	private static final String STATUS = "status";

	private static final String STATUS_OK = "OK";

	private static final String NOTIFICATION = "notification";

	protected NotificationUtil() {
	}

	/**
	 * お知らせ確認.<br>
	 * 
	 * <ul>
	 * <li>1日1回だけサーバーに問い合わせ、この端末で未表示のお知らせがあればダイアログで表示する</li>
	 * <li>通信エラーなどはログ出力のみ</li>
	 * </ul>
	 * 
	 * @param activity 表示する画面
	 */
	public static void check(Activity activity) {
		try {
			SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// With no stored time the default 0 makes the gap huge, so the first call always
			// queries; a call 23 hours after the last one gives 82,800,000 < 86,400,000 and
			// returns.
			long now = System.currentTimeMillis();
			// 前回の問い合わせから規定時間経過していない場合は処理を行わない.
			// The time is kept before the request runs, so a failed request is not retried until
			// the interval has passed.
			if (now - prefs.getLong(PREFS_CHECKED_AT, 0) < CHECK_INTERVAL) {
				return;
			}
			prefs.edit().putLong(PREFS_CHECKED_AT, now).commit();
			// A new task is built for each check, since an AsyncTask instance can run only once.
			AsyncTaskRunnerFactory.newAsyncTaskRunner(new CheckTask(activity)).start(new Void[0]);
		} catch (Exception e) {
			if (ConfigUtil.isDebug()) {
				Log.d("r2core", "Failed to check notification.", e);
			}
		}
	}

	/**
	 * お知らせを取得し、未表示なら表示する.<br>
	 */
	private static class CheckTask extends AsyncTask<Void, Void, JSONObject> {
		private final Activity mActivity;

		CheckTask(Activity activity) {
			this.mActivity = activity;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				Context context = this.mActivity.getApplicationContext();
				String packageName = context.getPackageName();
				PackageManager pm = context.getPackageManager();
				// SDS API SERVER_URL
				Bundle metaData = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
				// metaData is null when the manifest declares none; without the URL the task
				// returns null and nothing is shown.
				String baseURL = metaData == null ? null : metaData.getString("R2_SDS_SERVER_URL");
				if (baseURL == null) {
					if (ConfigUtil.isDebug()) {
						Log.d("r2core", "R2_SDS_SERVER_URL is not set.");
					}
					return null;
				}
				String url = Uri.withAppendedPath(Uri.parse(baseURL), "notification/").toString();

				// POSTパラメータ (ABTESTと同じアプリ情報)
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("appIdText", packageName);
				// The SHA-256 hex of the package name, from ReportUtil.
				postParams.put("appKey", ReportUtil.createAppKey(packageName));
				postParams.put("deviceId", IdUtil.getUUID(context));
				postParams.put("versionName", pm.getPackageInfo(packageName, 0).versionName);
				postParams.put("osVersion", Build.VERSION.SDK);
				postParams.put("apiVersion", "1.0");
				postParams.put("sdkVersion", "1.0.22");

				String jsonString = HttpClientUtil.getContentAsString(url, "UTF-8", new HttpClientUtil.OnPostRequestListener(postParams), true);
				if (ConfigUtil.isDebug()) {
					Log.d("r2core", "NOTIFICATION API RESPONSE JSON = " + jsonString);
				}
				// The reply must be an object holding results with a status and an optional
				// notification; a missing results or status throws JSONException, which the catch
				// turns into null.
				JSONObject results = new JSONObject(jsonString).getJSONObject(RESULTS);
				if (!STATUS_OK.equals(results.getString(STATUS))) {
					return null;
				}
				// optJSONObject gives null when notification is absent or not an object, so an OK
				// reply without one shows nothing.
				return results.optJSONObject(NOTIFICATION);
			} catch (Exception e) {
				// 通信エラーが発生しても画面には影響させず、ログ出力のみ.
				if (ConfigUtil.isDebug()) {
					Log.d("r2core", "Failed to get notification.", e);
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject notification) {
			// The request may return after the user has left the screen, so no dialog is built on
			// a finishing activity.
			if (notification == null || this.mActivity.isFinishing()) {
				return;
			}
			String id = notification.optString("id");
			SharedPreferences prefs = this.mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// The set from getStringSet must not be modified, so a copy takes the new id and is
			// written back.
			Set<String> shownIds = new HashSet<String>(prefs.getStringSet(PREFS_SHOWN_IDS, new HashSet<String>()));
			// 表示済みのお知らせは再表示しない.
			if (StringUtil.isEmpty(id) || shownIds.contains(id)) {
				return;
			}
			try {
				new AlertDialog.Builder(this.mActivity)
					.setTitle(notification.optString("title"))
					.setMessage(notification.optString("message"))
					.setPositiveButton(android.R.string.ok, null)
					.show();
			} catch (Exception e) {
				if (ConfigUtil.isDebug()) {
					Log.d("r2core", "Failed to show notification.", e);
				}
				// The id is not recorded, so the notification can still appear on a later check.
				return;
			}
			// Recorded only after show succeeded; commit writes synchronously.
			shownIds.add(id);
			prefs.edit().putStringSet(PREFS_SHOWN_IDS, shownIds).commit();
		}
	}
}
