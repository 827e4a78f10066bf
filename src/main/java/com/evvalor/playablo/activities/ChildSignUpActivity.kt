package com.evvalor.playablo.activities

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.cyterix.decider.base.BaseActivity
import com.evvalor.playablo.R
import com.evvalor.playablo.workmanager.GetGradeWorker

/**
 * Sign-up of a new parent after the OTP login: the child's name and grade, then "Start Free Trial"
 * registers the parent with this first child (RegisterWorker) and opens the home page.
 */
class ChildSignUpActivity : BaseActivity() {
    /** Grade id of the chosen chip; 0 while none is chosen (the submit closure asks for one then). */
    var gradeSelected = 0
    var gradeNameSelected = ""

    private val gradeViews = linkedMapOf(
        "NUR" to R.id.tv_nur, "LKG" to R.id.tv_lkg, "UKG" to R.id.tv_ukg,
        "1" to R.id.tv_grade1, "2" to R.id.tv_grade2, "3" to R.id.tv_grade3, "4" to R.id.tv_grade4,
        "5" to R.id.tv_grade5, "6" to R.id.tv_grade6, "7" to R.id.tv_grade7, "8" to R.id.tv_grade8,
        "9" to R.id.tv_grade9, "10" to R.id.tv_grade10
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_child_sign_up)

        val getGradeWorker = OneTimeWorkRequest.from(GetGradeWorker::class.java)
        WorkManager.getInstance(mContext).enqueue(getGradeWorker)
        WorkManager.getInstance(mContext).getWorkInfoByIdLiveData(getGradeWorker.id)
            .observeForever(ChildSignUpActivityGetGradeClosure(this))

        findViewById<Button>(R.id.btn_startTrial).setOnClickListener(ChildSignUpActivityOnCreateClosure(this))
        setView()
    }

    /** Shows the chosen grade chip as selected and the others as normal. */
    internal fun setView() {
        for ((name, id) in gradeViews) {
            val chip = findViewById<TextView>(id)
            val selected = name == gradeNameSelected
            chip.setBackgroundResource(if (selected) R.drawable.selected_grade_bkg else R.drawable.grade_bkg)
            chip.setTextColor(ContextCompat.getColor(mContext, if (selected) R.color.white else R.color.grey))
        }
    }
}
