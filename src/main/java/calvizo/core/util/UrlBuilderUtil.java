package calvizo.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URLにパラメータを付加するユーティリティ
 */
public class UrlBuilderUtil {

	private UrlBuilderUtil() {
	}

	/**
	 * URLビルダーを作成します。
	 * @param url 元のURL
	 * @param encoding パラメータのURLエンコードに使う文字コード
	 * @return URLビルダー
	 */
	public static UrlBuilder build(String url, String encoding) {
		return new UrlBuilder(url, encoding);
	}

	/**
	 * URLビルダー
	 */
	public static class UrlBuilder {
		private final StringBuilder mUrl;
		private final String mEncoding;

		UrlBuilder(String url, String encoding) {
			this.mUrl = new StringBuilder(url);
			this.mEncoding = encoding;
		}

		/**
		 * パラメータをURLエンコードして付加します。
		 * @param key パラメータ名
		 * @param value 値
		 * @return このビルダー
		 * @throws UnsupportedEncodingException 文字コードが使えない場合
		 */
		public UrlBuilder append(String key, String value) throws UnsupportedEncodingException {
			// The first parameter starts the query, the others are joined with '&'.
			this.mUrl.append(this.mUrl.indexOf("?") < 0 ? '?' : '&');
			this.mUrl.append(URLEncoder.encode(key, this.mEncoding)).append('=').append(URLEncoder.encode(value, this.mEncoding));
			return this;
		}

		/**
		 * URL文字列を返します。
		 * @return URL
		 */
		public String toUrlString() {
			return this.mUrl.toString();
		}
	}
}
