package stubs;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stands in for Robolectric's shadow of MediaStore.Images.Media, whose getBitmap returns a blank
 * 100x100 bitmap without asking any provider. This one does what Android's own getBitmap does:
 * it decodes the stream the resolver opens for the uri. Apply with
 * {@code @Config(shadows = ShadowImagesMedia.class)}.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {

	@Implementation
	protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
		InputStream input = cr.openInputStream(url);
		Bitmap bitmap = BitmapFactory.decodeStream(input);
		input.close();
		return bitmap;
	}
}
