/*
 * Shows a swipeable four-page guide: each page has an image with an animated image beneath it, and
 * a page indicator is painted on a transparent SurfaceView above it. The SurfaceView's callbacks
 * and the pager's idle-scroll event both call draw, which repaints the indicator from the pager's
 * current page. When opened from the camera screen, the guide starts on the third page with the
 * camera button hidden.
 */
package jp.co.solnevan.rirekisyocamera.android.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.co.solnevan.rirekisyocamera.android.R;

public class CameraGuideActivity extends BaseActivity {

	private SurfaceView surfaceView;
	private ViewPager viewPager;

	/**
	 * Both image arrays must have at least PAGE_COUNT entries, because instantiateItem indexes
	 * them by position.
	 */
	final int PAGE_COUNT = 4;

	private final int[] imageResIds = {
		R.drawable.camera_guide_guide1_contents,
		R.drawable.camera_guide_guide2_contents,
		R.drawable.camera_guide_guide3_contents,
		R.drawable.camera_guide_guide4_contents,
	};
	private final int[] animImageResIds = {
		R.drawable.camera_guide_tori_anim_1,
		R.drawable.camera_guide_tori_anim_2,
		R.drawable.camera_guide_tori_anim_3,
		R.drawable.camera_guide_tori_anim_4,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_guide);

		if(!getApp().getPreferences("IsDisplayedCameraGuide")){
			getApp().setPreferences("IsDisplayedCameraGuide", true);
		}

		// A recreated guide does not rebuild its pages; it pushes the Top screen instead.
		if(savedInstanceState != null){
			pushActivity(TopActivity.class, 0);
			return;
		}

		surfaceView = (SurfaceView) findViewById(R.id.CagSurfaceView);
		// Keeping the surface on top with a translucent format lets the drawn circles overlay the
		// pages.
		surfaceView.setZOrderOnTop(true);
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				holder.setFormat(PixelFormat.TRANSLUCENT);
				draw(holder);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				draw(holder);
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}

		});

		final CameraGuideActivity context = this;

		viewPager = (ViewPager) findViewById(R.id.CagViewPager);
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return PAGE_COUNT;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Giving the page image a known id lets the animated image be placed below it and
				// right-aligned to it.
				int id = 1000 + position;

				RelativeLayout relativeLayout = new RelativeLayout(context);
				relativeLayout.setGravity(Gravity.CENTER_HORIZONTAL);

				ImageView imageView = new ImageView(context);
				imageView.setImageResource(imageResIds[position]);
				imageView.setId(id);
				relativeLayout.addView(imageView);

				final ImageView animImageView = new ImageView(context);
				animImageView.setImageResource(animImageResIds[position]);
				// The AnimationDrawable is started in a posted Runnable, after the view is
				// attached, rather than immediately.
				animImageView.post(new Runnable() {
					@Override
					public void run() {
						AnimationDrawable anim = (AnimationDrawable) animImageView.getDrawable();
						anim.start();
					}
				});
				final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
				);
				params.addRule(RelativeLayout.BELOW, id);
				params.addRule(RelativeLayout.ALIGN_RIGHT, id);
				// Converts the 10 dp top margin to pixels using the screen density.
				params.setMargins(0, (int)(10 * context.getResources().getDisplayMetrics().density), 0, 0);
				relativeLayout.addView(animImageView, params);

				container.addView(relativeLayout);
				return relativeLayout;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View)object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// The indicator is repainted and the page view is logged only once a swipe
				// settles.
				if(state == ViewPager.SCROLL_STATE_IDLE) {
					draw(surfaceView.getHolder());

					getApp().GA_View("/guide?mode=" + viewPager.getCurrentItem());
				}
			}

		});

		if(getIntent().getBooleanExtra("fromCamera", false)){
			findViewById(R.id.CagCamerabtn).setVisibility(View.INVISIBLE);
			// The third page, index 2, is the start page when coming from the camera screen.
			viewPager.setCurrentItem(2);
		}

		getApp().GA_View("/guide?mode=" + viewPager.getCurrentItem());


	}

	void draw(SurfaceHolder holder) {
		Rect rect = new Rect();
		rect.left = 0;
		rect.right = holder.getSurfaceFrame().width();
		rect.top = 0;
		rect.bottom = holder.getSurfaceFrame().height();

		// The circle spacing w leaves room for a circle of diameter h at each end. For a 300x30
		// surface, w is 90 and the centres fall at 15, 105, 195 and 285.
		float w = ((float) (rect.width() - rect.height())) / (PAGE_COUNT - 1);
		float h = rect.height();
		float r = h / 2;

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		Canvas canvas = holder.lockCanvas();
		// If no canvas is available, nothing is drawn and nothing is posted.
		if (canvas == null) {
			return;
		}

		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i < PAGE_COUNT; i++) {
			// The current page's circle is drawn brighter, at alpha 160, than the others at 64.
			int alpha = (i == viewPager.getCurrentItem()) ? 160 : 64;
			paint.setColor(Color.argb(alpha, 255, 255, 255));
			canvas.drawCircle(r + w * i, r, r, paint);
		}
		holder.unlockCanvasAndPost(canvas);
	}

	public void onButtonClick(View v) {
		switch(v.getId()){
			case R.id.CagCamerabtn:
				pushActivity(CameraActivity.class, 0);
				break;
			case R.id.CagCloseBtn:
				popActivity();
				break;
		}
	}

}
