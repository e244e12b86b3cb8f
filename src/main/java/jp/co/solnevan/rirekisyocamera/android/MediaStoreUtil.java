/*
 * Reads image rows from the Android MediaStore, turns them into bitmaps rotated by their stored
 * orientation, and writes JPEG bitmaps into a Pictures subfolder named by a string resource. The
 * queries map each cursor row to an ImageInfo, and the bitmap loaders pass that ImageInfo's id and
 * orientation to rotateBitmap. Saving follows one of two paths by platform level. Below Android 10
 * it inserts a row and writes the file directly. From Android 10 it inserts a pending MediaStore
 * item, streams the JPEG into it and then clears the pending flag.
 */
package jp.co.solnevan.rirekisyocamera.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreUtil {

	/**
	 * Holds one MediaStore image row; fromCursor fills only the id, orientation and data path, so
	 * width and height stay at zero.
	 */
	public static class ImageInfo implements Serializable {
		/**
		 * Names the columns that ImageInfo mirrors; the queries in this class pass a null
		 * projection and so read every column.
		 */
		public final static String[] COLUMNS = {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.ORIENTATION,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.WIDTH,
				MediaStore.Images.Media.HEIGHT };
		public long _id;
		public int orientation;
		public String data;
		public int width;
		public int height;

		public static ImageInfo fromCursor(Cursor cursor) {
			ImageInfo info = new ImageInfo();
			// A cursor without an _ID column yields null instead of a partly filled object.
			if (cursor.getColumnIndex(MediaStore.Images.Media._ID) == -1) {
				return null;
			}
			info._id = cursor.getLong(cursor
					.getColumnIndex(MediaStore.Images.Media._ID));
			info.orientation = cursor.getInt(cursor
					.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
			info.data = cursor.getString(cursor
					.getColumnIndex(MediaStore.Images.Media.DATA));
			return info;
		}
	}

	/**
	 * Lists images whose DATA path starts with dir, newest first; for dir "/sdcard/Pictures/app/"
	 * the LIKE argument becomes "/sdcard/Pictures/app/%", which also matches files in deeper
	 * subfolders.
	 */
	public static List<ImageInfo> getImageList(Context context, String dir) {
		Cursor c = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null,
				MediaStore.Images.Media.DATA + " LIKE ?",
				new String[] { dir + "%" },
				MediaStore.Images.Media.DATE_ADDED + " desc");
		ArrayList<ImageInfo> list = new ArrayList<ImageInfo>();
		// An empty result leaves the list empty; otherwise each row is converted in DATE_ADDED
		// descending order.
		if (c.moveToFirst()) {
			do {
				list.add(ImageInfo.fromCursor(c));
			} while (c.moveToNext());
		}
		c.close();
		return list;
	}

	public static ImageInfo getImageInfo(Context context, Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri, null, null,
				null, null);
		ImageInfo info = null;
		if (cursor != null) {
			// No row for the uri gives null.
			if (cursor.moveToFirst()) {
				info = ImageInfo.fromCursor(cursor);
			}
			cursor.close();
		}
		return info;
	}

	/**
	 * Takes the part after the colon of a documents-provider id and looks that id up in the
	 * external images table; for "image:42" the split gives "image" and "42", so row 42 is
	 * queried.
	 */
	public static ImageInfo getImageInfoById(Context context, Uri uri) {
		String docId  = DocumentsContract.getDocumentId(uri);
		String id = docId.split(":")[1];
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + "=?", new String[]{ id }, null);
		ImageInfo info = null;
		if (cursor != null) {
			// No row for the uri gives null.
			if (cursor.moveToFirst()) {
				info = ImageInfo.fromCursor(cursor);
			}
			cursor.close();
		}
		return info;
	}

	public static Bitmap getCorrectlyOrientedBitmap(Context context, Uri uri)
			throws IOException {
		ImageInfo info = getImageInfo(context, uri);
		// When the uri has no readable MediaStore row, the bitmap is decoded through the resolver
		// without rotation.
		if (info == null) {
			return MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
		} else {
			return getCorrectlyOrientedBitmap(context, info);
		}
	}

	public static Bitmap getCorrectlyOrientedBitmap(Context context,
			ImageInfo imageInfo) throws IOException {
		// Rebuilds the content uri from the row id, so the bitmap always comes from the external
		// images table whichever uri produced the ImageInfo.
		Uri uri = ContentUris
				.withAppendedId(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						imageInfo._id);
		Bitmap bitmap = MediaStore.Images.Media.getBitmap(
				context.getContentResolver(), uri);
		return rotateBitmap(bitmap, imageInfo);
	}

	public static Bitmap getCorrectlyOrientedThumbnail(
			ContentResolver contentResolver, ImageInfo imageInfo, int kind) {
		Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, imageInfo._id,
				kind, null);
		return rotateBitmap(thumb, imageInfo);
	}

	/**
	 * Rotates clockwise by orientation degrees, so a 4000x3000 bitmap with orientation 90 comes
	 * back as 3000x4000; orientation 0 returns the same instance untouched.
	 */
	static Bitmap rotateBitmap(Bitmap bitmap, ImageInfo imageInfo) {
		if (imageInfo.orientation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(imageInfo.orientation);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	public static Uri saveBitmap(
			Context context,
			Bitmap bmp,
			String fileName) throws
            Exception {
		// The target folder is Pictures/<photo_dir_name>/ on external storage; mkdir creates only
		// the last level, so the Pictures folder has to exist already.
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/" +
				context.getResources().getString(R.string.photo_dir_name) + "/";
		String filepath = path + fileName;
		File dst = new File(path);
		if (!dst.exists()) {
			dst.mkdir();
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DATA, filepath);

		// From Android 10 the values built above, DATA included, go to the pending-item path, and
		// no file is written in this method.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return saveBitmapROrAbove(context, bmp, values);
		}

		// Below Android 10 the row is inserted before the JPEG is written at quality 100 to
		// filepath, and the returned uri points at that row.
		Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		FileOutputStream fos = new FileOutputStream(filepath);
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		fos.flush();
		fos.close();

		return uri;
	}

	private static Uri saveBitmapROrAbove(Context context, Bitmap bmp, ContentValues contentValues) throws IOException {

		// Returns null without inserting anything when external storage isn't mounted.
		if (!isExternalStorageWritable())
		{
			return null;
		}

		contentValues.put(MediaStore.Images.Media.RELATIVE_PATH,
				Environment.DIRECTORY_PICTURES + "/" + context.getResources().getString(R.string.photo_dir_name));
		// IS_PENDING 1 keeps the new item private to this app while its bytes are written.
		contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
		ContentResolver resolver = context.getApplicationContext().getContentResolver();
		Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		Uri item = resolver.insert(collection, contentValues);
		try (OutputStream outputStream = context.getContentResolver().openOutputStream(item)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write leaves no entry behind, and the caller reports the failure.
			resolver.delete(item, null, null);
			throw e;
		}
		// Values are cleared so the update below changes only IS_PENDING.
		contentValues.clear();
		contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
		resolver.update(item, contentValues, null, null);

		return item;
	}

	private static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Reports, through StatFs, the bytes on the external storage root that this app can use.
	 */
	public static long getExternalStorageAvailableBytes() {
		File root = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(root.getAbsolutePath());
		return stat.getAvailableBytes();
	}


}
