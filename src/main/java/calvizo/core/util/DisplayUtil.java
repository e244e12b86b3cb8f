/*
 * Reads screen sizes in pixels from the default display of the window service.
 */
package calvizo.core.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * ディスプレイのユーティリティ
 */
public class DisplayUtil {

	private DisplayUtil() {
	}

	/**
	 * アプリが使える表示領域の幅を返します。
	 * @param context コンテキスト
	 * @return 幅 (px)
	 */
	public static int getDisplayWidth(Context context) {
		Point size = new Point();
		// getSize leaves out system decoration such as the navigation bar, while getRealSize below
		// includes it.
		getDisplay(context).getSize(size);
		return size.x;
	}

	/**
	 * システムバーを含むディスプレイ全体の高さを返します。
	 * @param context コンテキスト
	 * @return 高さ (px)
	 */
	public static int getDisplayRealHeight(Context context) {
		Point size = new Point();
		getDisplay(context).getRealSize(size);
		return size.y;
	}

	private static Display getDisplay(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}
}
