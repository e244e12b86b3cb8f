/*
 * An image view that scales itself by pinch. Every touch event goes to a ScaleGestureDetector,
 * whose listener multiplies the current scale by each step's factor, clamps it between the two
 * limits and applies it as view scale around the pinch focus. Outside a pinch, touches take the
 * normal ImageView path.
 */
package calvizo.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import calvizo.core.R;

/**
 * ピンチで拡大・縮小できるImageView
 * 倍率は calvizo_minScaleRatio から calvizo_maxScaleRatio の間に制限されます。
 */
public class ExtendableImageView extends ImageView {

  public static final float DEFAULT_MIN_SCALE_RATIO = 1.0f;

  public static final float DEFAULT_MAX_SCALE_RATIO = 3.0f;

  // 最小倍率
  float mMinScaleRatio = DEFAULT_MIN_SCALE_RATIO;

  // 最大倍率
  float mMaxScaleRatio = DEFAULT_MAX_SCALE_RATIO;

  // 現在の倍率
  float mScale = 1.0f;

  private final ScaleGestureDetector mScaleGestureDetector;

  public ExtendableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    if (attrs != null) {
      // A limit that is missing from the XML keeps its default, 1.0 or 3.0.
      TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ExtendableImageView);
      try {
        mMinScaleRatio =
            ta.getFloat(R.styleable.ExtendableImageView_calvizo_minScaleRatio, mMinScaleRatio);
        mMaxScaleRatio =
            ta.getFloat(R.styleable.ExtendableImageView_calvizo_maxScaleRatio, mMaxScaleRatio);
      } finally {
        ta.recycle();
      }
    }
    mScaleGestureDetector = new ScaleGestureDetector(context, new OnScaleListener());
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The detector sees every event first, so it can tell whether this event belongs to a pinch.
    mScaleGestureDetector.onTouchEvent(event);
    if (!mScaleGestureDetector.isInProgress()) {
      // Taps and long presses go on as in any view.
      super.onTouchEvent(event);
    } else {
      // A pinch is no tap: the press begun by its first finger is cancelled.
      MotionEvent cancel = MotionEvent.obtain(event);
      cancel.setAction(MotionEvent.ACTION_CANCEL);
      super.onTouchEvent(cancel);
      cancel.recycle();
    }
    // Always returning true keeps the rest of the gesture coming to this view.
    return true;
  }

  /**
   * ピンチの中心を基点に、倍率を制限内で変えます。
   */
  private class OnScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      // Example: at 2.5 a factor of 1.4 gives 3.5, clamped to 3.0; at 2.0 a factor of 0.3 gives
      // 0.6, raised to 1.0.
      mScale = Math.max(mMinScaleRatio, Math.min(mScale * detector.getScaleFactor(), mMaxScaleRatio));
      // The pivot follows the focus on each step, so the view scales about the current point
      // between the fingers.
      setPivotX(detector.getFocusX());
      setPivotY(detector.getFocusY());
      setScaleX(mScale);
      setScaleY(mScale);
      return true;
    }
  }
}
