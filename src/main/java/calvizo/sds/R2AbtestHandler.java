/*
 * Keeps an in-memory map from A/B test id to version id and test case name, and refreshes it from
 * a server in the background. init skips the request while the map has entries and the check
 * interval has not passed since the last attempt; otherwise it records the time and starts
 * SendTask. SendTask loads the assignments kept in shared preferences into the map and posts them
 * together with app and device fields. When the response has status OK and write flag "1", it
 * saves the returned array and makes the map match it. getTestcase reads only the map, so it
 * returns null until a load has filled it.
 */
package calvizo.sds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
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
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import calvizo.core.task.AsyncTaskRunnerFactory;
import calvizo.core.util.ConfigUtil;
import calvizo.core.util.HttpClientUtil;
import calvizo.core.util.IdUtil;
import calvizo.core.util.StringUtil;
import calvizo.sds.util.ReportUtil;

/**
 * ABTEST管理クラス.<br>
 */
public class R2AbtestHandler {
	private static final String PREFS_NAME = "sds-abtest";

	private static final String PREFS_ABTESTS = "abtests";

	/**
	 * Shared by every caller and the background task. It is written on the task thread and read
	 * from any thread, hence a concurrent map.
	 */
	private static final ConcurrentHashMap<String, Abtest> S_ABTEST = new ConcurrentHashMap<String, Abtest>();

	/**
	 * Milliseconds of the last request start. It is set when a request begins, not when it
	 * succeeds.
	 */
	private static volatile long sCheckTimestamp = 0;

	/**
	 * The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static volatile long sCheckInterval = 24 * 60 * 60 * 1000;

	public static interface AbtestListener {
		public void onInitialized();

		public void onError(Exception e);
	}

	/**
	 * コンストラクタ.<br>
	 */
	protected R2AbtestHandler() {
	}

	/**
	 * ABTEST初期化処理.<br>
	 * 
	 * @return TRUE:APIリクエスト実行済み FALSE:API未実行
	 */
	public static boolean init(Context context) {
		return init(context, null);
	}

	/**
	 * ABTEST初期化処理.<br>
	 * 
	 * @param listener 処理終了リスナ
	 * @return TRUE:APIリクエスト実行済み FALSE:API未実行
	 */
	public static boolean init(Context context, AbtestListener listener) {
		// KEEP中のABTESTが存在し、最終チェック状規定時間経過していない場合は処理を行わない.
		if (S_ABTEST.size() > 0 && System.currentTimeMillis() - sCheckTimestamp < sCheckInterval) {
			return false;
		}
		// Set before the task runs, so a failed request still counts as a check while the map has
		// entries. With an empty map, init sends again on every call. Example: map non-empty,
		// interval 86,400,000, last check one hour ago gives false.
		sCheckTimestamp = System.currentTimeMillis();

		// 初期化処理中は2回目以降の処理をキャンセルするようなLock処理などは行わない.
		AsyncTaskRunnerFactory.newAsyncTaskRunner(new SendTask<Void, Void, Void>(context, listener)).start(new Void[0]);
		// Returns once the task is started, without waiting for it. The listener reports the
		// outcome later.
		return true;
	}

	private static final String TEST_ID = "test_id";

	private static final String TESTCASE_NAME = "testcase_name";

	private static final String RESULTS = "results";

	private static final String ABTEST_VERSION_ID = "abtest_version_id";

	private static final String STATUS = "status";

	public static final String STATUS_OK = "OK";

	public static final String STATUS_ERROR = "ERROR";

	private static final String WRITE_FLG = "write_flg";

	public static final String WRITE_FLG_OFF = "0";

	public static final String WRITE_FLG_ON = "1";

