/*
 * Keeps entries in a HashMap with an absolute expiry time; all three methods synchronize on the
 * instance, so the one map can be shared across threads.
 */
package calvizo.core.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * オブジェクトをメモリ上にのみキャッシュします。
 *
 * @param <T> キャッシュされるオブジェクトのタイプ
 */
public class MemoryCache<T> implements Cache<T> {

	private final Map<String, Entry<T>> mMap = new HashMap<String, Entry<T>>();

	@Override
	public synchronized T get(String key) {
		Entry<T> entry = mMap.get(key);
		if (entry == null) {
			return null;
		}
		// An expiry equal to now already counts as expired, so a lifetime of 0 is never returned;
		// expired entries are removed only when they are read.
		if (entry.expire <= System.currentTimeMillis()) {
			mMap.remove(key);
			return null;
		}
		return entry.value;
	}

	@Override
	public synchronized void set(String key, T value, long lifetime) {
		Entry<T> entry = new Entry<T>();
		entry.value = value;
		entry.expire = System.currentTimeMillis() + lifetime;
		mMap.put(key, entry);
	}

	@Override
	public synchronized void clear() {
		mMap.clear();
	}

	private static class Entry<E> {
		E value;
		long expire;
	}
}
