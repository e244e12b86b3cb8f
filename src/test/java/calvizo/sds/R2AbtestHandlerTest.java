/*
 * Tests the static A/B test handler against a stub SdsServer whose URL is written into the app's
 * manifest metadata. The test class is the handler's listener: each callback is appended to calls,
 * and init() waits for the next entry to appear. Because the handler keeps its state in statics
 * across tests, each test sets the check interval to 0 before its first init so that a check is
 * always made.
 */
package calvizo.sds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calvizo.core.util.IdUtil;
import stubs.SdsServer;

@RunWith(RobolectricTestRunner.class)
public class R2AbtestHandlerTest implements R2AbtestHandler.AbtestListener {
	/**
	 * Used both to find the package entry whose metadata gets the server URL and as the app id the
	 * stub expects to receive.
	 */
	private static final String APP = "jp.co.solnevan.rirekisyocamera.android";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Object> calls = new ArrayList<>();
	private SdsServer server;

	@Override public void onInitialized() { calls.add("initialized"); }
	@Override public void onError(Exception e) { calls.add(e); }

	private void startServer(String config) throws Exception {
		server = new SdsServer(0, config);
		// The handler reads R2_SDS_SERVER_URL from this metadata, so writing it through the
		// package manager shadow points the handler at the stub.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(APP).applicationInfo.metaData
				.putString("R2_SDS_SERVER_URL", "http://127.0.0.1:" + server.getPort() + "/sds-api/");
	}

	/** Runs init and waits for the listener; returns what it got. */
	private Object init() throws InterruptedException {
		int before = calls.size();
		// init returns true when it starts a check; it returns false when the last check is still
		// within the interval, as the end of the first test shows.
		assertTrue(R2AbtestHandler.init(context, this));
		// Up to 1000 rounds of 10 ms, idling the main looper so a callback posted from a worker
		// thread can run.
		for (int i = 0; i < 1000 && calls.size() == before; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return calls.get(before);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void initKeepsAssignedTestcases() throws Exception {
		startServer("stubs/host/resources/sds-server.conf");
		// the handler's cache is static: force the first check whatever ran before
		R2AbtestHandler.setCheckInterval(0);
		assertEquals("initialized", init());
		String deviceId = IdUtil.getUUID(context);
		Map<String, String> sent = server.lastRequest("abtest");
		assertEquals(APP, sent.get("appIdText"));
		assertEquals("ad3849b0bb71aa624ea0c00bdcd6fc45265a2c9ad32c710f587894961a8a696b", sent.get("appKey"));
		assertEquals(deviceId, sent.get("deviceId"));
		assertEquals("1.0.0", sent.get("versionName"));
		// Asks the stub which case it gave this device for this test, so the check does not depend
		// on how the stub assigns cases.
		String testcase = server.assignedCase(APP, "top_layout", deviceId);
		assertNotNull(testcase);
		assertEquals(testcase, R2AbtestHandler.getTestcase("top_layout"));

		assertEquals("initialized", init());
		// The second check sends the kept case back as the first entry of abtests.
		assertEquals(testcase, server.lastRequest("abtest").get("abtests[0].testcaseName"));

		// With a one-day interval the check just made is recent, so init declines and no callback
		// needs waiting for.
		R2AbtestHandler.setCheckInterval(24 * 60 * 60 * 1000);
		assertFalse(R2AbtestHandler.init(context, this));
	}

	@Test
	public void errorAnswerChangesNothingAndServerDownGivesOnError() throws Exception {
		File config = File.createTempFile("sds", ".conf");
		config.deleteOnExit();
		// A one-off config for this app only; with it the check still ends in onInitialized yet
		// nothing is stored.
		Files.write(config.toPath(), ("app|" + APP + "|0123\ntest|" + APP + "|top_layout|2|C\n").getBytes("UTF-8"));
		startServer(config.getPath());
		R2AbtestHandler.setCheckInterval(0);
		String before = R2AbtestHandler.getTestcase("top_layout");
		assertEquals("initialized", init());
		assertEquals(before, R2AbtestHandler.getTestcase("top_layout"));
		// No abtests entry reached the handler's preferences file.
		assertNull(context.getSharedPreferences("sds-abtest", Context.MODE_PRIVATE).getString("abtests", null));

		server.stop();
		// With the stub stopped, the listener gets the exception through onError.
		assertTrue(init() instanceof Exception);
	}
}