	private static String getVersionName(Context context) {
		// Null when the package is not found, and that null is posted as the versionName value.
		String r = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			r = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			if (ConfigUtil.isDebug()) {
				Log.v("r2core", e.getMessage());
			}
			r = null;
		}
		return r;
	}

	/**
	 * テストケースを取得.<br>
	 * 
	 * <ul>
	 * <li>キャッシュが存在しない場合はnullを返す</li>
	 * <li>何らかの原因（APIリクエスト未実行、サーバー上データ未設定など）で、testcaseが割り振られてない場合がある。その場合はnullを取得する。</li>
	 * </ul>
	 * 
	 * @return 該当テストケースが存在する場合はテストケース名、それ以外はnull
	 */
	public static String getTestcase(String testId) {
		Abtest abtest = getAbtest(testId);
		// A blank test case name is treated the same as a missing test.
		return (abtest == null || StringUtil.isBlank(abtest.testcaseName) ? null : abtest.testcaseName);
	}

	/**
	 * キャッシュからABTESTを取得.<br>
	 * 
	 * @return 存在しない場合はnull
	 */
	private static Abtest getAbtest(String testId) {
		return S_ABTEST.get(testId);
	}

	/**
	 * チェック間隔(msec)を設定.<br>
	 * 
	 * <ul>
	 * <li>規定時間経過後に次の処理でリクエストを再実行する。処理を強制する場合はinteravl=0を指定する</li>
	 * </ul>
	 * 
	 * @param interval 間隔(msec)
	 */
	public static void setCheckInterval(long interval) {
		// Zero or a negative value makes the elapsed-time check always fail, so each init sends a
		// request.
		sCheckInterval = interval;
	}

	/**
	 * Entries are updated in place when the server returns an id that is already cached.
	 */
	static class Abtest {
		public String testId;

		public String abtestVersionId;

		public String testcaseName;
	}

	private static class SendTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
		private static final int STATUS_SUCCESS = 1;

		private static final int STATUS_FAILED = 2;

		private final Context mContext;

		private final AbtestListener mListener;

		/**
		 * Starts as success, so the listener hears onInitialized even when the server answers with
		 * a status other than OK or with the write flag off.
		 */
		private int mStatusCode = STATUS_SUCCESS;

		private Exception mException;

		public SendTask(Context context, AbtestListener listener) {
			this.mContext = context;
			this.mListener = listener;
		}

		@Override
		protected Result doInBackground(Params... params) {
			try {
				PackageManager pm = this.mContext.getPackageManager();
				String packageName = this.mContext.getPackageName();
				if (packageName == null) {
					if (ConfigUtil.isDebug()) {
						Log.d("r2core", "Request was canceled. PackageName is null.");
					}
					this.mStatusCode = STATUS_FAILED;
					return null;
				}

				// SDS API SERVER_URL(https)
				Bundle metaData = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
				// Reads an optional meta-data entry from the application manifest to override the
				// server base URL.
				String baseURL = metaData == null ? null : metaData.getString("R2_SDS_SERVER_URL");
				// Used when the meta-data key is absent, or the application has no meta-data at all.
				if (baseURL == null) {
					baseURL = "https://sds.example/sds-api";
				}
				Uri baseUri = Uri.parse(baseURL);
				// Adds "abtest/" as a path segment, so a base path ending in sds-api becomes
				// sds-api/abtest/.
				baseUri = Uri.withAppendedPath(baseUri, "abtest/");
				baseURL = baseUri.toString();

				// POSTパラメータ
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("appIdText", packageName);
				postParams.put("appKey", ReportUtil.createAppKey(packageName));
				postParams.put("deviceId", IdUtil.getUUID(this.mContext));
				postParams.put("versionName", getVersionName(this.mContext));
				postParams.put("osVersion", Build.VERSION.SDK);
				postParams.put("apiVersion", "1.0");
				postParams.put("sdkVersion", "1.0.22");

				// KEEPしているABTESTデータをポスト引数に追加
				SharedPreferences prefs = this.mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				// Stored entries are loaded into memory on every run and sent as indexed fields.
				// For example, the second stored entry becomes abtests[1].testId,
				// abtests[1].abtestVersionId and abtests[1].testcaseName.
				String keepAbtests = prefs.getString(PREFS_ABTESTS, null);
				if (keepAbtests != null) {
					JSONArray jsonArray = new JSONArray(keepAbtests);
					int len = jsonArray.length();
					for (int i = 0; i < len; i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Abtest abtest = new Abtest();
						// getString throws when a key is missing, which ends the whole task as
						// STATUS_FAILED.
						abtest.testId = jsonObject.getString(TEST_ID);
						abtest.abtestVersionId = jsonObject.getString(ABTEST_VERSION_ID);
						abtest.testcaseName = jsonObject.getString(TESTCASE_NAME);
						S_ABTEST.put(abtest.testId, abtest);
						postParams.put("abtests[" + i + "].testId", abtest.testId);
						postParams.put("abtests[" + i + "].abtestVersionId", abtest.abtestVersionId);
						postParams.put("abtests[" + i + "].testcaseName", abtest.testcaseName);
						if (ConfigUtil.isDebug()) {
							StringBuilder logger = new StringBuilder().append("PUT ABTEST CACHE MAP");
							logger.append(" testId = ").append(jsonObject.getString(TEST_ID));
							logger.append(" abtestVersionId = ").append(jsonObject.getString(ABTEST_VERSION_ID));
							logger.append(" testcaseName = ").append(jsonObject.getString(TESTCASE_NAME));
							Log.d("r2core", logger.toString());
						}
					}
				}

				// APIリクエスト実行
				if (ConfigUtil.isDebug()) {
					Log.d("r2core", "ABTEST API REQUEST URL = " + baseURL);
					for (Map.Entry<String, String> e : postParams.entrySet()) {
						Log.d("r2core", "ABTEST API REQUEST PARAM " + e.getKey() + " = " + e.getValue());
					}
				}
				String jsonString = HttpClientUtil.getContentAsString(baseURL, "UTF-8", new HttpClientUtil.OnPostRequestListener(postParams));
				if (ConfigUtil.isDebug()) {
					Log.d("r2core", "ABTEST API RESPONSE JSON = " + jsonString);
				}

				// テストケース取得
				JSONObject rootJsonObject = new JSONObject(jsonString);
				// A missing results object or missing status throws, so the task reports failure.
				JSONObject resultJsonObject = rootJsonObject.getJSONObject(RESULTS);
				String statusStr = resultJsonObject.getString(STATUS);
				// Any other status or write flag leaves both the cache and the preferences
				// untouched.
				if (STATUS_OK.equals(statusStr) && WRITE_FLG_ON.equals(resultJsonObject.getString(WRITE_FLG))) {
					JSONArray jsonArray = resultJsonObject.getJSONArray(PREFS_ABTESTS);
					// KEEPテストコードを上書き保存
					SharedPreferences.Editor editor = prefs.edit();
					// The stored array is replaced whole, and ids missing from the new array are
					// dropped from the memory cache below.
					editor.putString(PREFS_ABTESTS, jsonArray.toString());
					// commit writes synchronously, which is acceptable here because this runs on
					// the task's background thread.
					editor.commit();

					int len = jsonArray.length();
					Set<String> testIds = new HashSet<String>();
					for (int i = 0; i < len; i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String testId = jsonObject.getString(TEST_ID);
						testIds.add(testId);
						// An existing cached object is reused so that its fields are overwritten
						// rather than replaced.
						Abtest abtest = getAbtest(testId);
						if (abtest == null) {
							abtest = new Abtest();
							abtest.testId = testId;
						}
						// テストケース設定.
						abtest.abtestVersionId = jsonObject.getString(ABTEST_VERSION_ID);
						abtest.testcaseName = jsonObject.getString(TESTCASE_NAME);
						S_ABTEST.put(testId, abtest);
						if (ConfigUtil.isDebug()) {
							StringBuilder logger = new StringBuilder().append("UPDATE ABTEST CACHE MAP");
							logger.append(" testId = ").append(testId);
							logger.append(" abtestVersionId = ").append(jsonObject.getString(ABTEST_VERSION_ID));
							logger.append(" testcaseName = ").append(jsonObject.getString(TESTCASE_NAME));
							Log.d("r2core", logger.toString());
						}
					}
					// Drops cached ids that the response no longer lists. Example: the cache holds
					// A and B and the response lists only B, so A is removed.
					S_ABTEST.keySet().retainAll(testIds);
				}
			} catch (Exception e) {
				// 通信エラーが発生したとしても、アプリ自体クラッシュさせないよう、
				// はき出しだけに止める.
				if (ConfigUtil.isDebug()) {
					Log.d("r2core", "Failed to get abtest data.", e);
				}
				// The exception is kept so onPostExecute can pass it to the listener.
				this.mStatusCode = STATUS_FAILED;
				this.mException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Result result) {
			// Without a listener the outcome is only visible through the cache.
			if (this.mListener == null) {
				return;
			}
			switch (this.mStatusCode) {
			case STATUS_SUCCESS:
				this.mListener.onInitialized();
				break;
			case STATUS_FAILED:
				this.mListener.onError(this.mException);
				break;
			default:
				this.mListener.onError(null);
				break;
			}
		}
	}
}
