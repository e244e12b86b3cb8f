/*
 * Runs one HTTP request to a web API on a loader worker thread and wraps the outcome in a
 * LoadResult that holds an error code, HTTP status, raw body, parsed value and any exception.
 * Callers set it up by chaining addParam, addHeader and the with methods before the loader starts.
 * loadInBackground then appends the parameters to the base URI and wraps the request listener so
 * the headers are added to the request. It fetches the body as a string and passes it to the
 * ParseCallback. deliverResult caches the last result, so onStartLoading redelivers it instead of
 * fetching again, and onReset clears it.
 */
package calvizo.core.ws;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;

import calvizo.core.exception.R2WebApiTaskException;
import calvizo.core.util.ConfigUtil;
import calvizo.core.util.HttpClientUtil;
import calvizo.core.util.KeyValue;
import calvizo.core.util.StringUtil;
import calvizo.core.util.UrlBuilderUtil;

/**
 * Base WebAPI task loader.<br>
 * <h1>How to use</h1>
 * <pre>
 * &#64;Override
 * public Loader&lt;LoadResult&lt;String&gt;&gt; onCreateLoader(int id, Bundle args) {
 * 	return new WebApiTaskLoader(context, args.getString("WEB_API_URI"))
 * 		.addParam("foo", createParam(args.getString("WEB_API_FOO")))
 * 		.addParam("bar", createParam(args.getString("WEB_API_BAR")));
 * }
 * 
 * &#64;Override
 * public void onLoadFinished(Loader&lt;LoadResult&lt;WebApiTaskResult&gt;&gt; loader, LoadResult&lt;WebApiTaskResult&gt; result) {
 * 	if (result.getErrorCode() != WebApiTaskLoader.ERROR_NOTHING) {
 * 		switch (result.getErrorCode()) {
 * 		case WebApiTaskLoader.ERROR_NETWORK:
 * 			// network error
 * 			break;
 * 		case WebApiTaskLoader.ERROR_UNKNOWN:
 * 			// unknown error
 * 			break;
 * 		case WebApiTaskLoader.ERROR_API:
 * 			// api error
 * 			break;
 * 		default:
 * 			// other error
 * 			break;
 * 		}
 * 	} else {
 * 		WebApiTaskResult data = result.getResult();
 * 		// success
 * 	}
 * }
 * </pre>
 */
public class WebApiTaskLoader<T> extends AsyncTaskLoader<WebApiTaskLoader.LoadResult<T>> {
	/**
	 * Error codes stored in LoadResult: zero means success and the negative values name the kind
	 * of failure. ParseCallback.getErrorCode and R2WebApiTaskException can supply other codes.
	 */
	public static final int ERROR_NOTHING = 0;

	public static final int ERROR_NETWORK = -101;

	public static final int ERROR_UNKNOWN = -102;

	public static final int ERROR_API = -103;

	public static final int ERROR_PARSE = -104;

	public static final int ERROR_CONNECT_TIMEOUT = -105;

	/**
	 * parse callback.<br>
	 */
	public interface ParseCallback<T> {
		/**
		 * parsing.
		 * 
		 * @param content string content
		 * @return result
		 */
		public T parse(String content);

		/**
		 * get error code.
		 * 
		 * @return error code
		 */
		public int getErrorCode();
	}

	/**
	 * data container.
	 */
	public static class LoadResult<T> {
		/**
		 * Starts as ERROR_NOTHING, so a result whose code is never set counts as a success in
		 * isSuccess.
		 */
		private int mErrorCode = ERROR_NOTHING;

		private Exception mException;

		private T mResult;

		/**
		 * Set only when the body is non-empty, so it stays 0 for empty responses and for every
		 * failure path.
		 */
		private int mStatusCode;
		
		private String mResultContent;
		
		public int getErrorCode() {
			return mErrorCode;
		}
		
		public void setResultContent(String resultContent) {
			this.mResultContent = resultContent;
		}
		
		public String getResultContent() {
			return this.mResultContent;
		}

		public void setErrorCode(int errorCode) {
			this.mErrorCode = errorCode;
		}

		public Exception getException() {
			return mException;
		}

		public void setException(Exception exception) {
			this.mException = exception;
		}

		public T getResult() {
			return mResult;
		}

		public void setResult(T result) {
			this.mResult = result;
		}

		public boolean isSuccess() {
			return mErrorCode == ERROR_NOTHING;
		}

		public int getStatusCode() {
			return mStatusCode;
		}

		public void setStatusCode(int statusCode) {
			this.mStatusCode = statusCode;
		}
	}

