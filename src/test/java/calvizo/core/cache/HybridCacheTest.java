/*
 * Robolectric tests for HybridCache and ImageCache: values kept in memory and in files, clearing
 * per cache class, expiry by lifetime, and eviction by size and expiry order.
 */
package calvizo.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calvizo.core.cache.FileCache.BitmapCacheEntry;

@RunWith(RobolectricTestRunner.class)
public class HybridCacheTest {

	private static <T> HybridCache<T> newCache() {
		return new HybridCache<T>(RuntimeEnvironment.getApplication());
	}

	@Test
	public void storesInMemoryAndFileAndImages() {
		HybridCache<String> cache = newCache();
		cache.set("k", "v", 60000);
		File file = cache.getCacheFile("k");
		// A fresh instance has an empty memory, so reading v back proves the value was written to
		// its file.
		assertEquals("v", HybridCacheTest.<String>newCache().get("k"));
		assertTrue(file.delete());
		// With the file gone the first instance still answers from memory, while a fresh one finds
		// nothing.
		assertEquals("v", cache.get("k"));
		assertNull(HybridCacheTest.<String>newCache().get("k"));
		cache.set("k2", "w", 60000);
		cache.clear();
		assertNull(cache.get("k2"));
		assertFalse(cache.getCacheFile("k2").exists());

		Application app = RuntimeEnvironment.getApplication();
		BitmapCacheEntry entry = new BitmapCacheEntry();
		entry.mBitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		new ImageCache(app).set("img", entry, 60000);
		Bitmap read = new ImageCache(app).get("img", true).mBitmap;
		assertEquals(40, read.getWidth());
		assertEquals(30, read.getHeight());
		// Reading with true is expected to give an RGB_565 copy; reading with false gives the
		// stored ARGB_8888 config.
		assertEquals(Bitmap.Config.RGB_565, read.getConfig());
		assertEquals(Bitmap.Config.ARGB_8888, new ImageCache(app).get("img", false).mBitmap.getConfig());
	}

	@Test
	public void eachCacheClassClearsOnlyItsOwnFiles() {
		HybridCacheTest.<String>newCache().set("k", "v", 60 * 60 * 1000);
		// Clearing ImageCache must leave the HybridCache file for k in place.
		new ImageCache(RuntimeEnvironment.getApplication()).clear();
		assertEquals("v", HybridCacheTest.<String>newCache().get("k"));
	}

	@Test
	public void elapsedLifetimeReturnsNullAndDeletesFile() throws Exception {
		HybridCache<String> cache = newCache();
		cache.set("k", "v", 500);
		assertEquals("v", cache.get("k"));
		assertEquals("v", HybridCacheTest.<String>newCache().get("k"));
		// 600 ms exceeds the 500 ms lifetime.
		Thread.sleep(600);
		assertNull(cache.get("k"));
		assertFalse(cache.getCacheFile("k").exists());
	}

	@Test
	public void evictsOldestFirstFromMemoryAndFiles() {
		HybridCache<String> cache = newCache();
		cache.set("a", "1", 10000);
		long size = cache.getCacheFile("a").length();
		// The memory limit is 2.5 entries, measured by one file's length, so adding b and c pushes
		// out a, the oldest.
		cache.setMemoryCacheSize(size * 5 / 2);
		cache.set("b", "2", 20000);
		cache.set("c", "3", 30000);
		assertFalse(cache.mCacheMap.containsKey("a"));
		assertTrue(cache.mCacheMap.containsKey("b") && cache.mCacheMap.containsKey("c"));

		// Before a write, expired files go, then the earliest expiring until under mCacheSize.
		cache.set("e", "5", 0);
		cache.mCacheSize = size * 2;
		// e, with lifetime 0, has expired and goes first; a, expiring earliest at 10000 ms, goes
		// next, while b, c and d stay.
		cache.set("d", "4", 40000);
		assertFalse(cache.getCacheFile("e").exists());
		assertFalse(cache.getCacheFile("a").exists());
		for (String key : new String[] {"b", "c", "d"}) {
			assertTrue(key, cache.getCacheFile(key).exists());
		}
	}
}
