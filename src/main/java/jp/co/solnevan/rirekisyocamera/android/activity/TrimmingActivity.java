/*
 * Lets the user pan and pinch-zoom a picked image behind the clip-area frame, then turns that view
 * state into a 3:4 crop rectangle for RetouchActivity. The bitmap is loaded from the incoming URI
 * and drawn on a SurfaceView. The gesture handler updates the shared scale and translation fields,
 * clamps them through adjustParams and redraws. adjustScale, set when the surface is created,
 * makes the image just cover the clip area at scale 1, so screen offsets are divided by
 * adjustScale and scale to get source pixels. An instance recreated from saved state goes straight
 * back to TopActivity.
 */
package jp.co.solnevan.rirekisyocamera.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import jp.co.solnevan.rirekisyocamera.android.MediaStoreUtil;
import jp.co.solnevan.rirekisyocamera.android.R;
import jp.co.solnevan.rirekisyocamera.android.Util;

public class TrimmingActivity extends BaseActivity {

	private SurfaceView surfaceView;
	private Bitmap imageBitmap;
	/**
	 * Overlay built on the first draw at that surface's size and reused afterwards.
	 */
	private Bitmap frameBitmap;

	/**
	 * User zoom relative to the cover-fit size, kept within 1 to 2 by adjustParams; it starts at
	 * 1.1 so the image overhangs the frame slightly.
	 */
	private float scale = 1.1f;
	private float adjustScale = 1.0f;
	/**
	 * Offset in surface pixels of the image centre from the surface centre; each move replaces it
	 * and adjustParams clamps it in place.
	 */
	private PointF translation = new PointF(0.0f, 0.0f);

	private Space clipArea;

