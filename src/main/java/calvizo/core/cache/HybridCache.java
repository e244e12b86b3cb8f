/*
 * Caches objects both in files, through FileCache and its listener, and in a size-bounded map in
 * memory. set serializes the value to a file, stamps the file's modification time with an encoded
 * expiry and copies the value into the map. get checks the map first, then falls back to the file
 * and copies a still-valid result back into memory. Both layers encode expiry the same way: stored
 * time = write time - one year + lifetime, and an entry is valid while that time is later than now
 * - one year.
 */
package calvizo.core.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import calvizo.core.R2Constants;
import calvizo.core.util.BitmapUtil;
import calvizo.core.util.ConfigUtil;

/**
 * オブジェクトをメモリとファイルの両方にキャッシュします。
 * 保存されたオブジェクトをgetすると、一度メモリ上にキャッシュします。
 * メモリ上にあるキャッシュを再度取り出す場合には、メモリ上のものを返却します。
 *
 * @param <T> キャッシュされるオブジェクトのタイプ
 */
public class HybridCache<T> extends FileCache<T> {

	protected static final long DEFAULT_MAX_FILE_CACHE_SIZE = 10 * 1024 * 1024;
	protected static final long DEFAULT_MAX_MEMORY_CACHE_SIZE = 5 * 1024 * 1024;

