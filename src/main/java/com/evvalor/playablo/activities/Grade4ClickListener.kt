/*
 * Handles the grade 4 choice: it looks up the id for "4" on board 4, saves it for back navigation,
 * records the name and redraws the view.
 */
package com.evvalor.playablo.activities

import android.view.View

internal class Grade4ClickListener(private val observer: ChildSignUpActivityGetGradeClosure) : View.OnClickListener {

    override fun onClick(view: View?) {
        observer.activity.gradeSelected  = observer.activity.storageManager.getGradeId("4", 4)
        observer.activity.storageManager.setGradeOnBackPressed(observer.activity.gradeSelected)
        observer.activity.gradeNameSelected="4"
        observer.activity.setView()


    }

}
