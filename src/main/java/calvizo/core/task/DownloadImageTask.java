/*
 * Specialises DownloadTask for images. The key joins the URI and the maximum width, cache reads go
 * through ImageCache with the RGB_565 flag, and downloaded bytes are decoded and scaled by an
 * ImageCacheListener before they are cached. On the main thread each result is copied into a new
 * entry whose Bitmap has passed through onPreShow.
 */
package calvizo.core.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import calvizo.core.cache.FileCache.BitmapCacheEntry;
import calvizo.core.cache.ImageCache;

/**
 * 画像をダウンロードし、最大幅に縮小してImageCacheにキャッシュするタスクです。
 */
public class DownloadImageTask extends DownloadTask<Void, BitmapCacheEntry> {

	protected ImageCache mImageCache;

	/**
	 * 画像の最大幅
	 */
	protected int mMaxWidth;

	/**
	 * キャッシュファイルからRGB_565で展開するか
	 */
	protected boolean mUsePreferredConfig;

	protected ImageCacheListener mImageCacheListener;

	/**
	 * コンストラクタ
	 * @param imageCache キャッシュ
	 * @param maxWidth 画像の最大幅
	 * @param usePreferredConfig キャッシュファイルからRGB_565で展開するか
	 * @param onLoadListener 読み込み完了リスナ
	 * @param onLoadErrorListener 読み込みエラーリスナ
	 * @param onLoadCacheListener キャッシュからの読み込み完了リスナ
	 */
	public DownloadImageTask(ImageCache imageCache, int maxWidth, boolean usePreferredConfig,
			OnLoadListener<BitmapCacheEntry> onLoadListener, OnLoadErrorListener onLoadErrorListener,
			OnLoadCacheListener<BitmapCacheEntry> onLoadCacheListener) {
		// Handing the cache to the base class makes doInBackground store new entries in the same
		// ImageCache that getCache reads.
		super(imageCache);
		mImageCache = imageCache;
		mMaxWidth = maxWidth;
		mUsePreferredConfig = usePreferredConfig;
		mOnLoadListener = onLoadListener;
		mOnLoadErrorListener = onLoadErrorListener;
		mOnLoadCacheListener = onLoadCacheListener;
		// The default listener only scales to maxWidth; withImageCacheListener can replace it
		// before the task starts.
		mImageCacheListener = new ImageCacheListener(maxWidth);
	}

	/**
	 * @param listener 画像変換リスナ、nullの場合は最大幅に縮小するだけのリスナを使います
	 * @return このタスク
	 */
	public DownloadImageTask withImageCacheListener(ImageCacheListener listener) {
		if (listener != null) {
			mImageCacheListener = listener;
		}
		return this;
	}

	@Override
	protected String getCacheKey(String uri) {
		return ImageCache.createKey(uri, mMaxWidth);
	}

	@Override
	protected BitmapCacheEntry getCache(String key) {
		// Only cache hits decoded from a file depend on mUsePreferredConfig; fresh downloads are
		// decoded by onPreCache with the default config.
		return mImageCache.get(key, mUsePreferredConfig);
	}

	@Override
	protected BitmapCacheEntry getContent(byte[] content) {
		Bitmap bitmap = mImageCacheListener.onPreCache(content);
		if (bitmap == null) {
			// Null means the bytes could not be decoded, so doInBackground caches nothing.
			return null;
		}
		BitmapCacheEntry entry = new BitmapCacheEntry();
		entry.mBitmap = bitmap;
		return entry;
	}

	@Override
	protected void onPostExecute(BitmapCacheEntry entry) {
		if (entry != null) {
			// キャッシュ上のエントリは変えずに、表示用のエントリを作ります
			BitmapCacheEntry shown = new BitmapCacheEntry();
			shown.mBitmap = mImageCacheListener.onPreShow(entry.mBitmap);
			shown.mQuality = entry.mQuality;
			shown.mCompressFormat = entry.mCompressFormat;
			entry = shown;
		}
		super.onPostExecute(entry);
	}

	/**
	 * 画像変換リスナ
	 * キャッシュ前と表示前に画像を変換します。
	 */
	public static class ImageCacheListener {

		/**
		 * 画像の最大幅 (0以下は制限なし)
		 */
		protected int mMaxImageWidth;

		public ImageCacheListener(int maxImageWidth) {
			mMaxImageWidth = maxImageWidth;
		}

		/**
		 * ダウンロードした内容を展開し、最大幅より広い場合は縦横比を保って縮小します。
		 * @param content ダウンロードした内容
		 * @return 画像、展開できない場合はnull
		 */
		public Bitmap onPreCache(byte[] content) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
			// Nothing is scaled when decoding failed, when the limit is 0 or below, or when the
			// image is no wider than the limit.
			if (bitmap == null || mMaxImageWidth <= 0 || bitmap.getWidth() <= mMaxImageWidth) {
				return bitmap;
			}
			// The height keeps the aspect ratio: 1000x600 with a limit of 400 gives 600*400/1000 =
			// 240; 4000x3 would give 0, so it is raised to 1.
			int height = Math.max(1, bitmap.getHeight() * mMaxImageWidth / bitmap.getWidth());
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, mMaxImageWidth, height, true);
			// createScaledBitmap can return its source, and recycling the source in that case
			// would hand back a recycled Bitmap.
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			return scaled;
		}

		/**
		 * 表示前の画像を変換します。そのまま返します。
		 * @param bitmap 画像
		 * @return 表示する画像
		 */
		public Bitmap onPreShow(Bitmap bitmap) {
			// Overriding this changes only what is shown; the cached entry keeps the Bitmap from
			// onPreCache.
			return bitmap;
		}
	}
}
