/*
 * Caches BitmapCacheEntry values through HybridCache, with a listener that compresses each Bitmap
 * into a file and decodes it back. get(String, boolean) sets a per-thread flag for the length of
 * one get, and the listener reads that flag to choose RGB_565 decoding.
 */
package calvizo.core.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import calvizo.core.R2Constants;
import calvizo.core.util.ConfigUtil;

/**
 * Bitmapをメモリとファイルの両方にキャッシュします。
 * ファイルにはBitmapCacheEntryの圧縮方式とクオリティで圧縮して保存します。
 */
public class ImageCache extends HybridCache<FileCache.BitmapCacheEntry> {

	/**
	 * ファイルから読み込む際にRGB_565で展開するか (get(String, boolean) を呼んだスレッドごと)
	 */
	private static final ThreadLocal<Boolean> sUsePreferredConfig = new ThreadLocal<Boolean>();

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public ImageCache(Context context) {
		super(context, new BitmapCacheListener());
	}

	/**
	 * 画像URIと最大幅からキャッシュのキーを作ります。
	 * @param uri 画像のURI
	 * @param maxWidth 画像の最大幅
	 * @return キャッシュのキー
	 */
	public static String createKey(String uri, int maxWidth) {
		// The width is part of the key, so "img/a.png" at 320 and at 640 gives "img/a.png#320" and
		// "img/a.png#640", and the two are stored apart.
		return uri + "#" + maxWidth;
	}

	/**
	 * キャッシュの保存された画像を取り出します。
	 * @param key キャッシュのキー
	 * @param usePreferredConfig true ... ファイルから読み込む場合にRGB_565で展開します
	 * @return 取り出されたキャッシュ
	 */
	public BitmapCacheEntry get(String key, boolean usePreferredConfig) {
		sUsePreferredConfig.set(usePreferredConfig);
		try {
			return get(key);
		} finally {
			// Removing the flag in finally stops a later plain get on a pooled thread from
			// decoding with a stale flag, even if get threw.
			sUsePreferredConfig.remove();
		}
	}

	/**
	 * Bitmapを圧縮してファイルに保存し、ファイルから展開するリスナー
	 */
	private static class BitmapCacheListener implements OnObjectCacheListener<BitmapCacheEntry> {

		@Override
		public boolean onSerialize(File file, BitmapCacheEntry entry) {
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
				// compress uses the entry's format and quality, and its false result is returned
				// to the cache as a failed write.
				return entry.mBitmap.compress(entry.mCompressFormat, entry.mQuality, out);
			} catch (IOException e) {
				if (ConfigUtil.isDebug()) {
					Log.w(R2Constants.LOG_TAG, "Failed to write " + file.getAbsolutePath(), e);
				}
				return false;
			}
		}

		@Override
		public BitmapCacheEntry onDeserialize(File file) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// When the flag is missing, as in any get not made through get(String, boolean), the
			// file is decoded with the default config.
			if (Boolean.TRUE.equals(sUsePreferredConfig.get())) {
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			if (bitmap == null) {
				// decodeFile returns null for a missing or undecodable file, and that null is
				// passed back unchanged.
				return null;
			}
			BitmapCacheEntry entry = new BitmapCacheEntry();
			entry.mBitmap = bitmap;
			return entry;
		}
	}
}
