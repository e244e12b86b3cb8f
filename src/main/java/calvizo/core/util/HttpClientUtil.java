/*
 * Performs one blocking HTTP request per call with a new DefaultHttpClient, using a 10 s connect
 * timeout and a 30 s read timeout. An OnHttpClientListener builds the request, checks the status
 * line and opens the body stream. getContent reads that stream into a byte array and records the
 * status code per thread. The string variants decode those bytes with a given charset, and a
 * boolean flag chooses between throwing and returning null when the request fails.
 */
package calvizo.core.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import calvizo.core.R2Constants;
import calvizo.core.exception.R2WebApiTaskException;
import calvizo.core.ws.WebApiTaskLoader;

/**
 * HTTP通信のユーティリティ (Apache HttpClient)
 */
public class HttpClientUtil {

	/**
	 * 接続タイムアウト 10秒、読み込みタイムアウト 30秒 (ミリ秒)
	 * リクエストのパラメータに設定すればリクエストごとに変更できます。
	 */
	private static final int CONNECTION_TIMEOUT = 10 * 1000;
	/**
	 * Longest wait for data on the socket, 30000 ms.
	 */
	private static final int SO_TIMEOUT = 30 * 1000;

	/** スレッドごとの最後のリクエストのステータスコード */
	private static final ThreadLocal<Integer> S_STATUS_CODE = new ThreadLocal<Integer>();

	private HttpClientUtil() {
	}

	/**
	 * リクエストの作成、レスポンスの読み込み、ステータスの判定を行うリスナー
	 */
	public interface OnHttpClientListener {
		/**
		 * リクエストを作成します。
		 * @param uri URI
		 * @return リクエスト
		 */
		public HttpUriRequest onCreateRequest(String uri);

		/**
		 * レスポンスの本文を読み込むストリームを返します。
		 * @param response レスポンス
		 * @return ストリーム (本文が無い場合はnull)
		 * @throws IOException 読み込みエラー
		 */
		public InputStream onCreateResponseStream(HttpResponse response) throws IOException;

		/**
		 * ステータスを判定します。
		 * @param statusLine ステータス
		 * @return true ... 成功
		 */
		public boolean onStatusCheck(StatusLine statusLine);
	}

	/**
	 * GETリクエストのリスナー。ステータス200のみを成功とします。
	 */
	public static class OnGetRequestListener implements OnHttpClientListener {

		public OnGetRequestListener() {
		}

		@Override
		public HttpUriRequest onCreateRequest(String uri) {
			return new HttpGet(uri);
		}

		@Override
		public InputStream onCreateResponseStream(HttpResponse response) throws IOException {
			HttpEntity entity = response.getEntity();
			// A response with no entity yields null, which getContent turns into an empty array.
			return entity == null ? null : entity.getContent();
		}

		@Override
		public boolean onStatusCheck(StatusLine statusLine) {
			// Any status other than 200 fails, including 204 and the other 2xx codes.
			return statusLine.getStatusCode() == HttpStatus.SC_OK;
		}
	}

	/**
	 * POSTリクエストのリスナー。パラメータをUTF-8のフォームとして送信します。
	 */
	public static class OnPostRequestListener extends OnGetRequestListener {
		/**
		 * The map is read each time onCreateRequest runs, and its iteration order sets the order
		 * of the form fields.
		 */
		private final Map<String, String> mParams;

		/**
		 * コンストラクタ
		 * @param params POSTパラメータ
		 */
		public OnPostRequestListener(Map<String, String> params) {
			this.mParams = params;
		}

		@Override
		public HttpUriRequest onCreateRequest(String uri) {
			HttpPost post = new HttpPost(uri);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> e : this.mParams.entrySet()) {
				pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
			try {
				post.setEntity(new UrlEncodedFormEntity(pairs, R2Constants.UTF_8));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported.
				throw new IllegalStateException(e);
			}
			return post;
		}
	}

