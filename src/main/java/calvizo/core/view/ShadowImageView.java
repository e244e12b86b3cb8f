/*
 * Draws an ImageView's picture inset by a margin, with a blurred shadow painted only in the ring
 * around it. The constructor reads the shadow's size, colour, blur and offset from attributes over
 * density-scaled defaults, and builds the shadow paint. It also widens the padding. onDraw maps
 * the drawable's bounds to view coordinates, paints the shadow outside them, then lets ImageView
 * draw the picture on top.
 */
package calvizo.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import calvizo.core.R;

/**
 * 画像の背後に影を描くImageView
 * 影の幅の分だけ内側に画像を描き、その外側に影を描きます。
 */
public class ShadowImageView extends ImageView {

  /**
   * Used when no calvizo_shadowColor attribute is given; its alpha byte is kept for the shadow
   * layer while the paint itself is made opaque.
   */
  public static final int DEFAULT_SHADOW_COLOR = 0x80000000;

  // 影の色
  int mShadowColor = DEFAULT_SHADOW_COLOR;

  // 影の幅 (px)
  int mShadowWidth;

  // 影のぼかし半径 (px)
  float mShadowRadius;

  // 影のずれ (px)
  float mShadowDx;
  float mShadowDy;

  private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Reused by every onDraw call, so drawing allocates no rectangle.
   */
  private final RectF mImageRect = new RectF();

  public ShadowImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    float density = context.getResources().getDisplayMetrics().density;
    // Defaults scale with density: at density 2 this gives an 8 px margin, a 6 px blur and a 2 px
    // downward offset, with no sideways offset.
    mShadowWidth = Math.round(4 * density);
    mShadowRadius = 3 * density;
    mShadowDy = 1 * density;
    if (attrs != null) {
      TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ShadowImageView);
      try {
        mShadowWidth =
            ta.getDimensionPixelSize(R.styleable.ShadowImageView_calvizo_shadowWidth, mShadowWidth);
        mShadowColor = ta.getColor(R.styleable.ShadowImageView_calvizo_shadowColor, mShadowColor);
        mShadowRadius =
            ta.getDimension(R.styleable.ShadowImageView_calvizo_shadowRadius, mShadowRadius);
        mShadowDx = ta.getDimension(R.styleable.ShadowImageView_calvizo_shadowDx, mShadowDx);
        mShadowDy = ta.getDimension(R.styleable.ShadowImageView_calvizo_shadowDy, mShadowDy);
      } finally {
        ta.recycle();
      }
    }
    // The rectangle of the image casts the shadow; shadow layers need software drawing.
    mShadowPaint.setColor(mShadowColor | 0xff000000);
    mShadowPaint.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
    setLayerType(LAYER_TYPE_SOFTWARE, null);
    // Padding already set is kept and the shadow width added on each side, so the image is inset
    // far enough for the shadow to show.
    setPadding(getPaddingLeft() + mShadowWidth, getPaddingTop() + mShadowWidth,
        getPaddingRight() + mShadowWidth, getPaddingBottom() + mShadowWidth);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Drawable drawable = getDrawable();
    if (drawable != null && !drawable.getBounds().isEmpty()) {
      mImageRect.set(drawable.getBounds());
      getImageMatrix().mapRect(mImageRect);
      // The image matrix places the drawable inside the content area, so the padding offset is
      // added to reach view coordinates.
      mImageRect.offset(getPaddingLeft(), getPaddingTop());
      // The image's own area is clipped out, so only the shadow around it is painted.
      canvas.save();
      canvas.clipRect(mImageRect, Region.Op.DIFFERENCE);
      canvas.drawRect(mImageRect, mShadowPaint);
      canvas.restore();
    }
    // Called after the shadow so the picture is drawn over it.
    super.onDraw(canvas);
  }
}