	/**
	 * Decorates a request listener so each request it creates also carries the loader's headers.
	 * The stream and status-check steps pass straight through to the wrapped listener.
	 */
	private static class OnHttpClientListenerWrapper implements HttpClientUtil.OnHttpClientListener {
		HttpClientUtil.OnHttpClientListener parent;
		Map<String, String> headers;

		OnHttpClientListenerWrapper(HttpClientUtil.OnHttpClientListener parent, Map<String, String> headers) {
			this.parent = parent;
			this.headers = headers;
		}

		@Override
		public HttpUriRequest onCreateRequest(String uri) {
			HttpUriRequest r = this.parent.onCreateRequest(uri);
			// A null or empty map leaves the request exactly as the wrapped listener built it.
			// addHeader adds rather than replaces, so a name the wrapped listener already set is
			// sent twice.
			if (this.headers != null && !this.headers.isEmpty()) {
				for (Map.Entry<String, String> header : this.headers.entrySet()) {
					r.addHeader(header.getKey(), header.getValue());
				}
			}
			return r;
		}

		@Override
		public InputStream onCreateResponseStream(HttpResponse response) throws IOException {
			return this.parent.onCreateResponseStream(response);
		}

		@Override
		public boolean onStatusCheck(StatusLine statusLine) {
			return this.parent.onStatusCheck(statusLine);
		}
	}

	protected String mUri;
	
	protected Context mContext;

	/**
	 * Kept in insertion order, and duplicate keys are all appended to the URL.
	 */
	protected List<KeyValue<String, String>> mParams;

	/**
	 * Charset used to encode parameter values into the URL, separate from the charset used to
	 * decode the response body.
	 */
	protected String mUrlEncode = "UTF-8";

	protected String mResponseCharset = "UTF-8";

	/**
	 * When false, a body that StringUtil.isEmpty reports as empty becomes ERROR_NETWORK. When
	 * true, it is a success with no result, content or status code.
	 */
	protected boolean mAllowEmptyResponse;

	/**
	 * Must be set through withParser before a non-empty response arrives, because loadInBackground
	 * calls it without a null check.
	 */
	protected ParseCallback<T> mParseCallback;

	protected Map<String, String> mHeaders;

	protected HttpClientUtil.OnHttpClientListener mListener;

	/**
	 * Last delivered result. Null means nothing is loaded yet, so onStartLoading starts a fetch.
	 */
	private LoadResult<T> mResult;

	/**
	 * constructor.
	 * 
	 * @param uri wepAPI uri
	 */
	public WebApiTaskLoader(Context context, String uri) {
		// Only the application context is held, so the loader does not keep the caller's context
		// alive.
		super(context.getApplicationContext());
		this.mContext = context.getApplicationContext();
		this.mUri = uri;
	}

	/**
	 * set HTTP header.
	 * 
	 * @param key header name
	 * @param value header value
	 */
	public WebApiTaskLoader<T> addHeader(String key, String value) {
		// The map is created lazily, and adding the same name again replaces the earlier value.
		if (this.mHeaders == null) {
			this.mHeaders = new HashMap<String, String>();
		}
		this.mHeaders.put(key, value);
		return this;
	}

	/**
	 * add URL parameter.
	 * 
	 * @param key param name
	 * @param value param value
	 */
	public WebApiTaskLoader<T> addParam(String key, String value) {
		if (this.mParams == null) {
			this.mParams = new ArrayList<KeyValue<String, String>>();
		}
		this.mParams.add(new KeyValue<String, String>(key, value));
		return this;
	}

	/**
	 * add URL parameters.
	 * 
	 * @param params parameters
	 */
	public WebApiTaskLoader<T> addParams(List<KeyValue<String, String>> params) {
		if (this.mParams == null) {
			// When no list exists yet, the caller's own list is stored without copying, so later
			// addParam calls append to that list and it must be mutable.
			this.mParams = params;
		} else {
			this.mParams.addAll(params);
		}
		return this;
	}

	public WebApiTaskLoader<T> withHttpClientListener(HttpClientUtil.OnHttpClientListener listener) {
		// When left null, loadInBackground falls back to an HttpClientUtil.OnGetRequestListener.
		this.mListener = listener;
		return this;
	}

	public WebApiTaskLoader<T> withResponseCharset(String charset) {
		this.mResponseCharset = charset;
		return this;
	}

	public WebApiTaskLoader<T> withUrlEncode(String encode) {
		this.mUrlEncode = encode;
		return this;
	}

	public WebApiTaskLoader<T> setAllowEmptyResponse(boolean allow) {
		this.mAllowEmptyResponse = allow;
		return this;
	}

