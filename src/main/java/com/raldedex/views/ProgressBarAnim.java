/*
 * A ProgressBar that moves its progress from one value to another over 1200 ms with deceleration.
 * It runs a View Animation whose per-frame step calls setProgress rather than changing how the
 * view is drawn.
 */
package com.raldedex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnim extends ProgressBar {

	private PBAnimation anim;

	public ProgressBarAnim(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ProgressBarAnim(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ProgressBarAnim(Context context) {
		super(context);
	}
	
	public synchronized void setProgressAnim(float from, float to) {
		// Any running animation is cancelled and cleared first, so two animations never both write
		// the progress.
		if (anim != null) {
			anim.cancel();
			clearAnimation();
			anim = null;
		}
		anim = new PBAnimation(from, to);
		anim.setDuration(1200);
		anim.setInterpolator(new DecelerateInterpolator());
		startAnimation(anim);
	}

	private class PBAnimation extends Animation  {
		private float from;
		private float to;
		
		public PBAnimation(float from, float to) {
			this.from = from;
			this.to = to;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// Linear blend of the two values; from 20 to 80 at interpolatedTime 0.5 gives 50, and
			// the int cast truncates, so 79.9 becomes 79.
			float value = from + (to - from) * interpolatedTime;
			setProgress((int) value);
		}
	}
}
