package calvizo.core.util;

import android.util.Log;

import calvizo.core.R2Constants;

/**
 * ライブラリの設定を扱います。
 */
public class ConfigUtil {

	private ConfigUtil() {
	}

	/**
	 * デバッグログを出力するかを返します。
	 * タグ "r2core" のログレベルが DEBUG 以下に設定されている場合に true になります。
	 * (例: adb shell setprop log.tag.r2core DEBUG)
	 * @return true ... デバッグログを出力する
	 */
	public static boolean isDebug() {
		return Log.isLoggable(R2Constants.LOG_TAG, Log.DEBUG);
	}
}
