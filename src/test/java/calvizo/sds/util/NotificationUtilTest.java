/*
 * Tests that a notice from the stub server appears as a dialog when a screen starts, and that it
 * is shown only once. Each test writes the server URL into the app's metadata, starts the version
 * screen, waits for AsyncTask's pool to go quiet, and then runs the main looper so the result
 * reaches the UI.
 */
package calvizo.sds.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.solnevan.rirekisyocamera.android.R;
import jp.co.solnevan.rirekisyocamera.android.activity.VersionActivity;
import stubs.SdsServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private void pointAt(int port) {
		// The notification check reads R2_SDS_SERVER_URL from the metadata of the app's own
		// package.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData
				.putString("R2_SDS_SERVER_URL", "http://127.0.0.1:" + port + "/sds-api/");
	}

	/** Starts a screen and waits until the background check is done. */
	private VersionActivity startScreen() throws InterruptedException {
		VersionActivity activity = Robolectric.buildActivity(VersionActivity.class).setup().get();
		// The check runs on AsyncTask's shared pool, so waiting until it has no active or queued
		// work, about 10 s at most, covers it.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 1000 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
			Thread.sleep(10);
		}
		// Runs the work the background task posted to the main thread, which is where the dialog
		// is shown.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void noticeShowsOnceWhenScreensStart() throws Exception {
		SdsServer server = new SdsServer(0, "stubs/host/resources/sds-server.conf");
		pointAt(server.getPort());
		startScreen();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("お知らせ", shadowOf(dialog).getTitle());
		assertEquals("新しい機能を追加しました。", shadowOf(dialog).getMessage());
		dialog.dismiss();

		// A day later the server is asked again, and the same notice is not shown again.
		SharedPreferences prefs = context.getSharedPreferences("sds-notification", Context.MODE_PRIVATE);
		// Moving checked_at back by one day makes the next screen start treat the check as due
		// again.
		long dayAgo = prefs.getLong("checked_at", 0) - 24 * 60 * 60 * 1000;
		prefs.edit().putLong("checked_at", dayAgo).commit();
		startScreen();
		// A new timestamp proves the server was asked a second time.
		assertNotEquals(dayAgo, prefs.getLong("checked_at", 0));
		// The latest dialog is still the dismissed one and is not showing, so no new dialog was
		// opened for the same notice.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(dialog.isShowing());
		server.stop();
	}

	@Test
	public void serverDownShowsNothing() throws Exception {
		// Binding and then closing leaves a port with nothing listening.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		pointAt(closed.getLocalPort());
		VersionActivity activity = startScreen();
		// The failed check shows nothing and leaves the screen's own text in place.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("バージョン：1.0.0", ((TextView) activity.findViewById(R.id.VerTextView)).getText().toString());
	}
}
