package com.cyterix.decider.base.utils;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Table of the interpolators used by the animations, looked up by index:
 * 0 overshoot (pop in), 1 linear, 2 accelerate, 3 decelerate, 4 accelerate-decelerate,
 * 5 anticipate, 6 anticipate-overshoot, 7 strong overshoot, 8 bounce.
 * An unknown index gives the linear one.
 */
public class Interpolators {

	public static Interpolator getInterpolator(int index) {
		switch (index) {
		case 0:
			return new OvershootInterpolator();
		case 1:
			return new LinearInterpolator();
		case 2:
			return new AccelerateInterpolator();
		case 3:
			return new DecelerateInterpolator();
		case 4:
			return new AccelerateDecelerateInterpolator();
		case 5:
			return new AnticipateInterpolator();
		case 6:
			return new AnticipateOvershootInterpolator();
		case 7:
			return new OvershootInterpolator(3f);
		case 8:
			return new BounceInterpolator();
		default:
			return new LinearInterpolator();
		}
	}
}
