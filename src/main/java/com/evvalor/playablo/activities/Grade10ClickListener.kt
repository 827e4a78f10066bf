/*
 * Handles the grade 10 choice: it looks up the id for "10" on board 4, saves it for back
 * navigation, records the name and redraws the view.
 */
package com.evvalor.playablo.activities

import android.view.View

internal class Grade10ClickListener(private val observer: ChildSignUpActivityGetGradeClosure) : View.OnClickListener {

    override fun onClick(view: View?) {
        observer.activity.gradeSelected  = observer.activity.storageManager.getGradeId("10", 4)
        observer.activity.storageManager.setGradeOnBackPressed(observer.activity.gradeSelected)
        observer.activity.gradeNameSelected="10"
        observer.activity.setView()


    }

}