	private Uri imageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trimming);

		// A recreated instance doesn't rebuild the crop state; it pushes the top screen and skips
		// the rest of setup.
		if (savedInstanceState != null) {
			// 状態復元時はトップ画面へ
			pushActivity(TopActivity.class, 0);
			return;
		}

		// The tutorial is shown only once, because the preference is written as soon as it is
		// displayed.
		if (!getApp().getPreferences("IsDoneTrimmingTutorial")) {
			findViewById(R.id.TrmTutorialView).setVisibility(View.VISIBLE);
			getApp().setPreferences("IsDoneTrimmingTutorial", true);
		}

		final ImageView iv = (ImageView)findViewById(R.id.TrmTutorialImg);
		iv.setImageResource(R.drawable.triming_tutorial_anim);
		// Starting the animation is posted so it runs once the view is attached; it is started
		// even when the tutorial overlay stays hidden.
		iv.post(new Runnable() {
			@Override
			public void run() {
				((AnimationDrawable)iv.getDrawable()).start();
			}
		});

		// Bitmap読み込み
		imageUri = Uri.parse(getIntent().getStringExtra("imageUri"));
		try {
			imageBitmap = MediaStoreUtil.getCorrectlyOrientedBitmap(this, imageUri);
		} catch (Exception e) {
			showErrorDialog("画像の読み込みに失敗しました");
			e.printStackTrace();
			// Setup stops here on a failed load, so no touch or surface callbacks are installed
			// and imageBitmap stays null, which the Next button checks.
			return;
		}

		// SurfaceView
		surfaceView = (SurfaceView)findViewById(R.id.TrmSurfaceView);
		// Gesture state: tmpTrn and startPos anchor a drag, tmpScale and baseDistance anchor a
		// pinch, and lastPointerCount detects fingers being added or lifted.
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			private float tmpScale;
			private PointF tmpTrn;
			private PointF startPos;
			private float baseDistance;

			private int lastPointerCount;

			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				// Panning follows the centroid of all pointers, so a two-finger pinch also pans by
				// the movement of its midpoint.
				PointF touchCenter = new PointF(0.0f, 0.0f);
				for (int i = 0; i < motionEvent.getPointerCount(); ++i) {
					touchCenter.x += motionEvent.getX(i);
					touchCenter.y += motionEvent.getY(i);
				}
				touchCenter.x /= motionEvent.getPointerCount();
				touchCenter.y /= motionEvent.getPointerCount();

				// When the finger count changes, the drag is re-anchored at the current centroid
				// and translation so the image doesn't jump.
				if ((lastPointerCount != motionEvent.getPointerCount()) && (motionEvent.getPointerCount() > 0)) {
					lastPointerCount = motionEvent.getPointerCount();

					tmpTrn = translation;
					startPos = touchCenter;
				}

				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_UP:
					// After the last finger lifts the count becomes 0, so the next touch
					// re-anchors.
					lastPointerCount = motionEvent.getPointerCount() -1;
					break;

				case MotionEvent.ACTION_MOVE:
					// New translation is the anchored translation plus the centroid's movement;
					// e.g. anchor (10, 0) and a centroid moved from (200, 300) to (250, 280) give
					// (60, -20).
					translation = new PointF(
						tmpTrn.x + touchCenter.x - startPos.x,
						tmpTrn.y + touchCenter.y - startPos.y);

					if (motionEvent.getPointerCount() == 2) {
						PointF vecA = new PointF(motionEvent.getX(0), motionEvent.getY(0));
						PointF vecB = new PointF(motionEvent.getX(1), motionEvent.getY(1));
						PointF vecDelta = new PointF(vecA.x - vecB.x, vecA.y - vecB.y);
						float distance = vecDelta.length();
						// A negative baseDistance means no pinch is in progress. The first
						// two-finger move stores the finger distance and re-anchors scale and
						// drag; later moves scale by the distance ratio, e.g. 1.2 × (300 / 200) =
						// 1.8 before clamping.
						if (baseDistance < 0.0) {
							baseDistance = distance;
							tmpScale = scale;
							tmpTrn = translation;
							startPos = touchCenter;
						} else {
							float magnifying = distance / baseDistance;
							scale = (tmpScale * magnifying);
						}
					}
					break;

				case MotionEvent.ACTION_DOWN:
					break;
				}

				// Any event without exactly two pointers ends the pinch, so the next two-finger
				// move starts a fresh one.
				if (motionEvent.getPointerCount() != 2) {
					baseDistance = -1;
				}

				// Every touch event, down and up included, is clamped and redrawn on the spot.
				adjustParams();
				draw(((SurfaceView)v).getHolder());
				return true;
			}
		});

		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Cover fit takes the larger ratio so the image fills the clip area in both
				// directions at scale 1; a 1000×2000 image and a 600×800 area give max(0.6, 0.4) =
				// 0.6, i.e. 600×1200.
				adjustScale = Math.max(
					(float)clipArea.getWidth() / imageBitmap.getWidth(),
					(float)clipArea.getHeight() / imageBitmap.getHeight()
				);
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

		// 枠に合わせる矩形
		clipArea = (Space) findViewById(R.id.TrmClipArea);

		getApp().GA_View("/trimming");
	}

	public void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.TrmBackBtn:
			popActivity();
			break;

		case R.id.TrmNextBtn:
			// 画像後処理画面へ
			if (imageBitmap != null) {
				int srcWidth  = imageBitmap.getWidth();
				int srcHeight = imageBitmap.getHeight();

				int rectWidth, rectHeight;
				// The crop is 3:4 width to height. An image taller than that is limited by its
				// width, otherwise by its height; e.g. 1200×1600 (exactly 4/3) takes the else
				// branch: height 1600 / 1.1 = 1454, width 1454 × 3 / 4 = 1090.
				if (((float)srcHeight / srcWidth) > (4.0f/3.0f)) {
					rectWidth  = (int)((float)srcWidth  / scale);
					rectHeight = rectWidth * 4 / 3;
				} else {
					rectHeight = (int)((float)srcHeight / scale);
					rectWidth  = rectHeight * 3 / 4;
				}
				// The centred rectangle is shifted against the pan, converted from surface to
				// source pixels by dividing by adjustScale and scale, so dragging the image right
				// moves the crop left. Continuing the example with translation.x 33 and
				// adjustScale 0.5: x = 55 − 60 = −5.
				int x = (srcWidth - rectWidth) / 2
					- (int)(translation.x / adjustScale / scale);
				int y = (srcHeight - rectHeight) / 2
					- (int)(translation.y / adjustScale / scale);
				// Negative origins are clamped to 0 and the size is trimmed to stay inside the
				// bitmap, so the −5 above becomes 0; after trimming the 3:4 ratio may no longer
				// hold.
				x = Math.max(x, 0);
				y = Math.max(y, 0);
				rectWidth  = Math.min(srcWidth - x, rectWidth);
				rectHeight = Math.min(srcHeight - y, rectHeight);
				Intent i = new Intent(this, RetouchActivity.class);
				// The crop is sent as a Rect in imageBitmap's pixel coordinates, together with the
				// source URI.
				i.putExtra("imageUri", imageUri);
				i.putExtra("clipRect", new Rect(x, y, x + rectWidth, y + rectHeight));
				pushActivity(i, 0);
			}
			break;
			
		case R.id.TrmTutorialView:
			//フェードアウト
			Util.fadeOut(v, View.INVISIBLE);
			break;
		}
	}

	/** SurfaceView描画 */
	private void draw(SurfaceHolder holder) {
		// Paints a black background, then the image moved by the current scale and translation,
		// then the frame overlay.
		Bitmap src = imageBitmap;
		
		int dstW = holder.getSurfaceFrame().width();
		int dstH = holder.getSurfaceFrame().height();
		
		int rectW = clipArea.getWidth();
		int rectH = clipArea.getHeight();

		int srcW  = src.getWidth();
		int srcH  = src.getHeight();

		// Top-left corner of the clip area centred on the surface; a 1080-wide surface and a
		// 600-wide area give x = 240 and an inner span of 240 to 840.
		int x = (dstW - rectW) / 2;
		int y = (dstH - rectH) / 2;

		Paint p = new Paint();
		
		// The frame is built at the size of the first surface drawn; a new size reported by
		// surfaceChanged doesn't rebuild it.
		if (frameBitmap == null) {
			frameBitmap = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);
			Canvas frameCanvas = new Canvas(frameBitmap);

			//エリア外オーバーレイ
			frameCanvas.drawColor(Color.argb(128, 0, 0, 0));

			//外枠
			p.setColor(Color.argb(128,255,255,255));
			p.setStrokeWidth(0);
			// With the default fill style this fills a rectangle 4 px larger than the clip area on
			// each side. Clearing the inside below leaves a 4 px light border around a transparent
			// window.
			frameCanvas.drawRect(x - 4, y - 4, dstW - x + 4, dstH - y + 4, p);

			//内周くりぬき
			frameCanvas.clipRect(x, y, dstW - x, dstH - y);
			frameCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

			// クリアで四隅っぽく描画する素材
			Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.trimming_triming_guide);
			// The guide artwork is stretched to the window, still inside the clip, over the
			// cleared area.
			frameCanvas.drawBitmap(img,
				new Rect(0, 0, img.getWidth(), img.getHeight()),
				new Rect(x, y, dstW - x, dstH - y),
				p);
		}

		// Surfaceが取得できない時は描画しない
		Canvas surface = holder.lockCanvas();
		// lockCanvas gives null when the surface isn't available, and the frame is skipped.
		if (surface == null)
			return;
		
		surface.drawColor(Color.BLACK);
		Matrix m = new Matrix();
		// Matrix steps: move the bitmap centre to the origin, scale by scale × adjustScale, move
		// it to the surface centre, then add the user's pan. A translation of (0, 0) keeps the
		// image centred on the clip area.
		m.postTranslate(-srcW / 2.0f, -srcH / 2.0f);
		m.postScale(scale * adjustScale, scale * adjustScale);
		m.postTranslate(dstW / 2.0f, dstH / 2.0f);
		m.postTranslate(translation.x, translation.y);
		
		surface.drawBitmap(src, m, p);
		surface.drawBitmap(frameBitmap, 0, 0, p);
		
		holder.unlockCanvasAndPost(surface);
	}

	/** Scaleなど操作後のパラメータ調整 */
	void adjustParams() {
		// Zoom is held between 1× and 2× of the cover-fit size.
		scale = Math.min(2.0f, Math.max(1.0f, scale));

		// The margin is half of how far the displayed image overhangs the clip area, and clamping
		// translation to ±margin keeps the area covered. E.g. 1000×2000 at adjustScale 0.6 and
		// scale 1.1 shows as 660×1320; a 600×800 area gives ±30 horizontally and ±260 vertically.
		float marginW = ((imageBitmap.getWidth() * adjustScale * scale) -  clipArea.getWidth()) / 2.0f;
		float marginH = ((imageBitmap.getHeight() * adjustScale * scale) - clipArea.getHeight()) / 2.0f;
		
		translation.x = Math.min(marginW, Math.max(-marginW, translation.x));
		translation.y = Math.min(marginH, Math.max(-marginH, translation.y));
		
		// Debug
		StringBuffer s = new StringBuffer();
		s.append("src:" + imageBitmap.getWidth() + "," + imageBitmap.getHeight() + " ");
		s.append("dst:" + imageBitmap.getWidth() * scale * adjustScale + "," + imageBitmap.getHeight() * scale * adjustScale + "\n");
		s.append("scale:" + scale + ",base=" + adjustScale + ",trn=" + translation.x + "," + translation.y + "\n");

		{			
			int srcW  = imageBitmap.getWidth();
			int srcH  = imageBitmap.getHeight();
			
			int x, y, rectW, rectH;
			if (((float)srcH / srcW) > (4.0f/3.0f)) {
				rectW  = (int)((float)srcW / scale);
				rectH = rectW * 4 / 3;
			} else {
				rectH = (int)((float)srcH / scale);
				rectW  = rectH * 3 / 4;
			}
			x = (srcW - rectW) / 2 - (int)(translation.x / adjustScale / scale);
			y = (srcH - rectH) / 2 - (int)(translation.y / adjustScale / scale);
			s.append("rect:" + x + "," + y + "," + rectW + "," + rectH + "\n");
			s.append("tr:" + translation.x + "," + translation.y + "\n");
		}

		((TextView)findViewById(R.id.TrmDbgText)).setText(s.toString());
	}

}
