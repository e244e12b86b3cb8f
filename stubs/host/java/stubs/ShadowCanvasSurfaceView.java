package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for a SurfaceView's window surface, which Robolectric does not make: its holder
 * (Robolectric's fake one has neither frame nor canvas) gets a frame the size of the view and a
 * canvas drawing into a bitmap, kept as the last frame posted. As the window would, the test or
 * run tells the callbacks when the surface is created or changed.
 * Apply with {@code @Config(shadows = ShadowCanvasSurfaceView.class)}; a run that also opens a
 * GLSurfaceView adds {@link GL}.
 */
@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {

	@RealObject
	private SurfaceView view;

	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public class Holder extends FakeSurfaceHolder {

		private Bitmap drawing;

		/** The last frame posted with unlockCanvasAndPost. */
		public Bitmap posted;

		public void emitSurfaceCreated() {
			for (SurfaceHolder.Callback callback : getCallbacks()) {
				callback.surfaceCreated(this);
			}
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, view.getWidth(), view.getHeight());
		}

		@Override
		public Canvas lockCanvas() {
			drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posted = drawing;
		}
	}

	/**
	 * GLSurfaceView's shadow in runs that shadow SurfaceView with this class, since Robolectric's own
	 * one can't take this class's calls. As in Robolectric's, onPause and onResume do nothing: no
	 * surface reaches the GL thread here, so it only waits.
	 */
	@Implements(GLSurfaceView.class)
	public static class GL extends ShadowCanvasSurfaceView {

		@Implementation
		protected void onPause() {
		}

		@Implementation
		protected void onResume() {
		}
	}
}
