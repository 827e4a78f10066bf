/*
 * Handles the UKG choice: it looks up the id for "UKG" on board 4, saves it for back navigation,
 * records the name and redraws the view.
 */
package com.evvalor.playablo.activities

import android.view.View

internal class UkgClickListener(private val observer: ChildSignUpActivityGetGradeClosure) : View.OnClickListener {

    override fun onClick(view: View?) {
        observer.activity.gradeSelected  = observer.activity.storageManager.getGradeId("UKG", 4)
        observer.activity.storageManager.setGradeOnBackPressed(observer.activity.gradeSelected)
        observer.activity.gradeNameSelected="UKG"
        observer.activity.setView()

    }

}