	/**
	 * Byte limit for the memory layer; volatile because LruCacheMap reads it on put. Zero or less
	 * skips the map on get and skips copying into it.
	 */
	protected volatile long mMemoryCacheSize = DEFAULT_MAX_MEMORY_CACHE_SIZE;
	/**
	 * Built with LinkedHashMap's default constructor, so iteration follows insertion order: get
	 * does not move an entry, and re-putting a key keeps its place.
	 */
	protected LruCacheMap<T> mCacheMap = new LruCacheMap<T>();
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public HybridCache(Context context) {
		super(context);
		mCacheSize = DEFAULT_MAX_FILE_CACHE_SIZE;
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param listener キャッシュを取得する際に使用するリスナー
	 */
	public HybridCache(Context context, OnObjectCacheListener<T> listener) {
		super(context, listener);
		mCacheSize = DEFAULT_MAX_FILE_CACHE_SIZE;
	}

	/**
	 * キャッシュの保存されたオブジェクトを取り出します。
	 * @param key キャッシュのキー
	 * @return 取り出されたキャッシュ
	 */
	@Override
	public T get(String key) {
		CacheEntry<T> entry = null;
		if (mMemoryCacheSize > 0) {
			entry = mCacheMap.get(key);
		}
		// expired() treats a missing entry as expired and drops a stale one from the map, so this
		// branch covers both misses and timeouts.
		if (expired(key, entry)) {
			File file = getCacheFile(key);
			if (file.exists()) {
				long now = System.currentTimeMillis();
				long expire = file.lastModified();
				// 31536000000L = 1年 (ミリ秒)
				long timeout = expire - (now - 31536000000L);
				if (timeout > 0) {
					T obj = mListener.onDeserialize(file);
					createCacheEntryInMemory(key, file, expire, obj);
					if (ConfigUtil.isDebug()) {
						Log.d(R2Constants.LOG_TAG, "HybridCache: Return from file. key= " + key);
					}
					return obj;
				} else {
					// A stale file is deleted when read; a failed delete is only logged, and null
					// is still returned.
					if (file.delete() == false) {
						if (ConfigUtil.isDebug()) {
							Log.w(R2Constants.LOG_TAG, "Failed to delete " + file.getAbsolutePath());
						}
					}
				}
			}
			return null;
		} else {
			if (ConfigUtil.isDebug()) {
				Log.d(R2Constants.LOG_TAG, "HybridCache: Return from memory. key= " + key);
			}
			return entry.entry;
		}
	}

	/**
	 * ファイルとして保存したオブジェクトをメモリ上にコピー
	 * @param key キー
	 * @param file ファイル
	 * @param expire オブジェクトの有効期限
	 * @param obj キャッシュされたオブジェクト
	 */
	protected void createCacheEntryInMemory(String key, File file, long expire, T obj) {
		if (mMemoryCacheSize <= 0) {
			return;
		}
		long size = 0;
		// A BitmapCacheEntry is charged the bitmap's byte count, or 0 if it has no bitmap; any
		// other value is charged its file length.
		if (obj != null && obj instanceof BitmapCacheEntry) {
			Bitmap bitmap = ((BitmapCacheEntry)obj).mBitmap;
			if (bitmap != null) {
				size = BitmapUtil.getByteCount(bitmap);
			}
		} else {
			size = file.length();
		}
		createCacheEntryInMemory(key, size, expire, obj);
	}

	/**
	 * メモリ上にキャッシュを作成
	 * @param key キー
	 * @param size オブジェクトのサイズ
	 * @param expire オブジェクトの有効期限
	 * @param obj キャッシュされたオブジェクト
	 */
	protected void createCacheEntryInMemory(String key, long size, long expire, T obj) {
		CacheEntry<T> cacheEntry = new CacheEntry<T>();
		cacheEntry.size = size;
		cacheEntry.entry = obj;
		cacheEntry.lifetime = expire;
		mCacheMap.put(key, cacheEntry);
		return;
	}

	/**
	 * メモリ上のキャッシュの有効期限を確認します。
	 * 有効期限が切れている場合、メモリ上から削除をためこのメソッドはtrueを返却します。
	 * @param key キー
	 * @param entry キャッシュ
	 * @return
	 * true  ... キャッシュが無い、または無効なキャッシュのため削除された場合
	 * false ... キャッシュが存在する場合
	 */
	protected boolean expired(String key, CacheEntry<T> entry) {
		if (entry == null) {
			return true;
		} else {
			long now = System.currentTimeMillis();
			// lifetime here holds the encoded expiry timestamp, not a duration, so the same
			// one-year offset applies.
			long timeout = entry.lifetime - (now - 31536000000L);
			boolean expired = timeout <= 0;
			if (expired) {
				mCacheMap.remove(key);
			}
			return expired;
		}
	}

	/**
	 * オブジェクトを格納します。
	 */
	@Override
	public void set(String key, T value, long lifetime) {
		processCleanTask();
		File file = getCacheFile(key);
		boolean result = mListener.onSerialize(file, value);
		if (result == true) {
			long expire = System.currentTimeMillis() - 31536000000L + lifetime;
			// A negative expiry or a failed setLastModified is only logged; the value is still
			// copied into memory with the computed expiry.
			if (expire < 0 || file.setLastModified(expire) == false) {
				if (ConfigUtil.isDebug()) {
					Log.w(R2Constants.LOG_TAG, "Could not change a timestamp of " + file.getAbsolutePath());
				}
			}
			createCacheEntryInMemory(key, file, expire, value);
		}
		if (ConfigUtil.isDebug()) {
			Log.d(R2Constants.LOG_TAG, "HybridCache: set() called key= " + key);
		}
	}

	/**
	 * メモリキャッシュの機能を排除した純粋なファイルキャッシュへの格納です。
	 * @param key キャッシュのキー
	 * @param value キャッシュ値
	 * @param lifetime 有効期限
	 */
	protected void setToFile(String key, T value, long lifetime) {
		super.set(key, value, lifetime);
	}

	/**
	 * キャッシュをクリアします。
	 * メモリ上およびデバイス上のファイルも削除されます。
	 */
	@Override
	public void clear() {
		// A fresh map is swapped in, so its size counter starts again at zero.
		mCacheMap = new LruCacheMap<T>();
		super.clear();
		if (ConfigUtil.isDebug()) {
			Log.d(R2Constants.LOG_TAG, "HybridCache: clear() called");
		}
	}

	/**
	 * キャッシュサイズを変更する場合に使います
	 * @param size メモリキャッシュの最大サイズ
	 */
	public void setMemoryCacheSize(long size) {
		// Shrinking the limit evicts nothing now; entries are trimmed on the next put.
		mMemoryCacheSize = size;
	}

	/**
	 * メモリ上のキャッシュを保存するhashmap
	 * サイズの閾値を超えた場合、古いものから順次削除していきます。
	 */
	class LruCacheMap<E> extends LinkedHashMap<String, CacheEntry<E>>{

		private static final long serialVersionUID = 1L;

		private volatile long totalSize = 0;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheEntry<E>> eldest) {
			// Eviction is left to removeOldEntry, which keeps totalSize in step.
			return false;
		}

		@Override
		public CacheEntry<E> put(String key, CacheEntry<E> value) {
			synchronized( this ){
				// totalSize stays the sum of stored sizes: the new size is added and a replaced
				// entry's size subtracted. With a 5 MiB limit holding 3 MiB, putting another 3 MiB
				// gives 6 MiB, and eviction drops the first entry, leaving 3 MiB.
				totalSize += value.size;
				CacheEntry<E> before = super.put(key, value);
				if (before != null) {
					totalSize -= before.size;
				}
				if (totalSize > mMemoryCacheSize) {
					removeOldEntry();
				}
				return before;
			}
		}

		/**
		 * 対象サイズを下回るまでキャッシュを古いものから削除していく
		 */
		private void removeOldEntry() {
			try {
				int size = keySet().size();
				// Removes from the front of insertion order until under the limit, at most as many
				// times as there were keys. The entry just put can itself be removed if it alone
				// exceeds the limit.
				while( (totalSize > mMemoryCacheSize) && size > 0) {
					String key = keySet().iterator().next();
					if (key != null) {
						if (ConfigUtil.isDebug()) {
							Log.d(R2Constants.LOG_TAG, "removeOldEntry: key= " + key);
							Log.d(R2Constants.LOG_TAG, "removeOldEntry: totalSize= " + totalSize);
						}
						remove(key);
					}
					size--;
				}
			} catch (Exception e) {
				// An exception during eviction is only logged; put still returns normally.
				if (ConfigUtil.isDebug()) {
					Log.w(R2Constants.LOG_TAG, "removeOldEntry exception occured.", e);
				}
			}
		}

		@Override
		public CacheEntry<E> remove(Object key) {
			synchronized( this ){
				CacheEntry<E> value = super.remove(key);
				if (value != null) {
					totalSize -= value.size;
				}
				return value;
			}
		}

		@Override
		public CacheEntry<E> get(Object key) {
			synchronized (this) {
				return super.get(key);
			}
		}
	}
	/**
	 * One memory record: lifetime is the encoded expiry timestamp, size the bytes charged against
	 * the limit, entry the cached value.
	 */
	static class CacheEntry<E> {
		long lifetime;
		long size;
		E entry;
	}
}
