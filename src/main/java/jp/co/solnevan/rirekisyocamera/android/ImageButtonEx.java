package jp.co.solnevan.rirekisyocamera.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton used by the layouts for the camera's Next and the retouch Save buttons.
 */
public class ImageButtonEx extends ImageButton {

	public ImageButtonEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
