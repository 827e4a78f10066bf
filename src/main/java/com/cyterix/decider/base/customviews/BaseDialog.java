/*
 * Base dialog that, once shown, plays a short fade-and-grow animation on views chosen by the
 * subclass. onCreate hides the platform title view when the window has one. show() displays the
 * dialog first, then asks the subclass whether to animate and which content and background views
 * to use. A null view from either getter is simply not animated.
 */
package com.cyterix.decider.base.customviews;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.cyterix.decider.base.utils.Interpolators;

public abstract class BaseDialog extends Dialog{

    /**
     * Kept for subclasses; set once in the constructor.
     */
    protected Context context;

    public BaseDialog(Context context) {
        super(context);
        this.context = context;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // remove title
        View title = findViewById(android.R.id.title);
        if (title != null) {
            title.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void show() {
        super.show();
        // Runs after super.show() so the subclass views are already created and attached when
        // their animations start.
        if (shouldAnimateContentView()) {
            // if should animate, then animate the content view.
            View content = getAnimateContentView();
            if (content != null) {
                animateView(content, 0.8f, 0.8f);
            }
            // Background view starts larger than its original size and
            // shrinks back to it.
            View background = getBackgroundView();
            if (background != null) {
                animateView(background, 1.4f, 1.4f);
            }
        }
    }

    /**
     * Plays scale and alpha together for 300 ms on one shared interpolator. The scale is pivoted
     * on the view's centre and runs from the given factor to 1, so 0.8 grows the content to full
     * size and 1.4 shrinks the background to it. Alpha runs from 0.4 to 1.
     */
    private void animateView(View content, float beforeScaleX, float beforeScaleY) {
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation anim = new ScaleAnimation(beforeScaleX,
                1.0f, beforeScaleY, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        set.setDuration(300);
        
        AlphaAnimation aplha = new AlphaAnimation(0.4f, 1f);
        set.addAnimation(aplha);
        set.addAnimation(anim);
        set.setInterpolator(Interpolators.getInterpolator(0));
        content.startAnimation(set);
    }
    
    public abstract boolean shouldAnimateContentView();
    public abstract View getBackgroundView();
    public abstract View getAnimateContentView();
    
}
