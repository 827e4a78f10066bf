/*
 * Resumes the most recently played quiz when an animation on the homepage ends. The first entry of
 * the homepage's last-played list sets the stored quiz mode and picks a category-based mode id. A
 * MountainLevelsAsyncTask is then started concurrently for that entry's category.
 */
package com.evvalor.playablo.activities;

import android.view.animation.Animation;

import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.EnumCategoryCode;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;

class HomepageActivityLastPlayedClosure implements Animation.AnimationListener {


    final HomepageActivity homepage;

    HomepageActivityLastPlayedClosure(HomepageActivity activity) {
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
        // A null or empty list makes this callback do nothing; otherwise only element 0 is read.
        if (homepage.arrLastPlayed != null && homepage.arrLastPlayed.size() > 0) {
            // Quiz mode 2 for practice, 1 otherwise
            if (homepage.arrLastPlayed.get(0).getMode() == CommonData.QuizModeType.PRACTICE) {
                homepage.storageManager.setSelectedQuizMode(2);
            } else {
                homepage.storageManager.setSelectedQuizMode(1);
            }

            int quizModeId;
            // Subject maps to 1, topics to 2, and any other category code to 3. For example, a
            // topics entry starts the task with quizModeId 2.
            if (homepage.arrLastPlayed.get(0).getCategoryCode().equals(EnumCategoryCode.SUBJECT.getCategory())) {
                quizModeId = 1;
            } else if (homepage.arrLastPlayed.get(0).getCategoryCode().equals(EnumCategoryCode.TOPICS.getCategory())) {
                quizModeId = 2;
            } else {
                quizModeId = 3;
            }
            AsyncTaskExecutor.executeConcurrently(
                    homepage.new MountainLevelsAsyncTask(homepage.arrLastPlayed.get(0).getCategoryId(), quizModeId));

        }
    }

}
