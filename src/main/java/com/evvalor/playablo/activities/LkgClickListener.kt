/*
 * Handles the LKG choice: it looks up the id for "LKG" on board 4, saves it for back navigation,
 * records the name and redraws the view.
 */
package com.evvalor.playablo.activities

import android.view.View

internal class LkgClickListener(private val observer: ChildSignUpActivityGetGradeClosure) : View.OnClickListener {

    override fun onClick(view: View?) {
        observer.activity.gradeSelected  = observer.activity.storageManager.getGradeId("LKG", 4)
        observer.activity.storageManager.setGradeOnBackPressed(observer.activity.gradeSelected)
        observer.activity.gradeNameSelected="LKG"
        observer.activity.setView()


    }

}
