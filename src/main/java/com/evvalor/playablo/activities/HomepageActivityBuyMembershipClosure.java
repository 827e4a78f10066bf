/*
 * Hides the buy-membership button on the homepage once an animation ends. When the network check
 * passes, it then shows a progress message and opens membership details.
 */
package com.evvalor.playablo.activities;

import android.view.View;
import android.view.animation.Animation;

import com.evvalor.playablo.ActivityInvoker;
import com.cyterix.decider.base.utils.NetworkUtils;

class HomepageActivityBuyMembershipClosure implements Animation.AnimationListener {


    final HomepageActivity homepage;

    HomepageActivityBuyMembershipClosure(HomepageActivity activity) {
        homepage = activity;
    }

    @Override
    public void onAnimationStart(Animation arg0) {

    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        // The button is hidden whether or not the network check below passes.
        homepage.buyMembershipButton.setVisibility(View.INVISIBLE);
        if (NetworkUtils.isConnected(homepage.mContext, true)) {
            homepage.showProgress("Please wait", true);
            ActivityInvoker.launchMembershipDetails(homepage.mContext);
        }
    }

}
