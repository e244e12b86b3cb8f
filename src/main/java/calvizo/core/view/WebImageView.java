/*
 * Shows a remote image inside a FrameLayout that stacks an ImageView under a centered progress
 * view. show() first looks in a process-wide ImageCache keyed by URI and maximum width. On a hit
 * it displays the bitmap at once; otherwise it starts a download task whose callbacks reach a
 * nested listener, which routes the bitmap to setResultImage or, on error, to showDefaultImage.
 * The constructors run loadAttrs before createImageView and init, because the attribute flags pick
 * the ImageView subclass and decide whether a progress view is added. mTask, mUri and mIsDisplayed
 * are shared by show, clearImage, the task result and onVisibilityChanged, which calls show again
 * when the view becomes visible with nothing displayed and no task pending.
 */
package calvizo.core.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.concurrent.RejectedExecutionException;

import calvizo.core.R;
import calvizo.core.cache.Cache;
import calvizo.core.cache.FileCache.BitmapCacheEntry;
import calvizo.core.cache.ImageCache;
import calvizo.core.cache.MemoryCache;
import calvizo.core.task.AsyncTaskRunnerFactory;
import calvizo.core.task.DownloadImageTask.ImageCacheListener;
import calvizo.core.task.DownloadTask;
import calvizo.core.util.ConfigUtil;
import calvizo.core.util.DisplayUtil;
import calvizo.core.util.StringUtil;
import calvizo.core.util.ViewUtil;

/**
 * WebImageView
 */
@Deprecated
public class WebImageView extends FrameLayout {
  private static final String TAG = "r2core";

  /**
   * Quality stored with cache entries when no quality attribute is given, on the 0 to 100 scale of
   * Bitmap.compress.
   */
  public static final int DEFAULT_IMAGE_QUALITY = 100;

  /**
   * 最大キャッシュ保存時間 6時間
   */
  public static final int DEFAULT_MAX_CACHE_AGE = 1000 * 60 * 60 * 6;

  public static final boolean DEFAULT_USE_PREFERRED_CONFIG = true;
  /**
   * Lock and volatile holder for lazy creation of the shared cache; volatile makes a fully built
   * ImageCache visible to threads that read it without taking the lock.
   */
  private static final Object sLockObj = new Object();
  private static volatile ImageCache sDefaultCache;

  // 画像表示
  ImageView mImageView;

  // プログレスバー
  View mProgressView;

  // プログレスバーの表示・非表示状態
  // GONE VISIBILITY INVISIBILITY
  int mProgressVisibility;

  // デフォルト画像のリソース番号
  int mDefaultImageId = 0;

  // URI (常にmWebImageViewDownloadImageTask から参照されます)
  String mUri;

  // キャッシュ有効期限(ミリ秒)
  long mMaxAge = DEFAULT_MAX_CACHE_AGE;

  // 表示したか否か
  boolean mIsDisplayed = false;

  // デフォルトImageView拡張
  boolean mIsExtendable = false;

  // Shadow付ImageView
  boolean mHasShadowImage = false;

  // Bitmap.Configのプリファレンス使用
  private boolean mUsePreferredConfig = DEFAULT_USE_PREFERRED_CONFIG;

  // 画像圧縮フォーマット
  @Deprecated
  Bitmap.CompressFormat mCompressFormat;

  // 画像圧縮クオリティ
  @Deprecated
  int mQuality;

  // @deprecated
  @Deprecated
  protected int maxImageWidth;

  // DownloadImageTask
  WebImageViewDownloadImageTask mTask;

  // OnDownloadImageListener
  private OnDownloadImageListener mOnDownloadImageListener;

  /**
   * Bitmapキャッシュ
   */
  private ImageCache mCache;

  /**
   * Max image width
   */
  protected int mMaxImageWidth;

  private OnTransitionListener mOnTransitionListener;

  private OnLoadListener mOnLoadListener;

  private OnLoadErrorListener mOnLoadErrorListener;

  ImageCacheListener mImageCacheListener;

