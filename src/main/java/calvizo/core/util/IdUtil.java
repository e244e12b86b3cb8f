/*
 * Gives the app install a random UUID that is kept in private SharedPreferences.
 */
package calvizo.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 端末IDのユーティリティ
 */
public class IdUtil {

	private static final String PREFS_NAME = "r2core-id";

	private static final String PREFS_UUID = "uuid";

	private IdUtil() {
	}

	/**
	 * この端末(アプリ)のIDを返します。初回にランダムなUUIDを作成し、以後はプリファレンスに保存したものを返します。
	 * @param context コンテキスト
	 * @return UUID文字列
	 */
	public static synchronized String getUUID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String uuid = prefs.getString(PREFS_UUID, null);
		// Because the method is synchronized, two threads cannot each create and save a different
		// UUID.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the ID is on disk before it is returned.
			prefs.edit().putString(PREFS_UUID, uuid).commit();
		}
		return uuid;
	}
}
