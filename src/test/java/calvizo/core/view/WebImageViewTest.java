/*
 * Robolectric tests for WebImageView against a local HTTP server that serves a 1000 by 500 PNG at
 * /img.png and a 404 for every other path. They cover loading, scaling and caching, the default
 * image and the error listener, and the image view subclass chosen by attributes. They also cover
 * ShadowImageView's drawing and taps and pinches on the extendable view. The server counts
 * requests so a test can show that a repeat came from the cache. waitFor lets background loads
 * finish by idling the main looper.
 */
package calvizo.core.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebImageViewTest {
  /**
   * Incremented on every request, whatever the path.
   */
  private final AtomicInteger requests = new AtomicInteger();
  private HttpServer server;
  private String base;
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    final byte[] body = png.toByteArray();
    // Port 0 lets the system pick a free port, which is read back below to build base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      boolean found = "/img.png".equals(exchange.getRequestURI().getPath());
      // A length of -1 tells HttpServer there is no body, so the 404 is sent empty.
      exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      if (found) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each time so results
    // posted back by the loader are delivered; the assert fails the test if the condition never
    // held.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  private static Bitmap shown(WebImageView view) {
    return ((BitmapDrawable) view.getImageView().getDrawable()).getBitmap();
  }

  @Test
  public void showsImageFromUrlThenFromCache() throws Exception {
    WebImageView view = new WebImageView(activity);
    activity.setContentView(view);
    List<Bitmap> loaded = new ArrayList<>();
    view.setOnLoadListener(loaded::add);
    view.setUri(base + "/img.png");
    view.show();
    assertEquals(View.VISIBLE, view.mProgressView.getVisibility());
    waitFor(() -> loaded.size() == 1);
    assertEquals(View.INVISIBLE, view.mProgressView.getVisibility());
    // The 1000 px wide image is shown at the view's max width, below 1000, with its 2:1 ratio
    // kept.
    assertTrue(view.getMaxImageWidth() < 1000);
    assertEquals(view.getMaxImageWidth(), shown(view).getWidth());
    assertEquals(shown(view).getWidth() / 2, shown(view).getHeight());

    // The second show counts a load at once without waiting, and the request count stays 1, so the
    // image came from the cache.
    view.show();
    assertEquals(2, loaded.size());
    assertEquals(view.getMaxImageWidth(), shown(view).getWidth());
    assertEquals(1, requests.get());
  }

  @Test
  public void missingImageOrNoUrlShowsDefaultImage() throws Exception {
    WebImageView view = new WebImageView(activity);
    activity.setContentView(view);
    view.setDefaultImageId(android.R.drawable.ic_delete);
    // With no URI set, show puts up the default image.
    view.show();
    assertNotNull(shown(view));

    List<Exception> errors = new ArrayList<>();
    view.setOnLoadErrorListener((uri, e) -> {
      assertEquals(base + "/missing.png", uri);
      errors.add(e);
    });
    view.setUri(base + "/missing.png");
    view.show();
    // While the request runs the view shows no bitmap; the 404 then reaches the error listener
    // with the URI, and the default image replaces the empty one.
    assertNull(shown(view));
    waitFor(() -> errors.size() == 1);
    assertNotNull(errors.get(0));
    assertNotNull(shown(view));
    assertEquals(1, requests.get());

    // with no default image the progress view goes too
    view.setDefaultImageId(0);
    // The same missing URI is requested again and its error reported a second time.
    view.show();
    assertEquals(View.VISIBLE, view.mProgressView.getVisibility());
    waitFor(() -> errors.size() == 2);
    assertEquals(View.INVISIBLE, view.mProgressView.getVisibility());
  }

  @Test
  public void attributesChooseTheImageView() {
    WebImageView extendable = new WebImageView(activity, Robolectric.buildAttributeSet()
        .addAttribute(calvizo.core.R.attr.calvizo_extendable, "true").build());
    assertTrue(extendable.getImageView() instanceof ExtendableImageView);
    WebImageView shadow = new WebImageView(activity, Robolectric.buildAttributeSet()
        .addAttribute(calvizo.core.R.attr.calvizo_hasShadowImage, "true").build());
    assertTrue(shadow.getImageView() instanceof ShadowImageView);
  }

  @Test
  public void shadowIsDrawnAroundTheImageOnly() {
    ImageView image = new WebImageView(activity, Robolectric.buildAttributeSet()
        .addAttribute(calvizo.core.R.attr.calvizo_hasShadowImage, "true").build()).getImageView();
    Bitmap halfTransparent = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
    // 0x80ff0000 makes the image half transparent, so any shadow painted beneath it would raise
    // the centre's alpha above 0x80.
    halfTransparent.eraseColor(0x80ff0000);
    image.setImageBitmap(halfTransparent);
    image.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
    image.layout(0, 0, 100, 100);
    Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    image.draw(new Canvas(drawn));
    assertEquals(0x80, Color.alpha(drawn.getPixel(50, 50)));
    assertTrue(Color.alpha(drawn.getPixel(50, 97)) > 0); // the image spans 4..96
  }

  @Test
  public void extendableImageTakesTapsAndPinches() {
    WebImageView view = new WebImageView(activity, Robolectric.buildAttributeSet()
        .addAttribute(calvizo.core.R.attr.calvizo_extendable, "true").build());
    activity.setContentView(view);
    ImageView image = view.getImageView();
    List<View> clicks = new ArrayList<>();
    image.setOnClickListener(clicks::add);
    // A down and an up at the same point with no movement count as one click.
    touch(image, MotionEvent.ACTION_DOWN, 100, 100);
    touch(image, MotionEvent.ACTION_UP, 100, 100);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, clicks.size());

    touch(image, MotionEvent.ACTION_DOWN, 100, 100);
    // The pointer index sits in the action's upper bits; here the second finger, index 1, goes
    // down at x 200 while the first is at 0.
    touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 100, 200, 100);
    // The fingers spread from 200 px apart to 400 and then 600; after they lift, the click count
    // must still be 1 and the scale 1.5.
    touch(image, MotionEvent.ACTION_MOVE, -100, 100, 300, 100);
    touch(image, MotionEvent.ACTION_MOVE, -200, 100, 400, 100);
    touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -200, 100, 400, 100);
    touch(image, MotionEvent.ACTION_UP, -200, 100);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, clicks.size());
    assertEquals(1.5f, image.getScaleX(), 1e-3f);
  }

  /** Dispatches a touch event with a pointer at each x, y pair. */
  public static void touch(View view, int action, float... xy) {
    // An odd-length xy leaves its last value unused, since count rounds down.
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[i * 2];
      coords[i].y = xy[i * 2 + 1];
    }
    // Times, meta state, device and flags are all 0 and precision is 1; each pointer's id is its
    // index.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }
}
