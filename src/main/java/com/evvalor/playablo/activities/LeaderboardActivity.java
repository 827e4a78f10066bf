/*
 * Hosts a two-tab screen that shows the current child's leaderboard or achievements in a single
 * fragment container. onCreate looks up the child detail for the stored current child id, selects
 * tab 0 and shows the leaderboard. The tab listener then swaps the container's fragment by
 * position, and each fragment is created once and reused on later switches.
 */
package com.evvalor.playablo.activities;

import android.os.Bundle;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.fragments.FragmentAchievements;
import com.evvalor.playablo.fragments.FragmentChildLeaderboard;
import com.evvalor.playablo.views.ParentIndicatorTabViews;
import com.cyterix.decider.base.BaseActivity;

public class LeaderboardActivity extends BaseActivity {


    private FragmentChildLeaderboard fragmentChildLeaderBoard;
    private ParentIndicatorTabViews parentIndicatorTabs;
    private String currentChildId;
    private ChildDetail childDetail;
    private FragmentAchievements fragmentAchievements;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);
        currentChildId = storageManager.getCurrentChildId();
        // Cached once; both bind methods return without showing anything while this is null.
        childDetail = CommonData.getChildDetail(mContext, currentChildId);
        parentIndicatorTabs = findViewById(R.id.parentIndicatorTabs);
        parentIndicatorTabs.setSelectedButton(0);
        parentIndicatorTabs.setTabListener(mtabListener);
        bindChildLeaderBoard();
    }

    /**
     * Only positions 0 and 1 act; any other position is ignored.
     */
    private ParentIndicatorTabViews.QuizTypeTabListener mtabListener = tabPosition -> {
        if (tabPosition == 0) {
            bindChildLeaderBoard();

        } else if (tabPosition == 1) {
            // The achievements tab looks up the child detail again using the id stored at tap
            // time, and the bind method then also checks the cached value.
            if (CommonData.getChildDetail(mContext, storageManager.getCurrentChildId()) == null)
                return;
            bindChildAchievement();
        }
    };

    private void bindChildLeaderBoard() {
        if (childDetail == null)
            return;
        if (fragmentChildLeaderBoard == null)
            fragmentChildLeaderBoard = new FragmentChildLeaderboard();
        // commitAllowingStateLoss lets the swap run even after the activity state was saved,
        // though such a change may be lost on restore.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mfragmentContainer, fragmentChildLeaderBoard, "")
                .commitAllowingStateLoss();
    }


    private void bindChildAchievement() {
        if (childDetail == null) return;
        if (fragmentAchievements == null)
            fragmentAchievements = new FragmentAchievements();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mfragmentContainer, fragmentAchievements)
                .commitAllowingStateLoss();
    }
}
