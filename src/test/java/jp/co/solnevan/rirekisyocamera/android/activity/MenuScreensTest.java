/*
 * Drives the menu screens through Robolectric, tapping buttons and reading the intents they start
 * to check where each one leads. Small helpers start an activity, advance the main looper's clock,
 * tap a view and take the next started intent, and find views inside the dialog fragment tagged
 * "dialog". Launch flags and dialog answers are checked through the App's preferences. setUp
 * clears two statics, the AdManager call log and the storage dialog flag, because they outlive
 * each test.
 */
package jp.co.solnevan.rirekisyocamera.android.activity;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import jp.appAdForce.android.AdManager;
import jp.co.solnevan.rirekisyocamera.android.App;
import jp.co.solnevan.rirekisyocamera.android.R;
import stubs.ShadowCanvasSurfaceView;

/** Top menu, camera guide, print guide, settings and version, settings web page. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	private App app;

	@Before
	public void setUp() {
		app = (App) RuntimeEnvironment.getApplication();
		// The AdManager test double keeps its call log in a static list, so it is cleared to keep
		// tests apart.
		AdManager.CALLS.clear();
		// A static flag that a denied permission sets; a leftover true from an earlier test would
		// change what the top screen does.
		BaseActivity.storageDialogIsDisplaying = false;
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs whatever falls due; idle(0) runs only
		// what is already queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps the view and returns the activity it started, or null. */
	private static Intent tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle(0);
		return shadowOf(a).getNextStartedActivity();
	}

	/** The view with this id in the dialog now shown, or null. */
	private static View dialogView(Activity a, int id) {
		idle(0);
		DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag("dialog");
		// The fragment is no longer added once dismissed, so null means no dialog is open.
		return f == null || !f.isAdded() ? null : f.getView().findViewById(id);
	}

	private static void assertOpens(Class<?> cls, Intent i) {
		assertEquals(cls.getName(), i.getComponent().getClassName());
	}

	private void assertView(String url, Intent i) {
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(url, i.getDataString());
	}

	@Test
	public void topMenuOpensEachScreen() {
		// Granting storage up front keeps the top screen from asking, so it marks the first launch
		// at once.
		shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
		TopActivity top = start(TopActivity.class, null);
		assertTrue(AdManager.CALLS.contains("sendConversion default"));
		assertTrue(app.getPreferences("IsNotFirstLaunch") && app.getPreferences("IsNotFirstLaunchR"));
		assertNull(dialogView(top, R.id.StorageDlgOkBtn));

		View tutorial = top.findViewById(R.id.TopTutorialView);
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		tutorial.performClick();
		// Half a second is enough for the tutorial to finish hiding.
		idle(500);
		assertEquals(View.INVISIBLE, tutorial.getVisibility());

		Intent share = tap(top, R.id.TopShareBtn);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(top.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
		// A second tap right after one is dropped, as settingsOpenPagesAndVersion shows, so a
		// second passes before the next tap.
		idle(1000);
		Intent pick = tap(top, R.id.TopAlbumBtn);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		assertOpens(PrintGuideActivity.class, tap(top, R.id.TopPrtGuideBtn));
		assertOpens(SettingActivity.class, tap(top, R.id.TopSettingBtn));
		assertOpens(CameraGuideActivity.class, tap(top, R.id.TopCamGuideBtn));
		// The first camera tap opens the guide; starting the guide records it as seen, so the next
		// tap goes straight to the camera.
		Intent guide = tap(top, R.id.TopCameraBtn);
		assertOpens(CameraGuideActivity.class, guide);
		start(CameraGuideActivity.class, guide);
		assertOpens(CameraActivity.class, tap(top, R.id.TopCameraBtn));
	}

	@Test
	public void topStoragePermissionAnswers() {
		TopActivity top = start(TopActivity.class, null);
		// Without a grant, the top screen asks for storage on its first start and leaves
		// IsNotFirstLaunch unset.
		assertEquals(READ_EXTERNAL_STORAGE, shadowOf(top).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(app.getPreferences("IsNotFirstLaunch"));
		String[] perm = {READ_EXTERNAL_STORAGE};
		// The answer is fed in by hand with the base class's request code, as the system would
		// send it.
		top.onRequestPermissionsResult(BaseActivity.PERMISSIONS_REQUEST, perm, new int[]{PERMISSION_GRANTED});
		assertTrue(app.getPreferences("IsNotFirstLaunch") && app.getPreferences("IsNotFirstLaunchR"));
		assertNull(dialogView(top, R.id.StorageDlgOkBtn));

		top.onRequestPermissionsResult(BaseActivity.PERMISSIONS_REQUEST, perm, new int[]{PERMISSION_DENIED});
		// A denial opens the storage dialog and sets the static flag that its OK button clears
		// again.
		assertTrue(BaseActivity.storageDialogIsDisplaying);
		dialogView(top, R.id.StorageDlgOkBtn).performClick();
		assertFalse(BaseActivity.storageDialogIsDisplaying);
		assertNull(dialogView(top, R.id.StorageDlgOkBtn));
	}

	@Test
	public void topReviewDialogOnceAfterSave() {
		shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
		// IsDoneSave makes the top screen offer the review dialog instead of the tutorial.
		app.setPreferences("IsDoneSave", true);
		ActivityController<TopActivity> c = Robolectric.buildActivity(TopActivity.class).setup();
		TopActivity top = c.get();
		assertNotEquals(View.VISIBLE, top.findViewById(R.id.TopTutorialView).getVisibility());
		dialogView(top, R.id.DlgReviewBtn0).performClick();
		assertView("market://details?id=" + top.getPackageName(), shadowOf(top).getNextStartedActivity());
		assertTrue(app.getPreferences("IsDoneReview"));
		// Once IsDoneReview is set, pausing and resuming does not bring the dialog back.
		c.pause().resume();
		assertNull(dialogView(top, R.id.DlgReviewBtn0));

		app.setPreferences("IsDoneReview", false);
		top = start(TopActivity.class, null);
		dialogView(top, R.id.DlgReviewBtn1).performClick(); // later: asked again at the next start
		assertFalse(app.getPreferences("IsDoneReview"));
		assertNull(dialogView(top, R.id.DlgReviewBtn1));
		top = start(TopActivity.class, null);
		// This button marks the review done without opening the store.
		dialogView(top, R.id.DlgReviewBtn2).performClick();
		assertTrue(app.getPreferences("IsDoneReview"));
		assertNull(shadowOf(top).getNextStartedActivity());
		assertNull(dialogView(top, R.id.DlgReviewBtn2));
	}

	@Test
	@Config(shadows = ShadowCanvasSurfaceView.class)
	public void cameraGuidePages() {
		CameraGuideActivity guide = start(CameraGuideActivity.class, null);
		ViewPager pager = guide.findViewById(R.id.CagViewPager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		// The dots lie over the pager, and the current page's dot moves with the page.
		SurfaceView dots = guide.findViewById(R.id.CagSurfaceView);
		Rect pagerRect = new Rect(), dotsRect = new Rect();
		pager.getGlobalVisibleRect(pagerRect);
		dots.getGlobalVisibleRect(dotsRect);
		assertTrue(dotsRect.toString(), !dotsRect.isEmpty() && pagerRect.contains(dotsRect));
		ShadowCanvasSurfaceView.Holder holder = (ShadowCanvasSurfaceView.Holder) dots.getHolder();
		holder.emitSurfaceCreated();
		// r is a dot's radius and step the gap between dot centres, for four dots across the
		// width; a 100x20 view gives r=10 and step=(100-20)/3=26, so dot 0 is centred at (10,10)
		// and dot 1 at (36,10).
		int r = dots.getHeight() / 2, step = (dots.getWidth() - dots.getHeight()) / 3;
		// The current page's dot is drawn more opaque than the rest.
		assertTrue(Color.alpha(holder.posted.getPixel(r, r)) > Color.alpha(holder.posted.getPixel(r + step, r)));
		pager.setCurrentItem(1, true);
		idle(1000);
		// Two calls finish the smooth scroll, so the page change and the redraw take place.
		pager.computeScroll();
		pager.computeScroll();
		idle(100);
		assertTrue(Color.alpha(holder.posted.getPixel(r, r)) < Color.alpha(holder.posted.getPixel(r + step, r)));
		assertTrue(app.getPreferences("IsDisplayedCameraGuide"));
		assertOpens(CameraActivity.class, tap(guide, R.id.CagCamerabtn));
		tap(guide, R.id.CagCloseBtn);
		assertTrue(guide.isFinishing());

		// Opened from the camera, the guide starts on page 2 with its camera button hidden.
		guide = start(CameraGuideActivity.class, new Intent().putExtra("fromCamera", true));
		assertEquals(2, ((ViewPager) guide.findViewById(R.id.CagViewPager)).getCurrentItem());
		assertEquals(View.INVISIBLE, guide.findViewById(R.id.CagCamerabtn).getVisibility());
	}

	@Test
	public void printGuideDetailsAndApps() {
		PrintGuideActivity print = start(PrintGuideActivity.class, null);
		int[] buttons = {R.id.PrgHomeBtn, R.id.PrgCvsBtn, R.id.PrgSelfBtn};
		int[] subViews = {R.id.PgdSubView0, R.id.PgdSubView1, R.id.PgdSubView2};
		String[] apps = {"com.fujifilm.fb.netprint.kantan", "jp.co.sharp.printsystem", "jp.co.fujifilm.ocneo_wifi", "com.photo"};
		int[] appButtons = {R.id.PgdAppBtn0, R.id.PgdAppBtn1, R.id.PgdAppBtn2, R.id.PgdAppBtn3};
		// The LTV call expected from each store button, built from the same resource the screen
		// reads.
		String ltv = "sendLtvConversion " + print.getResources().getInteger(R.integer.FOX_LTV_CVPID_PRINTPHOTO);
		for (int b = 0; b < 3; b++) {
			Intent i = tap(print, buttons[b]);
			assertOpens(PrintGuideDetailActivity.class, i);
			PrintGuideDetailActivity detail = start(PrintGuideDetailActivity.class, i);
			for (int s = 0; s < 3; s++) {
				// Only the sub view that belongs to the chosen button is visible.
				assertEquals(s == b, detail.findViewById(subViews[s]).getVisibility() == View.VISIBLE);
			}
			// the app buttons: two convenience store apps, two self print apps
			for (int a = 0; a < 4; a++) {
				// Apps 0 and 1 belong to button 1 and apps 2 and 3 to button 2; with b=1 only a=0
				// and a=1 are tapped, and button 0 has none.
				if (b == (a < 2 ? 1 : 2)) {
					AdManager.CALLS.clear();
					assertView("market://details?id=" + apps[a], tap(detail, appButtons[a]));
					assertEquals(ltv, AdManager.CALLS.get(0));
				}
			}
		}
	}

	@Test
	public void settingsOpenPagesAndVersion() {
		SettingActivity setting = start(SettingActivity.class, null);
		assertView(setting.getString(R.string.url_terms), tap(setting, R.id.SetItemBtn0));
		// A tap right after the one before is dropped, so no activity starts.
		assertNull(tap(setting, R.id.SetItemBtn1));
		idle(1000);
		assertView(setting.getString(R.string.url_privacypolicy), tap(setting, R.id.SetItemBtn1));
		// Waits out the same gap before the next tap.
		idle(1000);
		assertView(setting.getString(R.string.url_contact), tap(setting, R.id.SetItemBtn2));
		Intent v = tap(setting, R.id.SetItemBtn3);
		assertOpens(VersionActivity.class, v);
		VersionActivity version = start(VersionActivity.class, v);
		assertEquals("バージョン：1.0.0", ((TextView) version.findViewById(R.id.VerTextView)).getText().toString());
	}

	@Test
	public void settingWebPage() {
		// The WebView shadow only records the URL, so nothing has to serve it.
		String url = "http://127.0.0.1:8480/terms.html";
		SettingWebviewActivity web = start(SettingWebviewActivity.class, new Intent()
				.putExtra("titleImgResId", R.drawable.eye_mask).putExtra("url", url));
		ImageView title = web.findViewById(R.id.SdtTitleImg);
		assertEquals(R.drawable.eye_mask, shadowOf(title.getDrawable()).getCreatedFromResId());
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.SdtWebView)).getLastLoadedUrl());
		tap(web, R.id.SdtBackBtn);
		assertTrue(web.isFinishing());
	}
}
