/*
 * Runs a full-screen camera preview and captures photos that are cropped to 4:3, rotated upright,
 * saved through MediaStoreUtil and appended to getApp().photoImages. The surface callbacks open
 * and release the camera: surfaceChanged calls initCamera, which opens a camera by facing and
 * tunes its preview and picture sizes in resizeCameraPreview. A shutter tap sets the busy flag and
 * either autofocuses first or shoots at once. onPictureTaken saves the image, restarts the preview
 * and clears the busy flag. Permission and dialog flags, including their restored copies, gate
 * whether the camera is opened at all.
 */
package jp.co.solnevan.rirekisyocamera.android.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.solnevan.rirekisyocamera.android.ImageButtonEx;
import jp.co.solnevan.rirekisyocamera.android.MediaStoreUtil;
import jp.co.solnevan.rirekisyocamera.android.R;
import jp.co.solnevan.rirekisyocamera.android.Util;
import jp.co.solnevan.rirekisyocamera.android.fragment.CommonDialogFragment;

public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.ShutterCallback, Camera.PictureCallback, Camera.AutoFocusCallback {

	private SurfaceView surfaceView;
	private Camera camera;
	/**
	 * Starts on the front camera and is flipped by CamFlipBtn. It picks the facing in initCamera
	 * and the rotation in resizeCameraPreview and trimBitmapBy3x4.
	 */
	private boolean bFrontCamera = true;
	/**
	 * True from a flip or shutter tap until initCamera or onPictureTaken calls setBusy(false).
	 * While it is set, onButtonClick ignores every tap.
	 */
	private boolean bBusy = false;
	/**
	 * Guards against a second takePicture. It is set before or just after the call and cleared
	 * only at the end of onPictureTaken.
	 */
	private boolean bPicTaking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceView.getHolder().addCallback(this);
		surfaceView.setBackgroundColor(Color.BLACK);

		// The tutorial overlay shows until the IsDoneCameraTutorial preference is set, which
		// happens on first launch with camera permission or after any permission result.
		if(!getApp().getPreferences("IsDoneCameraTutorial")){
			findViewById(R.id.CamTutorialView).setVisibility(View.VISIBLE);
		}

		final ImageView notifyImage = (ImageView) findViewById(R.id.CamNotifyImg);
		// anim0 waits 5000 ms and then moves the hint image 20 px down over 200 ms, and anim1
		// moves it back. Each animation's end starts the other, so the image bobs roughly every
		// 5.4 s for as long as it is shown.
		final Animation anim0 = new TranslateAnimation(0, 0, 0, 20);
		final Animation anim1 = new TranslateAnimation(0, 0, 20, 0);
		anim0.setStartOffset(5000);
		anim0.setDuration(200);
		anim1.setDuration(200);
		Animation.AnimationListener animationListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				notifyImage.startAnimation(animation == anim0 ? anim1 : anim0);
			}
		};
		anim0.setAnimationListener(animationListener);
		anim1.setAnimationListener(animationListener);
		notifyImage.startAnimation(anim0);

		updateNextButton();

		getApp().GA_View("/camera");


		// After recreation, the dialog flags saved in onSaveInstanceState come back into the svi
		// copies, which cameraDialogIsDisplaying reads.
		if(savedInstanceState != null){

			sviCameraPermIsDisplaying = savedInstanceState.getBoolean("cameraPermIsDisplaying");
			sviCameraDialogIsDisplaying = savedInstanceState.getBoolean("cameraDialogIsDisplaying");

		}

		// While a permission or settings dialog is up, the permission request and storage redirect
		// are skipped so the same dialog is not raised again.
		if(cameraDialogIsDisplaying()){
			return;
		}

		// Without storage permission the screen does not open a camera and the Top screen is
		// pushed instead.
		if(!hasStoragePermission()){

			pushActivity(TopActivity.class, 0);

			return;
		}

		checkPermission(cameraPermission, PERMISSIONS_REQUEST);

		// When permission was already granted before the first camera launch, no request result
		// will arrive to set these preferences, so they are set here.
		if(!getApp().getPreferences("IsNotFirstLaunchCamera")){
			if(hasCameraPermission()){
				getApp().setPreferences("IsNotFirstLaunchCamera", true);
				getApp().setPreferences("IsDoneCameraTutorial", true);
			}
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Util.debug_log("surfaceCreated:");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Util.debug_log("surfaceChanged:" + width + ":" + height);

		// Each size change reopens the camera through initCamera, which releases any open one
		// first, so the preview sizes follow the new surface dimensions.
		if(cameraDialogIsDisplaying()){
			return;
		}

		if(hasCameraPermission()){
			initCamera();
		}

	}


	@Override
	public void onSaveInstanceState(Bundle outState){

		super.onSaveInstanceState(outState);

		// The live flags are saved, but they are restored into the svi copies rather than back
		// into these fields.
		outState.putBoolean("cameraPermIsDisplaying", cameraPermIsDisplaying);
		outState.putBoolean("cameraDialogIsDisplaying", cameraDialogIsDisplaying);

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Releases the camera when the surface goes away; surfaceChanged reopens it.
		releaseCamera();
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		camera.autoFocus(null);
		// The autofocus callback can fire more than once per tap, and bPicTaking makes sure only
		// the first one takes a picture.
		if (!bPicTaking) {
			camera.takePicture(CameraActivity.this, null, CameraActivity.this);
		}
		bPicTaking = true;
	}

	@Override
	public void onShutter() {
		((ImageButton)findViewById(R.id.CamShutterBtn)).setImageResource(R.drawable.camera_btn_shutter_retake);
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {

		// With fewer than 2,000,000 bytes free, nothing is saved, but the preview restart and busy
		// reset below still run.
		if(MediaStoreUtil.getExternalStorageAvailableBytes() < 2000000L){

			showErrorDialog("空き容量が不足しています");

		}
		else{

			// The JPEG is cropped to 4:3 and rotated upright; the front-camera flag sets the
			// rotation direction.
			Bitmap resized = trimBitmapBy3x4(data, bFrontCamera);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			Calendar calender = Calendar.getInstance();
			String ymd = sdf.format(calender.getTime());
			// Names follow yyyyMMdd_HHmmss_photo.jpg, so two shots within the same second get the
			// same name.
			String filename = ymd + "_photo.jpg";

			try{

				// A save that throws here shows the same failure dialog as a failed lookup in the
				// background task.
				final Uri uri = MediaStoreUtil.saveBitmap(this, resized, filename);

				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {

						try{

							Thread.sleep(200);

							// The new entry is added to photoImages off the UI thread. The Next
							// button is refreshed and a failed lookup reported only in
							// onPostExecute, back on the UI thread.
							final MediaStoreUtil.ImageInfo imageInfo = MediaStoreUtil.getImageInfo(getApplicationContext(), uri);
							if (imageInfo == null) {
								return false;
							}

							getApp().photoImages.add(imageInfo);

							Thread.sleep(200);

						}
						catch(Exception e){

							Util.debug_log(e.toString());
							return false;

						}

						return true;
					}

					@Override
					protected void onPostExecute(Boolean added) {
						updateNextButton();
						if (!added) {
							showErrorDialog("画像保存に失敗しました");
						}
					}

				}.execute();

			}
			catch(Exception e){

				showErrorDialog("画像保存に失敗しました");

			}

		}

		// These steps run on every path because the camera stops its preview to take a picture.
		// They reset zoom, resume the preview and re-enable the buttons before the background task
		// finishes.
		Camera.Parameters params = camera.getParameters();
		if(params.isZoomSupported()){
			params.setZoom(0);
			camera.setParameters(params);
		}

		//カメラのプレビュー再開
		camera.startPreview();
		setBusy(false);
		bPicTaking = false;

	}

	public void onButtonClick(View v) {
		// Taps during a flip or capture are dropped so that camera calls do not overlap.
		if (bBusy) {
			return;
		}

		switch(v.getId()){
			case R.id.CamBackBtn:
				popActivity();
				break;
			case R.id.CamFlipBtn:
				setBusy(true);
				bFrontCamera = !bFrontCamera;
				// initCamera releases the current camera, opens the other facing and clears the
				// busy flag itself.
				initCamera();
				break;
			case R.id.CamShutterBtn:
				setBusy(true);
				// Only cameras not in continuous-picture focus mode run an autofocus pass first;
				// onAutoFocus then takes the picture.
				if (!Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(camera.getParameters().getFocusMode())) {
					camera.autoFocus(CameraActivity.this);
				}
				else{
					Util.debug_log("FOCUS_MODE_CONTINUOUS_PICTURE");
					// Continuous focus needs no autofocus pass: the picture is taken at once.
					bPicTaking = true;
					camera.takePicture(CameraActivity.this, null, CameraActivity.this);
				}

				// The event mode is 0 for the front camera and 1 for the back camera.
				getApp().GA_Event("撮影", "/tap_camera?mode=" + (bFrontCamera ? 0 : 1), "", 1);

				break;
			case R.id.CamNextBtn:
				if(getApp().checkActivityStartAvailable()){
					// The surface is disabled before moving on, and only when
					// getApp().checkActivityStartAvailable() returns true.
					surfaceView.setEnabled(false);
					pushActivity(SelectionActivity.class, 0);
				}
				break;
			case R.id.CamTutorialView:
				Util.fadeOut(v, View.INVISIBLE);
				break;
			case R.id.CamGuideBtn:
				Intent intent = new Intent(this, CameraGuideActivity.class);
				intent.putExtra("fromCamera", true);
				pushActivity(intent, 0);
				break;
		}
	}


	/**
	 * The Next button's availability comes from clickability and alpha, not from setEnabled.
	 * setBusy toggles enabled only, so it never overrides the rule that at least one photo must
	 * exist.
	 */
	void updateNextButton() {
		boolean bEnabled = getApp().photoImages.size() > 0;
		ImageButtonEx btn = ((ImageButtonEx)findViewById(R.id.CamNextBtn));
		btn.setAlpha(bEnabled ? 1.0f : 0.5f);
		btn.setClickable(bEnabled);
	}

	/**
	 * Disables or enables the flip, shutter, back and Next buttons together. Their enabled state
	 * then mirrors bBusy.
	 */
	void setBusy(boolean bBusy) {
		this.bBusy = bBusy;
		int ids[] = new int[] { R.id.CamFlipBtn, R.id.CamShutterBtn, R.id.CamBackBtn, R.id.CamNextBtn };
		for (int id : ids) {
			findViewById(id).setEnabled(!bBusy);
		}
	}

	boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Any exception is only logged. Even so, the busy flag is always cleared, and the shutter is
	 * enabled only if a camera object was obtained.
	 */
	void initCamera() {
		try {
			if (camera != null) {
				releaseCamera();
			}
			camera = getCamera(bFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
			camera.setPreviewDisplay(surfaceView.getHolder());
			resizeCameraPreview(surfaceView.getWidth(), surfaceView.getHeight());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		setBusy(false);
		// Without an open camera the shutter stays off.
		findViewById(R.id.CamShutterBtn).setEnabled(camera != null);
	}


	/**
	 * カメラのプレビュー再開
	 */
	void resizeCameraPreview(int width, int height) {
		Util.debug_log("resizeCameraPreview:" + width + ":" + height);

		// The preview callback is removed and the preview stopped before the parameters change.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		Camera.Parameters params = camera.getParameters();
		// Display orientation is 90 in portrait and 0 in landscape. On the Nexus 6 model, a
		// further 180 is added for the front camera.
		int displayRotate = isPortrait() ? 90 : 0;
		if(android.os.Build.MODEL.equals("Nexus 6")){
			displayRotate += bFrontCamera ? 180 : 0;
		}

		camera.setDisplayOrientation(displayRotate);

		// Sorts sizes by pixel area in descending order, so index 0 is the largest.
		final Comparator<Camera.Size> sizeComparator = new Comparator<Camera.Size>() {
		    public int compare(final Camera.Size first, final Camera.Size second) {
	        	return second.width*second.height - first.width*first.height;
		    }
		};

		List<Camera.Size> prevSizes = params.getSupportedPreviewSizes();
		Collections.sort(prevSizes, sizeComparator);

		for(Camera.Size size : prevSizes) {
			Util.debug_log(size.width + " " + size.height + " (" + (float)size.width / size.height +")");
		}

		{
	    	// Set preview size
	    	Camera.Size bestPreviewSize = prevSizes.get(0);
	    	float previewRatio = (float)height/(float)width;
	    	long displaySize = (long)width * height;
	    	for(Camera.Size size : prevSizes) {
		    	float pictureRatio = (float)size.width / size.height;
		    	float diffRatio = Math.abs(previewRatio - pictureRatio);
		    	if(diffRatio < 0.01) {
		    		long diffSize = Math.abs(size.width * size.height - displaySize);
		    		long bestDiffSize = Math.abs(bestPreviewSize.width * bestPreviewSize.height - displaySize);
			    	if(diffSize < bestDiffSize) {
		    			bestPreviewSize = size;
			    	}
		    	}
	    	}
	    	Util.debug_log("|  prevSize -> " + bestPreviewSize.width + " " + bestPreviewSize.height);

	    	params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
	    }

		List<Camera.Size> pictSizes = params.getSupportedPictureSizes();
		Collections.sort(pictSizes, sizeComparator);

		for(Camera.Size size : pictSizes) {
			Util.debug_log(size.width + " " + size.height + " (" + (float)size.width / size.height +")");
		}

		{
	    	// Set picture size
	    	Camera.Size bestPictSize = null;
	    	// The first supported size within 0.01 of the surface ratio is taken. A later match
	    	// replaces it only if its pixel count is closer to the target below.
	    	float previewRatio = (float)height/(float)width;
	    	//max_dpiで12平方cmに相当するピクセル数
	    	int max_dpi = getResources().getInteger(R.integer.max_dpi);
	    	float dotsPerCm = max_dpi / 2.54f;
	    	// The target is the pixel count of 12 square cm at max_dpi. For example, at 300 dpi it
	    	// is 118.1 dots/cm, squared and truncated to 13950, times 12, giving 167400 pixels.
	    	long displaySize = (long)(dotsPerCm * dotsPerCm) * 12;
	    	for(Camera.Size size : pictSizes) {
		    	float pictureRatio = (float)size.width / size.height;
		    	float diffRatio = Math.abs(previewRatio - pictureRatio);
		    	if(diffRatio < 0.01) {
	    			if(bestPictSize == null) {
	    				bestPictSize = size;
	    			}
	    			else {
			    		long diffSize = Math.abs(size.width * size.height - displaySize);
			    		long bestDiffSize = Math.abs(bestPictSize.width * bestPictSize.height - displaySize);
		    			if(diffSize < bestDiffSize) {
			    			bestPictSize = size;
		    			}
	    			}
		    	}
	    	}

	    	// When no picture size matches the ratio, the largest supported size is used.
	    	if(bestPictSize == null) {
	    		bestPictSize = pictSizes.get(0);
	    	}
	    	Util.debug_log("|  pictSize -> " + bestPictSize.width + " " + bestPictSize.height);

	    	params.setPictureSize(bestPictSize.width, bestPictSize.height);
		}

		// Continuous-picture focus is chosen whenever the device supports it; onButtonClick relies
		// on this mode to skip autofocus.
		if(params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			Util.debug_log("FOCUS_MODE_CONTINUOUS_PICTURE");
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

		if(params.isZoomSupported()){
			params.setZoom(0);
		}

		camera.setParameters(params);

		// The surface stays black until frames arrive. Each frame then clears the background so
		// the preview shows through.
		camera.setPreviewCallback(new Camera.PreviewCallback() {

			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				surfaceView.setBackground(null);
			}
		});

		camera.startPreview();
	}

	/**
	 * カメラのリリース
	 */
	void releaseCamera() {
		// The preview callback is cleared before release, and the field is nulled so initCamera
		// and later calls see that no camera is open.
		if(camera != null){
			camera.setPreviewCallback(null);
			camera.stopPreview();
	    	camera.release();
	    	camera = null;
		}
	}

	/**
	 * カメラの取得（見つからない場合は先頭を選択）
	 */
	Camera getCamera(int facing) {
		// Returns null when the device reports no cameras.
		int num = Camera.getNumberOfCameras();
		if (num == 0) {
			return null;
		}

		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < num; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				Camera open = null;
				try
				{
					open = Camera.open(i);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// The first camera with the requested facing is returned; if opening it throws,
				// null is returned and no other camera is tried.
				return open;
			}
		}
		// If no camera has the requested facing, camera 0 is opened instead.
		return Camera.open(0);
	}

	/**
	 * バイトデータを読み込んでビットマップに変換
	 *
	 * @param jpegData  撮影したバイトデータ
	 * @return          変換したビットマップ
	 */
	public static Bitmap trimBitmapBy3x4(byte[] jpegData, boolean frontCamera)
	{
		Bitmap bitmap = null;
		try {
			// 画像のリサイズ
			ByteArrayInputStream bais = new ByteArrayInputStream(jpegData);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			// The first pass reads only the dimensions; the decoder below reads the pixels.
			BitmapFactory.decodeStream(bais, null, opt);
			int w = opt.outWidth;
			int h = opt.outHeight;
			int resizeCutW = 0;
			// Images not already 4:3 are trimmed to a centred 4:3 band that keeps the full height.
			// For 1920x1080, w becomes 1440 and the cut is 240, so region 240 to 1680 is kept.
			if(Math.abs(Math.max((float)w / h, (float)h / w) - 1.333f) > 0.01f) {
				Util.debug_log("resize " + Math.max((float)w / h, (float)h / w));
				h = opt.outHeight;
				w = opt.outHeight * 4 / 3;
				resizeCutW = (opt.outWidth - w) / 2;
			}
			// リサイズ
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(new ByteArrayInputStream(jpegData), true);
			opt.inJustDecodeBounds = false;
			Bitmap resize = decoder.decodeRegion(new Rect(resizeCutW, 0, resizeCutW + w, h), opt);
			// 横向き→縦向き
			Matrix m = new Matrix();
			// Rotates -90 for the front camera and +90 for the back camera. On the Nexus 6, the
			// front camera gets +90 instead.
			int rotate = frontCamera ? -90 : 90;
			if(android.os.Build.MODEL.equals("Nexus 6")){
				rotate += frontCamera ? 180 : 0;
			}
			m.postRotate(rotate);
			bitmap = Bitmap.createBitmap(resize, 0, 0, w, h, m, true);
			resize.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null when decoding or cropping throws.
		return bitmap;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (requestCode == PERMISSIONS_REQUEST) {
			// An empty result array comes from an interrupted request; it leaves the preferences
			// and flags unchanged.
			if(grantResults.length == 0){
				return;
			}

			getApp().setPreferences("IsNotFirstLaunchCamera", true);
			getApp().setPreferences("IsDoneCameraTutorial", true);

			cameraPermIsDisplaying = false;
			sviCameraPermIsDisplaying = false;

			// A denial opens the settings guidance and marks a dialog as showing, which stops
			// onCreate and surfaceChanged from opening the camera.
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				settingChangeGuidance(permissions[0]);
				cameraDialogIsDisplaying = true;
			} else {
				// Even after camera permission is granted, a missing storage permission sends the
				// user back to the Top screen.
				if(!hasStoragePermission()){
					pushActivity(TopActivity.class, 0);
					return;
				}
				initCamera();
			}

		}

	}

	public boolean cameraDialogIsDisplaying(){

		// Reads only the restored svi copies, so it reflects the state saved before recreation.
		return sviCameraPermIsDisplaying || sviCameraDialogIsDisplaying;

	}

	@Override
	public void onDialogButtonClick(CommonDialogFragment dlg, View view) {

		// Only the OK button clears the dialog flags and returns to the Top screen. Any other
		// button just closes the dialog.
		if(view.getId() == R.id.CameraDlgOkBtn){

			cameraDialogIsDisplaying = false;
			sviCameraDialogIsDisplaying = false;

			pushActivity(TopActivity.class, 0);

			dlg.dismiss();

		}
		else{

			dlg.dismiss();

		}

	}

}
