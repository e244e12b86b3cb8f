/*
 * Tests a loader that makes HTTP calls by running it under a real LoaderManager against a loopback
 * HttpServer, which is started fresh for each test. The server handler logs each request as one
 * decoded summary line and answers with the status and body held in two volatile fields, which a
 * test sets before it loads. The test class is itself the lifecycle and ViewModel owner, so moving
 * its LifecycleRegistry to STARTED in setUp lets initLoader start work at once. load() then pumps
 * the main looper until onLoadFinished appends a result, and tests compare both the results and
 * the server's log.
 */
package calvizo.core.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calvizo.core.exception.R2WebApiTaskException;
import calvizo.core.util.HttpClientUtil;
import calvizo.core.ws.WebApiTaskLoader.LoadResult;

@RunWith(RobolectricTestRunner.class)
public class WebApiTaskLoaderTest implements LifecycleOwner, ViewModelStoreOwner {
	/**
	 * Starts out INITIALIZED; the LoaderManager only starts loaders once this registry reaches
	 * STARTED, which setUp does and the first test toggles by hand.
	 */
	private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
	private final ViewModelStore store = new ViewModelStore();
	/**
	 * Every onLoadFinished call lands here in order, including redeliveries of a cached result, so
	 * callers index it by the size taken before loading.
	 */
	private final List<LoadResult<String>> delivered = new ArrayList<>();
	/** What the server saw: "METHOD query|header X-App|content type|form body", decoded. */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Volatile because the server thread reads status and body while the test thread writes them
	 * between loads.
	 */
	private volatile int status = 200;
	private volatile String body = "";
	private HttpServer server;
	private Context context = RuntimeEnvironment.getApplication();

	@Override public Lifecycle getLifecycle() { return lifecycle; }
	@Override public ViewModelStore getViewModelStore() { return store; }

	@Before
	public void setUp() throws Exception {
		// Port 0 has the system pick a free port, which url() reads back; backlog 0 takes the
		// default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// The whole body is drained before answering; it is decoded as US-ASCII because a form
			// body arrives percent-encoded.
			in.transferTo(b);
			String q = ex.getRequestURI().getRawQuery();
			requests.add(ex.getRequestMethod() + " " + (q == null ? "" : URLDecoder.decode(q, "UTF-8")) + "|" + ex.getRequestHeaders().getFirst("X-App")
					+ "|" + ex.getRequestHeaders().getFirst("Content-Type") + "|" + URLDecoder.decode(b.toString(StandardCharsets.US_ASCII), "UTF-8"));
			byte[] out = body.getBytes(StandardCharsets.UTF_8);
			// For HttpServer a length of -1 means no body at all, while 0 would mean chunked, so
			// an empty body gives a zero-length response.
			ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	private static WebApiTaskLoader.ParseCallback<String> parser(final int errorCode) {
		return new WebApiTaskLoader.ParseCallback<String>() {
			@Override public String parse(String content) { return "parsed:" + content; }
			@Override public int getErrorCode() { return errorCode; }
		};
	}

	/** Starts the loader through a LoaderManager (reset first if it ran) and waits for a delivery. */
	private LoadResult<String> load(final WebApiTaskLoader<String> loader) throws InterruptedException {
		// Dropping id 0 first makes initLoader call onCreateLoader with this loader instead of
		// reusing the last one; on the first call there is nothing to drop.
		LoaderManager.getInstance(this).destroyLoader(0);
		int before = delivered.size();
		LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks<LoadResult<String>>() {
			@Override public Loader<LoadResult<String>> onCreateLoader(int id, Bundle args) { return loader; }
			@Override public void onLoadFinished(Loader<LoadResult<String>> l, LoadResult<String> r) { delivered.add(r); }
			@Override public void onLoaderReset(Loader<LoadResult<String>> l) { }
		});
		// Up to 1000 rounds of 10 ms, about 10 s, idling the main looper each time so a result
		// posted from the worker thread gets delivered.
		for (int i = 0; i < 1000 && delivered.size() == before; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(before + 1, delivered.size());
		return delivered.get(before);
	}

	@Test
	public void getsWithParamsAndHeadersThroughLoaderManager() throws Exception {
		body = "{\"名前\":1}";
		WebApiTaskLoader<String> loader = new WebApiTaskLoader<String>(context, url())
				.addParam("q", "a b 履歴書").addParam("n", "2").addHeader("X-App", "calvizo").withParser(parser(7));
		LoadResult<String> r = load(loader);
		// Parameters go in the query string in the order added; the header arrives, there is no
		// Content-Type (null) and the body is empty.
		assertEquals("GET q=a b 履歴書&n=2|calvizo|null|", requests.get(0));
		assertEquals("parsed:{\"名前\":1}", r.getResult());
		assertEquals(7, r.getErrorCode());
		assertEquals(200, r.getStatusCode());
		assertEquals("{\"名前\":1}", r.getResultContent());

		// stopped and started again: the cached result comes back without a request
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
		lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, delivered.size());
		// An identity check, proving that the start handed back the kept object rather than a new
		// load.
		assertTrue(delivered.get(1) == r);
		assertEquals(1, requests.size());

		// after a reset the next start requests again, with the same parameters once
		load(loader);
		assertEquals(2, requests.size());
		assertEquals(requests.get(0), requests.get(1));
	}

	@Test
	public void errorCodes() throws Exception {
		// With an empty body and default settings, the result is ERROR_NETWORK rather than a
		// parse.
		assertEquals(WebApiTaskLoader.ERROR_NETWORK, load(new WebApiTaskLoader<String>(context, url()).withParser(parser(0))).getErrorCode());
		LoadResult<String> r = load(new WebApiTaskLoader<String>(context, url()).setAllowEmptyResponse(true).withParser(parser(0)));
		assertTrue(r.isSuccess());
		assertNull(r.getResult());

		body = "x";
		status = 500;
		r = load(new WebApiTaskLoader<String>(context, url()).withParser(parser(0)));
		assertEquals(WebApiTaskLoader.ERROR_API, r.getErrorCode());
		assertTrue(r.getException() instanceof R2WebApiTaskException);

		status = 200;
		// No parser set: the same 200 answer now yields ERROR_UNKNOWN.
		assertEquals(WebApiTaskLoader.ERROR_UNKNOWN, load(new WebApiTaskLoader<String>(context, url())).getErrorCode());

		// Binding and then closing leaves a loopback port with nothing listening, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		r = load(new WebApiTaskLoader<String>(context, "http://127.0.0.1:" + closed.getLocalPort() + "/").withParser(parser(0)));
		assertEquals(WebApiTaskLoader.ERROR_UNKNOWN, r.getErrorCode());
		assertTrue(r.getException() instanceof java.net.ConnectException);
	}

	@Test
	public void postListenerSendsUtf8Form() throws Exception {
		body = "ok";
		load(new WebApiTaskLoader<String>(context, url()).withParser(parser(0))
				.withHttpClientListener(new HttpClientUtil.OnPostRequestListener(Collections.singletonMap("name", "山田 太郎"))));
		// The listener turns the GET into a POST with no query string and a UTF-8 form body; no
		// X-App header is sent.
		assertEquals("POST |null|application/x-www-form-urlencoded; charset=UTF-8|name=山田 太郎", requests.get(0));
	}
}
