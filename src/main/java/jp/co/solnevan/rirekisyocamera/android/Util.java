/*
 * Fades a view out over 200 ms and applies the requested visibility once the animation ends; the
 * view stops taking clicks from the start, and this code never turns clicks back on.
 */
package jp.co.solnevan.rirekisyocamera.android;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class Util {

	public static void fadeOut(final View view, final int visibility) {
		view.setClickable(false);
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(200);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(visibility);
			}
		});
		view.startAnimation(anim);
	}

	public static void debug_log(String msg) {
	}
}
