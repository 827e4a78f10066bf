/*
 * Pops up a bonus notice showing the points and title from the first entry of a JSON array.
 * displayBonusScreen fills in the text, runs the entry animation on the centre block and schedules
 * the whole overlay to hide after ANIM_DUR_LIFETIME; a tap hides it sooner. The return value tells
 * the caller how long the overlay stays up, or 0 when nothing was shown.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvalor.playablo.R;
import com.cyterix.decider.base.utils.Interpolators;

import org.json.JSONArray;
import org.json.JSONObject;

public class BonusScreen extends RelativeLayout {


    /**
     * Display time in milliseconds, which displayBonusScreen also returns.
     */
    public static final int ANIM_DUR_LIFETIME = 5000;
    private TextView tvBonuPointsValue;
    private TextView tvBonusDesc;
    private View bonusCenterContent, bonusScreenContent;

    public BonusScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_bonus_screen, this);
        bonusScreenContent = findViewById(R.id.bonusScreenContent);
        tvBonuPointsValue = (TextView) findViewById(R.id.tvBonuPointsValue);
        tvBonusDesc = (TextView) findViewById(R.id.tvBonusDesc);
        bonusCenterContent = findViewById(R.id.bonusCenterContent);
        bonusScreenContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bonusScreenContent.setVisibility(GONE);
            }
        });
    }

    public int displayBonusScreen(JSONArray ja) {
        // Null or empty input shows nothing and returns 0.
        if (ja == null || ja.length() == 0) return 0;
        try {
            // Only the first entry is used. Example: {"bonus_points":50,"bonus_title":"Streak"}
            // shows "50" and "Streak" and returns 5000.
            JSONObject jo = ja.getJSONObject(0);
            // A missing or non-numeric key throws here, before anything becomes visible, so the
            // catch block leads to a return of 0.
            int bonusPoints = jo.getInt("bonus_points");
            String bonusTitle = jo.getString("bonus_title");
            tvBonuPointsValue.setText(bonusPoints + "");
            tvBonusDesc.setText(bonusTitle);
            animateBonusView();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This fires even if a tap already hid the overlay; setting GONE again changes
                    // nothing.
                    bonusScreenContent.setVisibility(GONE);
                }
            }, ANIM_DUR_LIFETIME);
            return ANIM_DUR_LIFETIME;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void animateBonusView() {
        bonusScreenContent.setVisibility(VISIBLE);
        AnimationSet animationSet = new AnimationSet(false);
        AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
        alpha.setDuration(1500);
        // The centre content shrinks from four times its size to normal around its middle in 1 s,
        // while fading in over 1.5 s.
        ScaleAnimation scale = new ScaleAnimation(4f, 1f, 4f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scale.setDuration(1000);
        scale.setInterpolator(Interpolators.getInterpolator(8));
        animationSet.addAnimation(alpha);
        animationSet.addAnimation(scale);
        bonusCenterContent.startAnimation(animationSet);
    }
}
