package stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stands in for a camera's sensor. Robolectric's camera hands an empty picture to the JPEG
 * callback of takePicture; this one hands over {@link #jpeg}, a JPEG the test or run has made
 * (no raw picture is made). As a camera does, it calls back later, on the main thread.
 * Apply with {@code @Config(shadows = ShadowJpegCamera.class)}.
 */
@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {

	public static byte[] jpeg = new byte[0];

	@RealObject
	private Camera camera;

	@Implementation
	@Override
	protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpegCallback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (shutter != null) {
					shutter.onShutter();
				}
				if (jpegCallback != null) {
					jpegCallback.onPictureTaken(jpeg, camera);
				}
			}
		});
	}
}