  /**
   * This constructor skips loadAttrs, so the extendable and shadow flags stay false and
   * mProgressVisibility stays 0, which equals View.VISIBLE, so init adds a default ProgressBar;
   * the cache is assigned here because loadAttrs normally does it.
   */
  public WebImageView(Context context) {
    super(context);
    mImageView = new ImageView(context);
    mCache = getDefaultCache(context);
    init(context);
  }

  public WebImageView(Context context, AttributeSet attrs) {
    // loadAttrs must run before createImageView, since createImageView reads mIsExtendable and
    // mHasShadowImage set there.
    super(context, attrs);
    loadAttrs(context, attrs);
    mImageView = createImageView(context, attrs, 0);
    init(context);
  }

  public WebImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    loadAttrs(context, attrs);
    mImageView = createImageView(context, attrs, defStyle);
    init(context);
  }

  /**
   * The extendable flag wins when both flags are set; the same attrs and style are passed on, so
   * standard ImageView attributes in the layout apply to the inner view.
   */
  protected ImageView createImageView(Context context, AttributeSet attrs, int defStyle) {
    if (mIsExtendable) {
      return new ExtendableImageView(context, attrs, defStyle);
    } else if (mHasShadowImage) {
      return new ShadowImageView(context, attrs, defStyle);
    } else {
      return new ImageView(context, attrs, defStyle);
    }
  }

  public static ImageCache getDefaultCache(Context context) {
    // The first check avoids the lock on the common path; the second, inside the lock, lets only
    // one ImageCache be built when two threads race. The application context keeps the shared
    // cache from holding an activity.
    if (sDefaultCache == null) {
      synchronized (sLockObj) {
        if (sDefaultCache == null) {
          sDefaultCache = new ImageCache(context.getApplicationContext());
        }
      }
    }
    return sDefaultCache;
  }

  /**
   * 属性読み込み
   */
  protected void loadAttrs(Context context, AttributeSet attrs) {
    // The cache is assigned even when attrs is null, so later calls to show always have one.
    mCache = getDefaultCache(context);

    final Resources r = getResources();

    if (attrs != null) {
      TypedArray ta = null;
      try {
        // For each setting the namespaced styleable attribute is used when present; otherwise a
        // legacy attribute with no namespace is read by its plain name.
        ta = context.obtainStyledAttributes(attrs, R.styleable.WebImageView);

        // extendable
        if (ta.hasValue(R.styleable.WebImageView_calvizo_extendable)) {
          mIsExtendable = ta.getBoolean(R.styleable.WebImageView_calvizo_extendable, false);
        } else {
          mIsExtendable = attrs.getAttributeBooleanValue(null, "extendable", false);
        }

        // hasShadowImage
        if (ta.hasValue(R.styleable.WebImageView_calvizo_hasShadowImage)) {
          mHasShadowImage = ta.getBoolean(R.styleable.WebImageView_calvizo_hasShadowImage, false);
        } else {
          mHasShadowImage =
              ViewUtil.getAttributeBoolean(r, attrs, null, "hasShadowImage", false);
        }

        // maxImageWidth
        if (ta.hasValue(R.styleable.WebImageView_calvizo_maxImageWidth)) {
          // The current mMaxImageWidth, 0 unless set, is the fallback, so an absent attribute
          // leaves 0, which initMaxImageWidth treats as no limit beyond the screen size.
          mMaxImageWidth = ta.getInt(R.styleable.WebImageView_calvizo_maxImageWidth, mMaxImageWidth);
        } else {
          mMaxImageWidth = attrs.getAttributeIntValue(null, "maxImageWidth", mMaxImageWidth);
        }
        // The deprecated mirror field is kept equal to mMaxImageWidth here and in every other
        // place the width changes.
        maxImageWidth = mMaxImageWidth;

        // Bitmap.Configのプリファレンス使用
        if (ta.hasValue(R.styleable.WebImageView_calvizo_usePreferredConfig)) {
          mUsePreferredConfig =
              ta.getBoolean(R.styleable.WebImageView_calvizo_usePreferredConfig, DEFAULT_USE_PREFERRED_CONFIG);
        } else {
          mUsePreferredConfig = attrs.getAttributeBooleanValue(null, "usePreferredConfig", mUsePreferredConfig);
        }

        // progressVisibility
        if (ta.hasValue(R.styleable.WebImageView_calvizo_progressVisibility)) {
          // The legacy string form accepts only "gone" and "invisible"; any other value, or none
          // at all, means VISIBLE.
          mProgressVisibility =
              ta.getInt(R.styleable.WebImageView_calvizo_progressVisibility, VISIBLE);
        } else {
          String progressVisibility = attrs.getAttributeValue(null, "progressVisibility");
          if ("gone".equals(progressVisibility)) {
            mProgressVisibility = GONE;
          } else if ("invisible".equals(progressVisibility)) {
            mProgressVisibility = INVISIBLE;
          } else {
            mProgressVisibility = VISIBLE;
          }
        }

        // progressResId
        if (ta.hasValue(R.styleable.WebImageView_calvizo_progressResId)) {
          // A custom progress drawable replaces the default ProgressBar with a plain ImageView;
          // init creates a ProgressBar only when none was set here.
          Drawable drawable =
              ta.getDrawable(R.styleable.WebImageView_calvizo_progressResId);

          if (drawable != null) {
            ImageView progress = new ImageView(context);
            progress.setImageDrawable(drawable);
            mProgressView = progress;
          }
        } else {
          int progressResId = attrs.getAttributeResourceValue(null, "progressResId", 0);
          if (progressResId != 0) {
            ImageView progress = new ImageView(context);
            progress.setImageResource(progressResId);
            mProgressView = progress;
          }
        }

        // 画像圧縮方式
        if (ta.hasValue(R.styleable.WebImageView_calvizo_compressFormat)) {
          // The integer 1 maps to PNG and every other value, including the default 0, maps to
          // JPEG; the legacy string form gives PNG only for exactly "png".
          mCompressFormat =
              (ta.getInt(R.styleable.WebImageView_calvizo_compressFormat,
                  0) == 1 ? CompressFormat.PNG : CompressFormat.JPEG);
        } else {
          String format = attrs.getAttributeValue(null, "compressFormat");
          if ("png".equals(format)) {
            mCompressFormat = CompressFormat.PNG;
          } else {
            mCompressFormat = CompressFormat.JPEG;
          }
        }

        // 画像圧縮クオリティ
        if (ta.hasValue(R.styleable.WebImageView_calvizo_quality)) {
          mQuality = ta.getInt(R.styleable.WebImageView_calvizo_quality, DEFAULT_IMAGE_QUALITY);
        } else {
          mQuality = attrs.getAttributeIntValue(null, "quality", DEFAULT_IMAGE_QUALITY);
        }

      } finally {
        // Recycled in finally so the TypedArray is returned even if a read throws.
        if (ta != null) {
          ta.recycle();
        }
      }
    }
  }

  protected void initMaxImageWidth(Context context) {
    // 最大幅と画面のマシな方を採用
    int maxWidth =
        Math.max(DisplayUtil.getDisplayRealHeight(context), DisplayUtil.getDisplayWidth(context));
    if (mMaxImageWidth > 0) {
      maxWidth = Math.min(maxWidth, mMaxImageWidth);
    }
    mMaxImageWidth = maxWidth;
    maxImageWidth = maxWidth;

    if (ConfigUtil.isDebug()) {
      Log.d(TAG, "Max image width :" + mMaxImageWidth);
    }
  }

  protected void init(Context context) {
    // The progress view is created and added only when visibility is VISIBLE; with GONE or
    // INVISIBLE it is never added and may stay null, which is why later uses of mProgressView
    // check the same condition first.
    if (mProgressVisibility == View.VISIBLE) {
      if (mProgressView == null) {
        mProgressView = new ProgressBar(context);
      }
      mProgressView.setVisibility(mProgressVisibility);
      LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      lp.gravity = Gravity.CENTER;
      mProgressView.setLayoutParams(lp);
    }

    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    mImageView.setLayoutParams(lp);

    // The image is added first so the progress view, added after it, draws on top at the center.
    addView(mImageView);
    if (mProgressVisibility == View.VISIBLE) {
      addView(mProgressView);
    }

    // One listener per view, reused by every download task this view starts.
    mOnDownloadImageListener = new OnDownloadImageListener(this);
    // The width is settled last in construction; it is part of the cache key and the decode width
    // used by show.
    initMaxImageWidth(context);
  }

  /**
   * 画像ダウンロードタスクを実行
   *
   * @throws RejectedExecutionException タスクが受け付けられない場合
   */
  protected synchronized void runDownloadImageTask() throws RejectedExecutionException {
    // Synchronized with clearImage so building, storing and cancelling mTask do not interleave.
    // Each call builds a new task from the current cache, config, width, listener and maximum age,
    // and passes the URI only when starting it.
    mTask =
        (WebImageViewDownloadImageTask) new WebImageViewDownloadImageTask(mCache, mUsePreferredConfig, mMaxImageWidth, mOnDownloadImageListener)
            .withImageCacheListener(mImageCacheListener)
            .withMaxAge(mMaxAge);
    AsyncTaskRunnerFactory.newAsyncTaskRunner(mTask).start(mUri);
  }

  /**
   * 画像表示
   */
  public void show() {
    // Cancels any running task and clears mIsDisplayed before a new load starts.
    clearImage();

    // A null URI shows the default image and counts as displayed, so onVisibilityChanged does not
    // start another load.
    if (mUri == null) {
      showDefaultImage();
      mIsDisplayed = true;
      return;
    }

    if (ConfigUtil.isDebug()) {
      Log.d(TAG,
          "WebImageView#show uri:" + mUri + " usePreferredConfig:" + Boolean.toString(mUsePreferredConfig));
    }

    // キャッシュから探す
    BitmapCacheEntry bitmapEntry = mCache.get(ImageCache.createKey(mUri, mMaxImageWidth), mUsePreferredConfig);

    if (bitmapEntry != null) {
      // キャッシュが存在すればそれを使う
      setResultImage(bitmapEntry.mBitmap, true);
      mIsDisplayed = true;

      if (mOnLoadListener != null) {
        mOnLoadListener.onLoad(bitmapEntry.mBitmap);
      }
    } else {

      // プログレス表示
      if (mProgressVisibility == View.VISIBLE) {
        mProgressView.setVisibility(View.VISIBLE);
      }

      // 画像をおく
      try {
        runDownloadImageTask();

      } catch (RejectedExecutionException e) {
        // When the executor rejects the task, one retry runs on a new thread after about one
        // second; an interrupted sleep is ignored and the retry still runs, and a second failure
        // is only logged in debug builds.
        Runnable runnable = new Runnable() {
          public void run() {
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e1) {
            }
            try {
              runDownloadImageTask();
            } catch (Exception e2) {
              if (ConfigUtil.isDebug()) {
                Log.w(TAG, "show image retry error", e2);
              }
            }
          }
        };
        try {
          new Thread(runnable).start();
        } catch (Exception er) {
          if (ConfigUtil.isDebug()) {
            Log.w(TAG, "show image retry error", er);
          }
        }
      }
    }
  }

  /**
   * Result Image処理
   *
   */
  void setResultImage(Bitmap resultImage, boolean isCache) {
    // A null bitmap, such as a failed decode, falls back to the default image.
    if (resultImage == null) {
      showDefaultImage();

    } else {
      // Fresh downloads with a transition listener may animate; the starting drawable is the
      // progress ImageView's drawable or, for other views such as a ProgressBar, a snapshot of its
      // drawing cache. If no progress view exists, it is not VISIBLE, or no drawable results, the
      // bitmap is set directly.
      if (mOnTransitionListener == null || isCache) {
        mImageView.setImageBitmap(resultImage);

      } else {
        if (mProgressView != null) {
          // トランジション
          Drawable defaultImage = null;
          if (mProgressVisibility == View.VISIBLE) {
            if (mProgressView instanceof ImageView) {
              defaultImage = ((ImageView) mProgressView).getDrawable();

            } else {
              mProgressView.setDrawingCacheEnabled(true);
              defaultImage = new BitmapDrawable(getResources(), mProgressView.getDrawingCache());
            }
          }

          if (defaultImage == null) {
            mImageView.setImageBitmap(resultImage);
          } else {

            Drawable bitmap =
                new BitmapDrawable(getContext().getResources(), resultImage);

            mImageView.setImageDrawable(mOnTransitionListener.onTransition(defaultImage, bitmap));
          }
        } else {
          mImageView.setImageBitmap(resultImage);
        }
      }

      mIsDisplayed = true;
    }

    // Clearing mTask lets onVisibilityChanged start a later load; the progress view is hidden with
    // INVISIBLE, so it keeps its place in the layout.
    mTask = null;
    if (mProgressVisibility == View.VISIBLE) {
      mProgressView.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * デフォルト画像表示
   */
  protected void showDefaultImage() {
    // Id 0 means no default image; a missing resource also clears the image and is logged in debug
    // builds.
    if (mDefaultImageId == 0) {
      mImageView.setImageBitmap(null);
    } else {
      try {
        Drawable drawable = getResources().getDrawable(mDefaultImageId);
        mImageView.setImageDrawable(drawable);
      } catch (Resources.NotFoundException e) {
        mImageView.setImageBitmap(null);
        if (ConfigUtil.isDebug()) {
          Log.w(TAG, "showDefaultImage.NotFoundException", e);
        }
      }
    }

    if (mProgressVisibility == View.VISIBLE && mProgressView.getVisibility() != View.INVISIBLE) {
      mProgressView.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * 画像クリア
   */
  protected synchronized void clearImage() {
    // cancel(true) asks the running task to stop and may interrupt it; setting mTask to null lets
    // a later show or visibility change start fresh.
    mImageView.setImageBitmap(null);

    if (mTask != null) {
      mTask.cancel(true);
      mTask = null;
    }

    mIsDisplayed = false;
  }

  /**
   * @param uri the uri to set
   */
  public void setUri(String uri) {
    // Only stores the URI; nothing loads until show or a visibility change. The download task
    // compares its own URI with this field, so changing it makes results still arriving for the
    // old URI be dropped.
    mUri = uri;
  }

  /**
   * @return the uri
   */
  public String getUri() {
    return mUri;
  }

  /**
   * @param defaultImageId the defaultImageId to set
   */
  public void setDefaultImageId(int defaultImageId) {
    this.mDefaultImageId = defaultImageId;
  }

  /**
   * @param maxAge the maxAge to set
   */
  public void setMaxAge(long maxAge) {
    // Takes effect on the next task built by runDownloadImageTask, not on one already running.
    this.mMaxAge = maxAge;
  }

  /**
   * @param maxImageWidth the maxImageWidth to set
   */
  public void setMaxImageWidth(int maxImageWidth) {
    // Unlike initMaxImageWidth, this value is not capped by the display size; it changes the cache
    // key and decode width of the next show.
    mMaxImageWidth = maxImageWidth;
    this.maxImageWidth = maxImageWidth;
  }

  /**
   * @return the mMaxImageWidth
   */
  public int getMaxImageWidth() {
    return mMaxImageWidth;
  }

  /**
   * @return the getCache
   */
  @Deprecated
  public Cache<Bitmap> getCache() {
    return new MemoryCache<Bitmap>();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    // Loads automatically when the view becomes visible, but only when nothing is shown and no
    // task is pending, which avoids starting a duplicate download.
    if (visibility == View.VISIBLE && !mIsDisplayed
        && mTask == null) {
      show();
    }
  }

  /**
   * @return the mImageView
   */
  public ImageView getImageView() {
    return mImageView;
  }

  @Deprecated
  public void setImageConverter(ImageConverter converter) {
    // ImageConverter extends ImageCacheListener, so it is stored in the same field.
    setImageCacheListener(converter);
  }

  public void setImageCacheListener(ImageCacheListener listener) {
    mImageCacheListener = listener;
  }

  public void setProgressDrawable(Drawable drawable) {
    // Affects only the default ProgressBar; a progress view built from a drawable is an ImageView
    // and is left unchanged.
    if (mProgressVisibility == View.VISIBLE && mProgressView instanceof ProgressBar) {
      ((ProgressBar) mProgressView).setProgressDrawable(drawable);
    }
  }

  /**
   * @param transitionListener
   * @deprecated
   * @see {@link #setOnTransitionListener(OnTransitionListener)}
   */
  @Deprecated
  public void setTransitionListener(TransitionListener transitionListener) {
    // Both setters write the same field, since TransitionListener is only a subinterface.
    this.mOnTransitionListener = transitionListener;
  }

  /**
   * @param transitionListener the transitionListener to set
   */
  public void setOnTransitionListener(OnTransitionListener transitionListener) {
    this.mOnTransitionListener = transitionListener;
  }

  /**
   * @param onLoadListener the onLoadListener to set
   */
  public void setOnLoadListener(OnLoadListener onLoadListener) {
    this.mOnLoadListener = onLoadListener;
  }

  /**
   * @param onErrorListener
   * @deprecated
   * @see {@link #setOnLoadErrorListener(OnLoadErrorListener)}
   */
  @Deprecated
  public void setOnErrorListener(OnLoadErrorListener onErrorListener) {
    setOnLoadErrorListener(onErrorListener);
  }

  /**
   * @param onErrorListener the onErrorListener to set
   */
  public void setOnLoadErrorListener(OnLoadErrorListener onErrorListener) {
    this.mOnLoadErrorListener = onErrorListener;
  }

  /**
   * One object serves the task's load, error and cache callbacks and holds an explicit reference
   * to its view. A download result goes to setResultImage with isCache false, so it may animate; a
   * cache load passes true; an error shows the default image. Each callback then forwards to the
   * user's listener, if one is set.
   */
  private static class OnDownloadImageListener implements DownloadTask.OnLoadListener<BitmapCacheEntry>,
      DownloadTask.OnLoadErrorListener, DownloadTask.OnLoadCacheListener<BitmapCacheEntry> {

    private final WebImageView mWebImageView;

    private OnDownloadImageListener(WebImageView webImageView) {
      this.mWebImageView = webImageView;
    }

    public void onLoad(BitmapCacheEntry entry) {
      mWebImageView.setResultImage(entry.mBitmap, false);
      if (mWebImageView.mOnLoadListener != null) {
        mWebImageView.mOnLoadListener.onLoad(entry.mBitmap);
      }
    }

    public void onLoadError(String uri, Exception error) {
      mWebImageView.showDefaultImage();
      if (mWebImageView.mOnLoadErrorListener != null) {
        mWebImageView.mOnLoadErrorListener.onLoadError(uri, error);
      }
    }

    public void onCacheLoad(BitmapCacheEntry entry) {
      mWebImageView.setResultImage(entry.mBitmap, true);
      if (mWebImageView.mOnLoadListener != null) {
        mWebImageView.mOnLoadListener.onLoad(entry.mBitmap);
      }
    }
  }

  private static class WebImageViewDownloadImageTask extends calvizo.core.task.DownloadImageTask {

    private WebImageViewDownloadImageTask(ImageCache imageCache, boolean usePreferredConfig, int maxWidth,
        OnDownloadImageListener downloadImageListener) {
      // The same listener fills all three callback slots; note the super constructor takes the
      // width before the config flag.
      super(imageCache, maxWidth, usePreferredConfig,
          downloadImageListener, downloadImageListener, downloadImageListener);
    }

    @Override
    protected void onPostExecute(BitmapCacheEntry bitmapEntry) {
      // 表示中のURIと異なる結果は破棄する
      if (!StringUtil.equals(((OnDownloadImageListener) mOnLoadListener).mWebImageView.mUri, mUri)) {
        return;
      }
      super.onPostExecute(bitmapEntry);
    }
  }

  /**
   * 画像変換
   *
   * @deprecated
   * @see ImageCacheListener
   */
  @Deprecated
  public static class ImageConverter extends ImageCacheListener {
    public ImageConverter(int maxImageWidth) {
      super(maxImageWidth);
    }

    public ImageConverter(WebImageView webImageView) {
      this(webImageView.mMaxImageWidth);
    }
  }

  /**
   * TransitionListener
   *
   * @deprecated
   * @see OnTransitionListener
   */
  @Deprecated
  public interface TransitionListener extends OnTransitionListener {}

  /**
   * TransitionListener
   *
   */
  public interface OnTransitionListener {
    /**
     * @param defaultImage
     * @param newImage
     * @return
     */
    public Drawable onTransition(Drawable defaultImage, Drawable newImage);
  }

  /**
   * 読み込み完了リスナ
   * キャッシュからの読み込み時も呼び出されます
   */
  public interface OnLoadListener {
    /**
     * Called for both cached and downloaded results, after the bitmap has been set on the view.
     */
    public void onLoad(Bitmap resultImage);
  }

  /**
   * 読み込みエラーリスナ
   */
  public interface OnLoadErrorListener {
    /**
     * Called after the default image is shown, with the URI that failed.
     */
    public void onLoadError(String uri, Exception e);
  }

  /**
   * @deprecated
   * @see {@link calvizo.core.task.DownloadTask}
   */
  @Deprecated
  public static class DownloadImageTask extends DownloadTask<Integer, BitmapCacheEntry> {
    /**
     * 画像表示
     */
    protected WebImageView mWebImageView;

    /**
     * ImageConverter
     */
    protected ImageConverter mImageConverter;

    /**
     * 画像圧縮フォーマット
     */
    protected Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;

    /**
     * 画像圧縮クオリティ
     */
    protected int mQuality = DEFAULT_IMAGE_QUALITY;

    /**
     * Leaves the view and converter null; onPostExecute and getContent call mImageConverter
     * without a check, so one must be given through withImageConverter before the task runs.
     */
    public DownloadImageTask(Cache<BitmapCacheEntry> cache) {
      super(cache);
    }

    /**
     * @param cache
     * @param webImageView
     */
    @SuppressWarnings("deprecation")
    public DownloadImageTask(Cache<BitmapCacheEntry> cache, WebImageView webImageView) {
      this(cache);

      // Copies the view's maximum age, compression settings and listener. With no listener set, a
      // converter is built from the view's maximum width; otherwise the listener is used as the
      // converter.
      this.maxAge = webImageView.mMaxAge;
      this.mWebImageView = webImageView;
      if (webImageView.mImageCacheListener == null) {
        this.mImageConverter = new ImageConverter(webImageView);
      } else {
        this.mImageConverter = (ImageConverter) webImageView.mImageCacheListener;
      }
      this.mCompressFormat = webImageView.mCompressFormat;
      this.mQuality = webImageView.mQuality;
    }

    public DownloadImageTask withWebImageView(WebImageView webImageView) {
      this.mWebImageView = webImageView;
      return this;
    }

    public DownloadImageTask withImageConverter(ImageConverter imageConverter) {
      this.mImageConverter = imageConverter;
      return this;
    }

    @Override
    public DownloadImageTask withMaxAge(long maxAge) {
      this.maxAge = maxAge;
      return this;
    }

    public DownloadImageTask withCompressFormat(Bitmap.CompressFormat compressFormat) {
      this.mCompressFormat = compressFormat;
      return this;
    }

    public DownloadImageTask withQuality(int quality) {
      this.mQuality = quality;
      return this;
    }

    @Override
    protected void onPostExecute(BitmapCacheEntry bitmapEntry) {
      // 表示前画像処理
      Bitmap bitmap =
          mImageConverter.onPreShow(bitmapEntry == null ? null : bitmapEntry.mBitmap);

      if (mWebImageView != null) {
        mWebImageView.setResultImage(bitmap, false);
      }
    }

    @Override
    protected BitmapCacheEntry getContent(byte[] content) {
      final Bitmap bitmap =
          mImageConverter.onPreCache(content);
      if (bitmap == null) {
        return null;
      }
      final BitmapCacheEntry entry = new BitmapCacheEntry();
      entry.mBitmap = bitmap;
      entry.mQuality = mQuality;
      entry.mCompressFormat = mCompressFormat;
      return entry;
    }

    /*
     * (非 Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
      // Builds a new task through the builder methods instead of Object.clone, so the cache, view
      // and converter objects are shared with the original, not copied.
      return new DownloadImageTask(cache)
          .withWebImageView(mWebImageView)
          .withImageConverter(mImageConverter)
          .withMaxAge(maxAge)
          .withCompressFormat(mCompressFormat)
          .withQuality(mQuality);
    }
  }
}
