package calvizo.core.util;

import android.graphics.Bitmap;

/**
 * Bitmapのユーティリティ
 */
public class BitmapUtil {

	private BitmapUtil() {
	}

	/**
	 * Bitmapのピクセルが占めるバイト数を返します。
	 * @param bitmap Bitmap
	 * @return バイト数
	 */
	public static int getByteCount(Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
}