	/**
	 * このスレッドの最後のリクエストのステータスコードを返します。
	 * @return ステータスコード (レスポンスが無い場合は0)
	 */
	public static int getStatusCode() {
		// The result is 0 both before any request on this thread and when the last request got no
		// response.
		Integer statusCode = S_STATUS_CODE.get();
		return statusCode == null ? 0 : statusCode;
	}

	/**
	 * コンテンツを取得します。
	 * throwsExceptionがtrueの場合、ステータスが不正なら WebApiTaskLoader.ERROR_API の R2WebApiTaskException を、
	 * 接続タイムアウトなら ConnectTimeoutException を原因とする IOException を、その他はそのまま投げます。
	 * @param uri URI
	 * @param listener リスナー
	 * @param throwsException true ... 失敗時に例外を投げる false ... 失敗時はnullを返す
	 * @return コンテンツ (本文が無い場合は空)
	 */
	public static byte[] getContent(String uri, OnHttpClientListener listener, boolean throwsException) throws R2WebApiTaskException, IOException {
		// Resetting first means a failure before any response leaves 0, not the previous request's
		// code.
		S_STATUS_CODE.set(0);
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		DefaultHttpClient client = new DefaultHttpClient(params);
		try {
			HttpResponse response = client.execute(listener.onCreateRequest(uri));
			StatusLine statusLine = response.getStatusLine();
			// The code is stored before the check, so getStatusCode still shows a rejected code,
			// such as 404, after the R2WebApiTaskException.
			S_STATUS_CODE.set(statusLine.getStatusCode());
			if (!listener.onStatusCheck(statusLine)) {
				throw new R2WebApiTaskException(WebApiTaskLoader.ERROR_API, "Invalid status: " + statusLine + " uri=" + uri);
			}
			InputStream in = listener.onCreateResponseStream(response);
			if (in == null) {
				return new byte[0];
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[R2Constants.BUFFER_SIZE];
				int len;
				// The body is copied in chunks of R2Constants.BUFFER_SIZE until the end of the
				// stream, and all of it is kept in memory.
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			if (ConfigUtil.isDebug()) {
				Log.w(R2Constants.LOG_TAG, "HttpClientUtil: request failed. uri=" + uri, e);
			}
			if (!throwsException) {
				// With throwsException false, every failure, including a bad status, ends as null.
				return null;
			}
			// Callers recognise a timeout by the direct cause of the exception they catch.
			if (e instanceof ConnectTimeoutException) {
				throw new IOException(e.getMessage(), e);
			}
			// Everything else, R2WebApiTaskException included, is rethrown unchanged.
			throw e;
		} finally {
			// This runs after the body has been read or the exception chosen, and it releases the
			// client's connections on every path.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * コンテンツを文字列で取得します。失敗時はnullを返します。
	 * @param uri URI
	 * @param charset 文字コード
	 * @param listener リスナー
	 * @return コンテンツ
	 */
	public static String getContentAsString(String uri, String charset, OnHttpClientListener listener) {
		try {
			// getContent returns null here rather than throwing; the catch handles an unknown
			// charset name, for which the String constructor throws UnsupportedEncodingException.
			return getContentAsString(uri, charset, listener, false);
		} catch (Exception e) {
			if (ConfigUtil.isDebug()) {
				Log.w(R2Constants.LOG_TAG, "HttpClientUtil: failed to read content. uri=" + uri, e);
			}
			return null;
		}
	}

	/**
	 * コンテンツを文字列で取得します。
	 * @param uri URI
	 * @param charset 文字コード
	 * @param listener リスナー
	 * @param throwsException true ... 失敗時に例外を投げる (getContent参照) false ... 失敗時はnullを返す
	 * @return コンテンツ
	 */
	public static String getContentAsString(String uri, String charset, OnHttpClientListener listener, boolean throwsException) throws R2WebApiTaskException, IOException {
		byte[] content = getContent(uri, listener, throwsException);
		// A failed request stays null and does not become an empty string.
		return content == null ? null : new String(content, charset);
	}
}
