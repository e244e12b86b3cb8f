package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Stands in for Android's media provider (authority "media"), which Robolectric does not have.
 * Image rows live in an in-memory SQLite table, and each row's file is the one its _data names,
 * so photos can be saved, listed, opened and thumbnailed through ContentResolver and MediaStore.
 * Uris are content://media/&lt;volume&gt;/images/media[/&lt;id&gt;]; every volume is the same table.
 * Register it with {@code Robolectric.setupContentProvider(MediaStoreProvider.class, "media")}.
 */
public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
				+ " orientation INTEGER DEFAULT 0, width INTEGER, height INTEGER, mime_type TEXT,"
				+ " title TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, date_added INTEGER)");
		return true;
	}

	/** The row id of an item uri, or null for the whole collection. */
	private static String id(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return segments.size() > 3 ? segments.get(3) : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String id = id(uri);
		if (id != null) {
			selection = "_id=?";
			selectionArgs = new String[] { id };
		}
		return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** As Android's provider does, a file name that another row already has gets " (n)" added. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("date_added", System.currentTimeMillis() / 1000);
		String path = row.getAsString("_data");
		if (path != null) {
			int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
			String data = path;
			for (int n = 1; DatabaseUtils.queryNumEntries(db, "images", "_data=?", new String[] { data }) > 0; n++) {
				data = path.substring(0, dot) + " (" + n + ")" + path.substring(dot);
			}
			row.put("_data", data);
		}
		return ContentUris.withAppendedId(uri, db.insertOrThrow("images", null, row));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String id = id(uri);
		if (id != null) {
			selection = "_id=?";
			selectionArgs = new String[] { id };
		}
		return db.update("images", values, selection, selectionArgs);
	}

	/** Drops the rows and, as Android's provider does, their files. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String id = id(uri);
		if (id != null) {
			selection = "_id=?";
			selectionArgs = new String[] { id };
		}
		Cursor c = db.query("images", new String[] { "_data" }, selection, selectionArgs, null, null, null);
		while (c.moveToNext()) {
			new File(c.getString(0)).delete();
		}
		c.close();
		return db.delete("images", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	/** Opens the file named by the row's _data; writing creates its folders first. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = null;
		Cursor c = query(uri, new String[] { "_data" }, null, null, null);
		if (c.moveToFirst()) {
			path = c.getString(0);
		}
		c.close();
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		File file = new File(path);
		if (!"r".equals(mode)) {
			file.getParentFile().mkdirs();
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}
}
