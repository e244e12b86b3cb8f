package jp.co.solnevan.rirekisyocamera.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.appAdForce.android.AdManager;
import jp.co.solnevan.rirekisyocamera.android.App;
import jp.co.solnevan.rirekisyocamera.android.GPUEffect;
import jp.co.solnevan.rirekisyocamera.android.MediaStoreUtil;
import jp.co.solnevan.rirekisyocamera.android.R;
import stubs.MediaStoreProvider;
import stubs.ShadowImagesMedia;

/** Retouch and save. Robolectric draws no GL: the test completes the render as the GPU would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowImagesMedia.class)
public class RetouchActivityTest {

	private App app;

	@Before
	public void setUp() {
		app = (App) RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AdManager.CALLS.clear();
	}

	/** A saved 300x400 photo, red on the left half and blue on the right. */
	private MediaStoreUtil.ImageInfo savePhoto() throws Exception {
		Bitmap bmp = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		Canvas c = new Canvas(bmp);
		c.clipRect(150, 0, 300, 400);
		c.drawColor(Color.BLUE);
		return MediaStoreUtil.getImageInfo(app, MediaStoreUtil.saveBitmap(app, bmp, "photo.jpg"));
	}

	private RetouchActivity start(Intent i) {
		return Robolectric.buildActivity(RetouchActivity.class, i.setClass(app, RetouchActivity.class)).setup().get();
	}

	private static GPUEffect gpu(RetouchActivity a) {
		return ReflectionHelpers.getField(a, "gpuEffect");
	}

	private static int image(RetouchActivity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View dialogView(RetouchActivity a) {
		return a.getFragmentManager().findFragmentByTag("dialog").getView();
	}

	/** Same colour up to JPEG noise (the test colours' channels are 0 or 255). */
	private static boolean near(int c, int expected) {
		return ((c ^ expected) & 0xE0E0E0) == 0;
	}

	@Test
	public void retouchesAndSavesPhotoAndPrintSheet() throws Exception {
		RetouchActivity a = start(new Intent().putExtra("imageInfo", savePhoto()));
		GPUEffect gpu = gpu(a);
		Bitmap[] tex = ReflectionHelpers.getField(gpu, "textures");
		assertEquals(300, tex[0].getWidth());
		assertTrue(near(tex[0].getPixel(10, 10), Color.RED) && near(tex[0].getPixel(290, 390), Color.BLUE));
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inScaled = false;
		assertTrue(tex[1].sameAs(BitmapFactory.decodeResource(a.getResources(), R.drawable.eye_mask, o)));
		assertEquals(300, (int) ReflectionHelpers.getField(gpu, "width"));
		assertEquals(400, (int) ReflectionHelpers.getField(gpu, "height"));

		a.onWindowFocusChanged(true);
		assertSame(a.findViewById(R.id.RtcPreviewFrame), gpu.glSurfaceView.getParent());
		assertSame(a.findViewById(R.id.RtcPreviewImageArea).getLayoutParams(), gpu.glSurfaceView.getLayoutParams());

		a.findViewById(R.id.RtcSet3Btn).performClick();
		assertEquals(0.2f / 9f, gpu.renderSetting.hue, 0f);
		assertEquals(1.4f, gpu.renderSetting.gamma, 0f);
		assertEquals(-1f, gpu.renderSetting.dnf, 0f);
		assertEquals(R.drawable.retouch_btn_filterbtn04_on, image(a, R.id.RtcSet3Btn));
		assertEquals(R.drawable.retouch_btn_filterbtn01_off, image(a, R.id.RtcSet0Btn));

		a.findViewById(R.id.RtcTabBtn1).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.RtcEyeTab).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.RtcPresetTab).getVisibility());
		assertEquals(R.drawable.retouch_bg_kumatab_on, image(a, R.id.RtcToolBg));
		SeekBar slider = a.findViewById(R.id.RtcEyeSlider);
		slider.setProgress(50);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		assertEquals(0.5f / 2.2f, gpu.renderSetting.eyePow, 1e-6f);

		// Save: busy, progress popup, offscreen render asked for; a second tap changes nothing.
		a.findViewById(R.id.RtcSaveBtn).performClick();
		idle();
		PopupWindow progress = app.popupWindow;
		assertTrue(progress.isShowing());
		assertTrue((boolean) ReflectionHelpers.getField(a, "bBusy"));
		assertTrue((boolean) ReflectionHelpers.getField(gpu.renderer, "fboRequested"));
		a.findViewById(R.id.RtcSaveBtn).performClick();
		idle();
		assertSame(progress, app.popupWindow);

		// The GPU's part: the filtered photo is read back, then onFBOFinish runs.
		Bitmap filtered = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		int[] quadrants = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW }; // top left, top right, bottom left, bottom right
		Paint paint = new Paint();
		for (int i = 0; i < 4; i++) {
			paint.setColor(quadrants[i]);
			new Canvas(filtered).drawRect(i % 2 * 150, i / 2 * 200, i % 2 * 150 + 150, i / 2 * 200 + 200, paint);
		}
		gpu.renderer.renderBitmap = filtered;
		gpu.onFBOFinish.run();
		idle();

		// Each 413x551 slot holds the render upright: its corners are the render's corners.
		Bitmap sheet = ((BitmapDrawable) ((ImageView) dialogView(a).findViewById(R.id.CommonDlgImage)).getDrawable()).getBitmap();
		assertEquals(1226, sheet.getWidth());
		for (int[] p : new int[][] { { 172, 208 }, { 641, 208 }, { 172, 819 }, { 641, 819 } }) {
			for (int i = 0; i < 4; i++) {
				assertTrue(near(sheet.getPixel(p[0] + 5 + i % 2 * 403, p[1] + 5 + i / 2 * 541), quadrants[i]));
			}
		}
		assertFalse(near(sheet.getPixel(100, 100), Color.GREEN));
		TreeSet<String> files = new TreeSet<>();
		for (MediaStoreUtil.ImageInfo info : MediaStoreUtil.getImageList(app, "/")) {
			Bitmap b = BitmapFactory.decodeFile(info.data, o);
			files.add(info.data.replaceAll(".*[_/]", "") + b.getWidth() + near(b.getPixel(200, 300), Color.YELLOW));
		}
		assertEquals("[edit.jpg300true, frame.jpg1226false, photo.jpg300false]", files.toString());
		assertTrue(app.getPreferences("IsDoneSave"));
		assertTrue(AdManager.CALLS.contains("sendLtvConversion " + a.getResources().getInteger(R.integer.FOX_LTV_CVPID_SAVEPHOTO)));

		dialogView(a).findViewById(R.id.CommonDlgSaveDoneBtn).performClick();
		Intent top = shadowOf(a).getNextStartedActivity();
		assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, top.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertFalse((boolean) ReflectionHelpers.getField(a, "bBusy"));
		dialogView(a).findViewById(R.id.CommonDlgCloseBtn).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void opensTrimmedPhotoOrReportsUnreadable() throws Exception {
		MediaStoreUtil.ImageInfo info = savePhoto();
		Uri uri = Uri.parse("content://media/external/images/media/" + info._id);
		Bitmap photo = ((Bitmap[]) ReflectionHelpers.getField(gpu(start(new Intent().putExtra("imageUri", uri).putExtra("clipRect", new Rect(100, 50, 250, 250)))), "textures"))[0];
		assertTrue(photo.getWidth() == 150 && photo.getHeight() == 200);
		assertTrue(near(photo.getPixel(40, 10), Color.RED) && near(photo.getPixel(60, 190), Color.BLUE));

		new File(info.data).delete();
		RetouchActivity a = start(new Intent().putExtra("imageInfo", info));
		idle();
		assertEquals("画像の読み込みに失敗しました", ((TextView) dialogView(a).findViewById(R.id.CommonDlgErrMsgText)).getText().toString());
		View save = a.findViewById(R.id.RtcSaveBtn);
		assertEquals(0.5f, save.getAlpha(), 0f);
		assertFalse(save.isClickable());
	}
}
