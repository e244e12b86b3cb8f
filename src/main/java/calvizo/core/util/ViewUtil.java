package calvizo.core.util;

import android.content.res.Resources;
import android.util.AttributeSet;

/**
 * Viewのユーティリティ
 */
public class ViewUtil {

	private ViewUtil() {
	}

	/**
	 * 属性のboolean値を返します。"true"などの値のほか、@bool/xxx のリソース参照も解決します。
	 * @param r リソース
	 * @param attrs 属性
	 * @param namespace 属性の名前空間
	 * @param name 属性名
	 * @param defaultValue 属性が無い場合の値
	 * @return 属性の値
	 */
	public static boolean getAttributeBoolean(Resources r, AttributeSet attrs, String namespace, String name, boolean defaultValue) {
		int resId = attrs.getAttributeResourceValue(namespace, name, 0);
		if (resId != 0) {
			return r.getBoolean(resId);
		}
		return attrs.getAttributeBooleanValue(namespace, name, defaultValue);
	}
}
