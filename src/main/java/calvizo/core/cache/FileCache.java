/*
 * Stores each value as a file in a per-class folder under the app cache directory, named by the
 * hex digest of its key, and encodes the expiry in the file's modification time as now minus one
 * year plus the lifetime. set runs processCleanTask first, then writes through the
 * OnObjectCacheListener and stamps the time. get rebuilds the same file name, compares its time
 * with now minus one year, and either decodes the file or deletes it. The listener decides the
 * file format.
 */
package calvizo.core.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import calvizo.core.R2Constants;
import calvizo.core.util.ConfigUtil;

/**
 * オブジェクトをアプリのキャッシュディレクトリにファイルとしてキャッシュします。
 * ファイルの更新日時に「現在時刻 - 1年 + 有効期限」を設定し、有効期限を表します。
 *
 * @param <T> キャッシュされるオブジェクトのタイプ
 */
public class FileCache<T> implements Cache<T> {

	/**
	 * 10 MiB (10485760 bytes).
	 */
	protected static final long DEFAULT_CACHE_SIZE = 10 * 1024 * 1024;

	/**
	 * キャッシュファイルの合計サイズの上限 (バイト)
	 */
	protected volatile long mCacheSize = DEFAULT_CACHE_SIZE;

	/**
	 * オブジェクトとファイルを変換するリスナー
	 */
	protected OnObjectCacheListener<T> mListener;

	/**
	 * Folder holding the files of this cache; getCacheFile, processCleanTask and clear work only
	 * on its direct entries.
	 */
	private final File mCacheDir;

