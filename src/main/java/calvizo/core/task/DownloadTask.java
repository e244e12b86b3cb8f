/*
 * Runs with the URI as the first parameter. doInBackground derives a key and returns a cached
 * value when there is one; otherwise it downloads with a GET, converts the bytes with getContent
 * and stores any non-null result for maxAge milliseconds. The fields it sets on the worker thread
 * are then read by onPostExecute, which calls at most one of three listeners.
 */
package calvizo.core.task;

import android.os.AsyncTask;
import android.util.Log;

import calvizo.core.R2Constants;
import calvizo.core.cache.Cache;
import calvizo.core.util.ConfigUtil;
import calvizo.core.util.HttpClientUtil;

/**
 * URIの内容をダウンロードし、キャッシュするタスクです。
 * キャッシュにあればダウンロードせずにキャッシュを返します。
 * 引数にはURIを1つ渡します。
 *
 * @param <Progress> 進捗のタイプ
 * @param <Result> ダウンロード結果のタイプ
 */
public abstract class DownloadTask<Progress, Result> extends AsyncTask<String, Progress, Result> {

	/**
	 * キャッシュ
	 */
	protected Cache<Result> cache;

	/**
	 * キャッシュ有効期限(ミリ秒)
	 */
	protected long maxAge;

	/**
	 * ダウンロードするURI
	 */
	protected String mUri;

	protected OnLoadListener<Result> mOnLoadListener;

	protected OnLoadErrorListener mOnLoadErrorListener;

	protected OnLoadCacheListener<Result> mOnLoadCacheListener;

	/**
	 * キャッシュから取り出した結果か
	 */
	protected boolean mIsCache;

	/**
	 * ダウンロード中に発生した例外
	 */
	protected Exception mException;

	/**
	 * コンストラクタ
	 * @param cache キャッシュ
	 */
	public DownloadTask(Cache<Result> cache) {
		this.cache = cache;
	}

	/**
	 * @param maxAge キャッシュ有効期限(ミリ秒)
	 * @return このタスク
	 */
	public DownloadTask<Progress, Result> withMaxAge(long maxAge) {
		// Without this call maxAge is 0; MemoryCache treats such an entry as expired at once, and
		// so does FileCache, since its stamp is already at now minus one year.
		this.maxAge = maxAge;
		return this;
	}

	/**
	 * ダウンロードした内容を結果に変換します。
	 * @param content ダウンロードした内容
	 * @return 結果、変換できない場合はnull
	 */
	protected abstract Result getContent(byte[] content);

	/**
	 * キャッシュのキーを返します。
	 * @param uri URI
	 * @return キャッシュのキー
	 */
	protected String getCacheKey(String uri) {
		return uri;
	}

	/**
	 * キャッシュから結果を取り出します。
	 * @param key キャッシュのキー
	 * @return キャッシュされた結果
	 */
	protected Result getCache(String key) {
		return cache.get(key);
	}

	@Override
	protected Result doInBackground(String... params) {
		// Only the first parameter is used.
		mUri = params[0];
		String key = getCacheKey(mUri);
		try {
			Result result = getCache(key);
			if (result != null) {
				mIsCache = true;
				return result;
			}
			// The true flag makes failures throw, and the catch below turns each of them into
			// mException and a null result.
			byte[] content = HttpClientUtil.getContent(mUri, new HttpClientUtil.OnGetRequestListener(), true);
			result = getContent(content);
			if (result != null) {
				// Only non-null converted results are cached, and a hit is not stored again.
				cache.set(key, result, maxAge);
			}
			return result;
		} catch (Exception e) {
			if (ConfigUtil.isDebug()) {
				Log.w(R2Constants.LOG_TAG, "DownloadTask error. uri= " + mUri, e);
			}
			mException = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		// mIsCache matters only for a non-null result, and it is set only on a cache hit, before
		// any download.
		if (result == null) {
			if (mOnLoadErrorListener != null) {
				mOnLoadErrorListener.onLoadError(mUri, mException);
			}
		} else if (mIsCache) {
			if (mOnLoadCacheListener != null) {
				mOnLoadCacheListener.onCacheLoad(result);
			}
		} else {
			if (mOnLoadListener != null) {
				mOnLoadListener.onLoad(result);
			}
		}
	}

	/**
	 * 読み込み完了リスナ
	 */
	public interface OnLoadListener<T> {
		public void onLoad(T result);
	}

	/**
	 * 読み込みエラーリスナ
	 * 内容を結果に変換できなかった場合、例外はnullです。
	 */
	public interface OnLoadErrorListener {
		public void onLoadError(String uri, Exception e);
	}

	/**
	 * キャッシュからの読み込み完了リスナ
	 */
	public interface OnLoadCacheListener<T> {
		public void onCacheLoad(T result);
	}
}
