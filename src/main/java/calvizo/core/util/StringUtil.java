package calvizo.core.util;

/**
 * 文字列のユーティリティ
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * 2つの文字列が等しいかを返します。両方nullの場合も等しいとみなします。
	 * @param a 文字列
	 * @param b 文字列
	 * @return true ... 等しい
	 */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * 文字列がnullまたは空文字かを返します。
	 * @param str 文字列
	 * @return true ... nullまたは空文字
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 文字列がnull、空文字または空白のみかを返します。
	 * @param str 文字列
	 * @return true ... nullまたは空白のみ
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
