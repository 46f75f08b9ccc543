/*
 * Keeps the arrow translation animation looping by restarting it each time it ends.
 */
package com.cyvaren.android.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cyvaren.android.R;

public class ArrowButtonAnimationListener implements Animation.AnimationListener {
	private Context mContext;
	private View view;

	public ArrowButtonAnimationListener(Context c) {
		this.mContext = c;
	}

	/**
	 * Must be called before the first animation ends, or onAnimationEnd dereferences a null view.
	 */
	public void setView(View v) {
		view = v;
	}

	public void onAnimationEnd(Animation animation) {
		// Reattaching this listener to each freshly loaded animation is what keeps the loop going.
		Animation pointAnim = AnimationUtils.loadAnimation(mContext, R.anim.signup_arrow_translation);
		pointAnim.setAnimationListener(this);
		view.setAnimation(pointAnim);
		pointAnim.start();
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
}
