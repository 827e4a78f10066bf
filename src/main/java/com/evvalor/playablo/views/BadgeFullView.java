/*
 * Plays a full-screen badge reward. The main badge fades in while shrinking from four times its
 * size. Two seconds later the rays grow in behind it, the caption fades in and up to two extra
 * badges appear. showBadge sets the images and the sound, starts the first animation and schedules
 * the second. The overridden setVisibility records whether the view is shown, and the delayed step
 * checks that flag, so tapping to hide the view during the first two seconds stops the later
 * effects.
 */
package com.evvalor.playablo.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.AchievementData;
import com.cyterix.decider.base.utils.Interpolators;
import com.cyterix.decider.base.utils.SoundFactory;

import java.util.ArrayList;

public class BadgeFullView extends RelativeLayout {
    private ImageView ivRays, ivBadge, ivBadgeTwo, ivBadgeThree;
    private ArrayList<AchievementData> arrSubBadges;
    private boolean showExtraBadge = false;
    /**
     * Kept in step with setVisibility and read by the delayed runnable in showBadge.
     */
    private boolean isBadgeVisible = true;
    private View textContainer;

    public BadgeFullView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_result_badge_fullscreen, this);
        ivRays = (ImageView) findViewById(R.id.ivRays);
        ivBadge = (ImageView) findViewById(R.id.ivBadge);
        ivBadgeTwo = (ImageView) findViewById(R.id.ivBadgeTwo);
        ivBadgeThree = (ImageView) findViewById(R.id.ivBadgeThree);
        // The rays start hidden and are revealed only by scaleBadge.
        ivRays.setVisibility(View.INVISIBLE);
        textContainer = findViewById(R.id.textContainer);
        findViewById(R.id.clickView).setOnClickListener(onBadgeFullClick);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any value other than VISIBLE, including INVISIBLE, counts as hidden.
        this.isBadgeVisible = visibility == View.VISIBLE;
    }

    private View.OnClickListener onBadgeFullClick = (View v) -> {
        // This goes through the override above, so isBadgeVisible becomes false.
        setVisibility(RelativeLayout.GONE);
    };

    public void showBadge(AchievementData data, ArrayList<AchievementData> arrSubBadges, String fullFilePath) {
        ivBadge.setImageDrawable(getResources().getDrawable(data.getEnumAchievement().getRewardDrawable()));
        this.arrSubBadges = arrSubBadges;
        // Prepares the reward sound under the key "badges.show", passing fullFilePath along with
        // the bundled raw resource.
        SoundFactory.getInstance(getContext()).preparePlayer("badges.show", R.raw.sound_badges_show, true, fullFilePath);
        // A null or empty list leaves the extra-badge row hidden. Otherwise the first one or two
        // entries fill the two extra slots, and any further entries are ignored.
        if (arrSubBadges == null || arrSubBadges.size() == 0) {
            findViewById(R.id.extraBadgeContainer).setVisibility(View.INVISIBLE);
        } else {
            showExtraBadge = true;
            findViewById(R.id.extraBadgeContainer).setVisibility(View.INVISIBLE);
            final AchievementData achievementData = arrSubBadges.get(0);
            ivBadgeTwo.setImageDrawable(getResources().getDrawable(achievementData.getEnumAchievement().getRewardDrawable()));
            if (arrSubBadges.size() > 1) {
                final AchievementData achievementDataTwo = arrSubBadges.get(1);
                ivBadgeThree.setImageDrawable(getResources().getDrawable(achievementDataTwo.getEnumAchievement().getRewardDrawable()));
            } else {
                // With exactly one extra badge, the third slot is removed from the layout.
                ivBadgeThree.setVisibility(GONE);
            }
        }
        animateBadge();
        // Runs on the thread that called showBadge. After 2000 ms it shows the rays, caption and
        // extra badges, unless the view was hidden in the meantime.
        new Handler().postDelayed(() -> {
            if (isBadgeVisible) {
                scaleBadge();
                findViewById(R.id.extraBadgeContainer).setVisibility(View.VISIBLE);
            }
        }, 2000);
    }


    private void scaleBadge() {
        textContainer.setVisibility(VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(2000);
        textContainer.startAnimation(alphaAnimation);
        ivRays.setVisibility(VISIBLE);
        AnimationSet animationSet = new AnimationSet(false);
        AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
        alpha.setDuration(2000);
        // The rays grow from zero to full size around their centre over 1 s while fading in over 2
        // s.
        ScaleAnimation scale = new ScaleAnimation(0, 1f, 0, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scale.setDuration(1000);
        scale.setInterpolator(Interpolators.getInterpolator(8));
        animationSet.addAnimation(alpha);
        animationSet.addAnimation(scale);
        ivRays.startAnimation(animationSet);
    }

    private void animateBadge() {
        AnimationSet animationSet = new AnimationSet(false);
        AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
        alpha.setDuration(2000);
        // The badge starts at four times full size and shrinks to normal around its centre in 1 s.
        // The fade runs for 2 s, so the badge reaches its final size halfway through the fade-in.
        ScaleAnimation scale = new ScaleAnimation(4f, 1f, 4f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scale.setDuration(1000);
        scale.setInterpolator(Interpolators.getInterpolator(8));
        animationSet.addAnimation(alpha);
        animationSet.addAnimation(scale);
        ivBadge.startAnimation(animationSet);

    }
}
