package com.pellevan.XnGifParty;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class Helper {

	/** A short press animation: the view shrinks a little and comes back. */
	public static void startButtonAnim(Activity activity, View view, int type) {
		// Scales to 90% about the view's centre in 100 ms and reverses once, so it takes 200 ms in
		// all.
		ScaleAnimation anim = new ScaleAnimation(1f, 0.9f, 1f, 0.9f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(100);
		anim.setRepeatCount(1);
		anim.setRepeatMode(Animation.REVERSE);
		view.startAnimation(anim);
	}
}
