/*
 * Tests the photo flow on a 1080x1440 screen: the camera takes and saves a picture, the selection
 * list picks a saved photo, and a photo picked from the album is trimmed and then saved in
 * retouch. Shadows stand in for hardware: the JPEG camera returns set bytes, the surface holders
 * draw into a bitmap the test can read, and a content provider under the media authority backs
 * MediaStore. Worker threads are waited on with await, which polls a condition and runs the main
 * looper between polls. Colours are compared within a tolerance because every image passes through
 * JPEG.
 */
package jp.co.solnevan.rirekisyocamera.android.activity;

import static android.os.Looper.getMainLooper;
import static calvizo.core.view.WebImageViewTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import jp.co.solnevan.rirekisyocamera.android.App;
import jp.co.solnevan.rirekisyocamera.android.GPUEffect;
import jp.co.solnevan.rirekisyocamera.android.MediaStoreUtil;
import jp.co.solnevan.rirekisyocamera.android.R;
import stubs.MediaStoreProvider;
import stubs.ShadowCanvasSurfaceView;
import stubs.ShadowImagesMedia;
import stubs.ShadowJpegCamera;

/** Camera capture, photo selection, album pick and trimming on into retouch. A 1080x1440 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h720dp-xhdpi",
		shadows = { ShadowImagesMedia.class, ShadowJpegCamera.class, ShadowCanvasSurfaceView.class,
				ShadowCanvasSurfaceView.GL.class })
public class PhotoScreensTest {

	private App app;

	@Before
	public void setUp() {
		// Registers the stub provider under the media authority, so MediaStore queries and inserts
		// go to it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (App) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@Test
	public void cameraSavesUprightPhotoAndEnablesNext() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		Camera.Parameters front = null;
		// Registers the front camera (id 1) and then the back one (id 0); front keeps the front
		// camera's parameters, so the sizes the activity picks can be read from it afterwards.
		for (int id = 1; id >= 0; id--) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id; // 0 CAMERA_FACING_BACK, 1 CAMERA_FACING_FRONT
			ShadowCamera.addCameraInfo(id, info);
			Camera.Parameters p = Camera.open(id).getParameters();
			p.set("preview-size-values", "1920x1080,1440x1080,640x480");
			p.set("picture-size-values", "4032x3024,1920x1080,480x360,320x240");
			p.set("focus-mode-values", "auto");
			if (id == 1) {
				front = p;
			}
		}
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000); // 4 MB free
		CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
		SurfaceView sv = a.findViewById(R.id.surfaceView);
		// The surface change makes the activity open the camera and set up the preview; it opens
		// the front camera first.
		holder(sv).emitSurfaceChanged(PixelFormat.RGBX_8888, sv.getWidth(), sv.getHeight());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals("1440x1080", front.get("preview-size")); // 3:4 like the surface, nearest in area
		assertEquals("480x360", front.get("picture-size")); // 4:3, nearest to 12 cm² at 300 dpi
		a.findViewById(R.id.CamFlipBtn).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		// The bytes the shadow camera returns when a picture is taken.
		ShadowJpegCamera.jpeg = jpeg(1920, 1080);
		View next = a.findViewById(R.id.CamNextBtn);
		// Next stays half transparent and unclickable until a photo is saved.
		assertEquals(0.5f, next.getAlpha(), 0);
		shutter(a);
		// The save runs off the main thread, so await polls until Next becomes clickable.
		await(next::isClickable);
		assertEquals(1f, next.getAlpha(), 0);
		MediaStoreUtil.ImageInfo info = app.photoImages.get(0);
		assertTrue(info.data, info.data.contains("/Pictures/" + a.getString(R.string.photo_dir_name) + "/"));
		Bitmap saved = MediaStoreUtil.getCorrectlyOrientedBitmap(a, info);
		// From 1920x1080, cutting 240 from each side leaves 1440x1080, and the quarter turn gives
		// 1080x1440, with the red left half now at the top.
		assertEquals(1080, saved.getWidth());
		assertEquals(1440, saved.getHeight());
		// 240 px cut from each side, then the back camera's picture turned a quarter clockwise
		assertColor(Color.RED, saved.getPixel(540, 300));
		assertColor(Color.BLUE, saved.getPixel(540, 1140));

		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 400, 400); // 1.6 MB
		shutter(a);
		// The second shot is refused with an error dialog, and neither the store nor photoImages
		// gains an entry.
		assertEquals("空き容量が不足しています", errorText(a));
		assertEquals(1, app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, null, null, null).getCount());
		assertEquals(1, app.photoImages.size());
	}

	@Test
	public void cameraThatCannotOpenKeepsShutterOff() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// No camera info is registered here, so the camera cannot open.
		CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
		SurfaceView sv = a.findViewById(R.id.surfaceView);
		holder(sv).emitSurfaceChanged(PixelFormat.RGBX_8888, sv.getWidth(), sv.getHeight());
		assertFalse(a.findViewById(R.id.CamShutterBtn).isEnabled());
		assertTrue(a.findViewById(R.id.CamBackBtn).isEnabled());
	}

	@Test
	public void cameraDeniedShowsGuidanceThenTop() {
		CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		// OK on the guidance dialog sends the user to the top screen.
		dialog(a).findViewById(R.id.CameraDlgOkBtn).performClick();
		assertEquals(TopActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void selectionPreviewsTappedPhotoForRetouch() throws Exception {
		SelectionActivity empty = Robolectric.buildActivity(SelectionActivity.class).setup().get();
		// With no photos, Next starts nothing.
		empty.findViewById(R.id.SelNextBtn).performClick();
		assertNull(shadowOf(empty).getNextStartedActivity());

		for (int color : new int[] { Color.RED, Color.BLUE }) {
			Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
			photo.eraseColor(color);
			// Each photo is saved to the store and added to the app's list, red first and then
			// blue.
			Uri uri = MediaStoreUtil.saveBitmap(app, photo, color + "_photo.jpg");
			app.photoImages.add(MediaStoreUtil.getImageInfo(app, uri));
		}
		SelectionActivity a = Robolectric.buildActivity(SelectionActivity.class).setup().get();
		// The RecyclerView is the first child of its container.
		RecyclerView list = (RecyclerView) ((ViewGroup) a.findViewById(R.id.SelRecycleViewContainer)).getChildAt(0);
		ImageView preview = a.findViewById(R.id.SelPreviewImg);
		// A bound cell shows an empty BitmapDrawable until its thumbnail is loaded.
		await(() -> list.getChildCount() == 2 && ((BitmapDrawable) cell(list, 0, R.id.PhotoListCellImage).getDrawable()).getBitmap() != null
				&& ((BitmapDrawable) cell(list, 1, R.id.PhotoListCellImage).getDrawable()).getBitmap() != null);
		assertColor(Color.RED, centre(cell(list, 0, R.id.PhotoListCellImage)));
		assertColor(Color.BLUE, centre(cell(list, 1, R.id.PhotoListCellImage)));
		assertEquals(View.INVISIBLE, cell(list, 0, R.id.PhotoListFrameImage).getVisibility());
		// The last photo, the blue one, starts out selected and in the preview.
		assertEquals(View.VISIBLE, cell(list, 1, R.id.PhotoListFrameImage).getVisibility());
		assertColor(Color.BLUE, centre(preview));

		// Tapping the first cell moves the frame and the preview to the red photo.
		list.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, cell(list, 0, R.id.PhotoListFrameImage).getVisibility());
		assertEquals(View.INVISIBLE, cell(list, 1, R.id.PhotoListFrameImage).getVisibility());
		assertColor(Color.RED, centre(preview));
		a.findViewById(R.id.SelNextBtn).performClick();
		Intent retouch = shadowOf(a).getNextStartedActivity();
		assertEquals(RetouchActivity.class.getName(), retouch.getComponent().getClassName());
		assertEquals(app.photoImages.get(0)._id, ((MediaStoreUtil.ImageInfo) retouch.getSerializableExtra("imageInfo"))._id);
	}

	@Test
	public void albumPhotoIsShownUprightAndTrimmed() throws Exception {
		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		top.findViewById(R.id.TopAlbumBtn).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(top).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());

		// a gallery photo kept sideways: 400x300, red on the left, orientation 90
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/side.jpg");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(400, 300));
		}
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, file.getPath());
		row.put(MediaStore.Images.Media.ORIENTATION, 90);
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		// Sends the picked URI back as the gallery would; the top screen then starts trimming with
		// the URI as a string.
		shadowOf(top).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		Intent trim = shadowOf(top).getNextStartedActivity();
		assertEquals(uri.toString(), trim.getStringExtra("imageUri"));

		TrimmingActivity a = Robolectric.buildActivity(TrimmingActivity.class, trim).setup().get();
		SurfaceView sv = a.findViewById(R.id.TrmSurfaceView);
		// Created and then changed, so the activity draws the photo into the posted bitmap.
		holder(sv).emitSurfaceCreated();
		holder(sv).emitSurfaceChanged(PixelFormat.RGBX_8888, sv.getWidth(), sv.getHeight());
		int x = sv.getWidth() / 2, y = sv.getHeight() / 2;
		// Orientation 90 turns the red left half to the top, so red shows above the centre and
		// blue below it.
		assertColor(Color.RED, holder(sv).posted.getPixel(x, y - 100));
		assertColor(Color.BLUE, holder(sv).posted.getPixel(x, y + 100));

		touch(sv, MotionEvent.ACTION_DOWN, x, y);
		// A second pointer goes down; index 1 is packed into the action bits.
		touch(sv, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 10, y, x + 10, y);
		touch(sv, MotionEvent.ACTION_MOVE, x - 10, y, x + 10, y);
		touch(sv, MotionEvent.ACTION_MOVE, x - 100, y, x + 100, y); // 10 times apart: scale stops at 2
		touch(sv, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100, y, x + 100, y);
		touch(sv, MotionEvent.ACTION_UP, x - 100, y);
		touch(sv, MotionEvent.ACTION_DOWN, x, y);
		touch(sv, MotionEvent.ACTION_MOVE, x + 1000, y + 1000); // stops where the photo's corner meets the frame's
		touch(sv, MotionEvent.ACTION_UP, x + 1000, y + 1000);
		a.findViewById(R.id.TrmNextBtn).performClick();
		Intent retouch = shadowOf(a).getNextStartedActivity();
		assertEquals(RetouchActivity.class.getName(), retouch.getComponent().getClassName());
		assertEquals(uri, retouch.getParcelableExtra("imageUri"));
		// The upright photo is 300x400; at scale 2 the frame shows half of it each way, 300/2=150
		// by 400/2=200, and the drag pins the origin at 0,0.
		assertEquals(new Rect(0, 0, 150, 200), retouch.getParcelableExtra("clipRect"));

		// On into Retouch in the same run, and save; the test does the GPU's part.
		RetouchActivity r = Robolectric.buildActivity(RetouchActivity.class, retouch).setup().get();
		// Reads private fields through reflection; the first texture is the trimmed bitmap retouch
		// works on.
		GPUEffect gpu = ReflectionHelpers.getField(r, "gpuEffect");
		// The trimmed bitmap is 150 wide, matching the clip rect above.
		Bitmap trimmed = ((Bitmap[]) ReflectionHelpers.getField(gpu, "textures"))[0];
		assertEquals(150, trimmed.getWidth());
		assertColor(Color.RED, trimmed.getPixel(75, 100));
		// Window focus is given as it would be on screen before saving.
		r.onWindowFocusChanged(true);
		r.findViewById(R.id.RtcSaveBtn).performClick();
		// Sets the render result by hand and runs the finish callback, after which the save-done
		// dialog appears.
		gpu.renderer.renderBitmap = trimmed;
		gpu.onFBOFinish.run();
		assertNotNull(dialog(r).findViewById(R.id.CommonDlgSaveDoneBtn));

		// Row 99 is not in the store, so getImageInfo finds nothing and trimming shows its load
		// error.
		Intent unreadable = new Intent(app, TrimmingActivity.class)
				.putExtra("imageUri", MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/99");
		assertNull(MediaStoreUtil.getImageInfo(app, Uri.parse(unreadable.getStringExtra("imageUri"))));
		assertEquals("画像の読み込みに失敗しました",
				errorText(Robolectric.buildActivity(TrimmingActivity.class, unreadable).setup().get()));
	}

	/** Shutter, then the camera's focus is reached and it takes the picture. */
	private static void shutter(CameraActivity a) {
		a.findViewById(R.id.CamShutterBtn).performClick();
		// The camera is a private field; its shadow confirms that autofocus was requested, then
		// reports success, which makes the activity take the picture.
		Camera camera = ReflectionHelpers.getField(a, "camera");
		ShadowJpegCamera shadow = Shadow.extract(camera);
		assertTrue(shadow.hasRequestedAutoFocus());
		shadow.invokeAutoFocusCallback(true, camera);
	}

	private static ShadowCanvasSurfaceView.Holder holder(SurfaceView view) {
		return (ShadowCanvasSurfaceView.Holder) view.getHolder();
	}

	/** A JPEG, red on its left half and blue on its right. */
	private static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		// Fills the left half, from 0 to width/2, with red over the blue ground.
		new Canvas(bitmap).drawRect(0, 0, width / 2, height, red);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 95 still shifts colours slightly, hence the tolerance in assertColor.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	private static ImageView cell(RecyclerView list, int position, int id) {
		return list.getChildAt(position).findViewById(id);
	}

	private static int centre(ImageView view) {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static void assertColor(int expected, int actual) {
		// Each channel may differ by less than 40 because of JPEG loss; the hex of the actual
		// colour is the failure message.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}

	private static View dialog(Activity activity) {
		// Running queued main-thread work first makes sure the dialog fragment's transaction has
		// been done.
		shadowOf(getMainLooper()).idle();
		return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getView();
	}

	private static String errorText(Activity activity) {
		return ((TextView) dialog(activity).findViewById(R.id.CommonDlgErrMsgText)).getText().toString();
	}

	/** Waits for work on other threads, running what they post to the main thread. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 250 rounds of 20 ms, about 5 s, idling the main looper so work that other threads
		// post to it can run.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