	/**
	 * コンストラクタ
	 * Serializableなオブジェクトをそのままファイルに保存します。
	 * @param context コンテキスト
	 */
	public FileCache(Context context) {
		// Without a listener each value must be Serializable; otherwise the write throws
		// NotSerializableException, an IOException, and onSerialize returns false.
		this(context, new SerializableCacheListener<T>());
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param listener キャッシュを保存・取得する際に使用するリスナー
	 */
	public FileCache(Context context, OnObjectCacheListener<T> listener) {
		// Each cache class has its own folder, so clear() and the cleanup leave the others' files.
		mCacheDir = new File(new File(context.getCacheDir(), R2Constants.LOG_TAG), getClass().getName());
		mListener = listener;
	}

	/**
	 * キーに対応するキャッシュファイルを返します。ファイル名はキーのハッシュ値です。
	 * @param key キャッシュのキー
	 * @return キャッシュファイル
	 */
	protected File getCacheFile(String key) {
		// The directory may have been emptied by the system, so it is made again when missing.
		if (!mCacheDir.isDirectory() && !mCacheDir.mkdirs()) {
			if (ConfigUtil.isDebug()) {
				Log.w(R2Constants.LOG_TAG, "Failed to create " + mCacheDir.getAbsolutePath());
			}
		}
		try {
			MessageDigest digest = MessageDigest.getInstance(R2Constants.MD5);
			StringBuilder name = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits; %02x prints a negative byte
			// unsigned, so -1 becomes "ff" and 10 becomes "0a".
			for (byte b : digest.digest(key.getBytes(R2Constants.UTF_8))) {
				name.append(String.format("%02x", b));
			}
			return new File(mCacheDir, name.toString());
		} catch (NoSuchAlgorithmException e) {
			// Both checked failures are rethrown as IllegalStateException, so get and set need no
			// handler for them.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 有効期限の切れたファイルを削除し、合計サイズがmCacheSizeを超える場合は
	 * 有効期限の早いものから順に削除します。
	 */
	protected void processCleanTask() {
		File[] files = mCacheDir.listFiles();
		if (files == null) {
			return;
		}
		long now = System.currentTimeMillis();
		long total = 0;
		List<File> alive = new ArrayList<File>();
		for (File file : files) {
			// 31536000000L = 1年 (ミリ秒)
			if (file.lastModified() - (now - 31536000000L) <= 0) {
				delete(file);
			} else {
				alive.add(file);
				total += file.length();
			}
		}
		if (total <= mCacheSize) {
			return;
		}
		// The times are shifted expiries, so sorting by them puts the entries that expire soonest
		// first, and those are evicted first.
		Collections.sort(alive, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Example with the 10 MiB default: live files of 6, 5 and 3 MiB in expiry order total 14
		// MiB, so the 6 MiB file is deleted, the total drops to 8 MiB and the loop stops.
		for (File file : alive) {
			if (total <= mCacheSize) {
				break;
			}
			total -= file.length();
			delete(file);
		}
	}

	/**
	 * キャッシュの保存されたオブジェクトを取り出します。
	 * 有効期限が切れている場合はファイルを削除してnullを返します。
	 * @param key キャッシュのキー
	 * @return 取り出されたキャッシュ
	 */
	@Override
	public T get(String key) {
		File file = getCacheFile(key);
		if (!file.exists()) {
			return null;
		}
		// 31536000000L = 1年 (ミリ秒)
		long timeout = file.lastModified() - (System.currentTimeMillis() - 31536000000L);
		if (timeout > 0) {
			return mListener.onDeserialize(file);
		}
		delete(file);
		return null;
	}

	/**
	 * オブジェクトを格納します。
	 * @param key キャッシュのキー
	 * @param value キャッシュ値
	 * @param lifetime 有効期限 (ミリ秒)
	 */
	@Override
	public void set(String key, T value, long lifetime) {
		// Cleaning runs before the write, so the file written here counts toward the size limit
		// only from the next set.
		processCleanTask();
		File file = getCacheFile(key);
		if (mListener.onSerialize(file, value)) {
			long expire = System.currentTimeMillis() - 31536000000L + lifetime;
			// setLastModified throws IllegalArgumentException for a negative time, so a negative
			// expiry is only logged and the file keeps its write time.
			if (expire < 0 || file.setLastModified(expire) == false) {
				if (ConfigUtil.isDebug()) {
					Log.w(R2Constants.LOG_TAG, "Could not change a timestamp of " + file.getAbsolutePath());
				}
			}
		}
		if (ConfigUtil.isDebug()) {
			Log.d(R2Constants.LOG_TAG, "FileCache: set() called key= " + key);
		}
	}

	/**
	 * キャッシュファイルをすべて削除します。
	 */
	@Override
	public void clear() {
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				delete(file);
			}
		}
	}

	/**
	 * A failed delete is only logged under ConfigUtil.isDebug(), and callers go on as if the file
	 * were gone.
	 */
	private static void delete(File file) {
		if (file.delete() == false) {
			if (ConfigUtil.isDebug()) {
				Log.w(R2Constants.LOG_TAG, "Failed to delete " + file.getAbsolutePath());
			}
		}
	}

	/**
	 * オブジェクトとファイルを変換するリスナー
	 *
	 * @param <T> キャッシュされるオブジェクトのタイプ
	 */
	public interface OnObjectCacheListener<T> {
		/**
		 * オブジェクトをファイルに書き込みます。
		 * @param file 書き込み先
		 * @param value オブジェクト
		 * @return true ... 書き込めた場合
		 */
		public boolean onSerialize(File file, T value);

		/**
		 * ファイルからオブジェクトを読み込みます。
		 * @param file 読み込み元
		 * @return オブジェクト、読めない場合はnull
		 */
		public T onDeserialize(File file);
	}

	/**
	 * キャッシュするBitmapと、ファイルに保存する際の圧縮方式
	 */
	public static class BitmapCacheEntry {
		/**
		 * Only mBitmap comes back from a cached file; quality and format steer compression only
		 * when the file is written.
		 */
		public Bitmap mBitmap;
		public int mQuality = 100;
		public Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
	}

	/**
	 * Serializableなオブジェクトを保存するリスナー
	 */
	private static class SerializableCacheListener<T> implements OnObjectCacheListener<T> {

		@Override
		public boolean onSerialize(File file, T value) {
			try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
				out.writeObject(value);
				return true;
			} catch (IOException e) {
				if (ConfigUtil.isDebug()) {
					Log.w(R2Constants.LOG_TAG, "Failed to write " + file.getAbsolutePath(), e);
				}
				return false;
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public T onDeserialize(File file) {
			try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
				// The cast is unchecked at run time, so a file holding another type fails with
				// ClassCastException where the caller uses the value.
				return (T) in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				if (ConfigUtil.isDebug()) {
					Log.w(R2Constants.LOG_TAG, "Failed to read " + file.getAbsolutePath(), e);
				}
				return null;
			}
		}
	}
}