	public WebApiTaskLoader<T> withParser(ParseCallback<T> parseCallback) {
		this.mParseCallback = parseCallback;
		return this;
	}

	@Override
	protected void onStartLoading() {
		if (ConfigUtil.isDebug()) {
			Log.d("r2core", "WebApiTaskLoader.onStartLoading called");
		}
		// A cached result means an earlier load finished, so it is handed back without a second
		// network call.
		if (this.mResult != null) {
			deliverResult(this.mResult);
		} else {
			forceLoad();
		}
	}

	@Override
	protected void onForceLoad() {
		if (ConfigUtil.isDebug()) {
			Log.d("r2core", "WebApiTaskLoader.onForceLoad called");
		}
		super.onForceLoad();
	}

	@Override
	public LoadResult<T> loadInBackground() {
		if (ConfigUtil.isDebug()) {
			Log.d("r2core", "WebApiTaskLoader.loadInBackground called");
		}
		if (isReset()) {
			// A reset loader produces no result, and deliverResult also drops anything that
			// arrives while reset.
			return null;
		}
		
		// prepare a looper for this worker thread if it has none
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}

		LoadResult<T> result = new LoadResult<T>();
		// The URL is built anew for each load, so mUri stays without the parameters.
		String uri = this.mUri;
		try {
			// Each pair is appended in insertion order, encoded with mUrlEncode. With no
			// parameters the plain mUri is requested.
			if (this.mParams != null && !this.mParams.isEmpty()) {
				UrlBuilderUtil.UrlBuilder builder = UrlBuilderUtil.build(this.mUri, this.mUrlEncode);
				for (KeyValue<String, String> param : this.mParams) {
					builder.append(param.key, param.value);
				}
				uri = builder.toUrlString();
			}

			if (this.mListener == null) {
				// The default is stored in the field, so later loads reuse the same listener.
				this.mListener = new HttpClientUtil.OnGetRequestListener();
			}

			// A fresh wrapper is built for each load, so it picks up the headers as they stand at
			// that moment.
			String content = HttpClientUtil.getContentAsString(uri, mResponseCharset, new OnHttpClientListenerWrapper(this.mListener, this.mHeaders), true);
			if (StringUtil.isEmpty(content)) {
				if (!this.mAllowEmptyResponse) {
					result.setErrorCode(ERROR_NETWORK);
				}
			} else {
				result.setStatusCode(HttpClientUtil.getStatusCode());
				result.setResultContent(content);
				result.setResult(this.mParseCallback.parse(content));
				// The parser's code replaces ERROR_NOTHING, so a parser that reports a nonzero
				// code makes isSuccess false even though a result was set.
				result.setErrorCode(this.mParseCallback.getErrorCode());
			}
		} catch (R2WebApiTaskException e) {
			// A task exception carries its own error code, which is used as it stands.
			result.setErrorCode(e.getErrorCode());
			result.setException(e);
		} catch (Exception e) {
			Throwable cause = e.getCause();
			// Only a ConnectTimeoutException that is the direct cause maps to
			// ERROR_CONNECT_TIMEOUT. One thrown directly, or nested deeper, falls to
			// ERROR_UNKNOWN.
			if (cause != null && cause instanceof ConnectTimeoutException) {
				if (ConfigUtil.isDebug()) {
					Log.w("r2core", "WebApiTaskLoader connection timed out.", e);
				}
				result.setErrorCode(ERROR_CONNECT_TIMEOUT);
			} else {
				if (ConfigUtil.isDebug()) {
					Log.w("r2core", "WebApiTaskLoader error.", e);
				}
				result.setErrorCode(ERROR_UNKNOWN);
			}
			result.setException(e);
		}
		return result;
	}

	@Override
	protected void onStopLoading() {
		if (ConfigUtil.isDebug()) {
			Log.d("r2core", "WebApiTaskLoader.onStopLoading called");
		}
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	public void deliverResult(LoadResult<T> data) {
		if (ConfigUtil.isDebug()) {
			Log.d("r2core", "WebApiTaskLoader.deliverResult called");
		}
		if (isReset()) {
			return;
		}

		// Stored even while stopped, so the next onStartLoading can deliver it.
		this.mResult = data;

		// If the Loader is in a started state, have the superclass deliver the
		// results to the client.
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onReset() {
		if (ConfigUtil.isDebug()) {
			Log.d("r2core", "WebApiTaskLoader.onReset called");
		}
		super.onReset();
		// Ensure the loader is stopped
		onStopLoading();

		// Cleared after stopping, so a later start fetches fresh data.
		this.mResult = null;
	}

}
