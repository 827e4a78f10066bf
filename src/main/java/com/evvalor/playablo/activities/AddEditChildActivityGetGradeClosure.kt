/*
 * Observes a WorkManager job's WorkInfo. Once the work succeeds, it wires the thirteen grade views
 * of AddEditChildActivity (grades 1 to 10, NUR, LKG and UKG) so that a tap records the chosen
 * grade. A failed job shows a no-connection toast, and null info or any other state does nothing.
 * Each listener looks up the grade id from its label, stores that id on the activity and in
 * storage, saves the label, then calls setView.
 */
package com.evvalor.playablo.activities

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import com.evvalor.playablo.R

/**
 * Keeps a reference to the activity while registered and reads and writes its grade fields and
 * storageManager directly.
 */
internal class AddEditChildActivityGetGradeClosure(private val activity: AddEditChildActivity): Observer<WorkInfo?> {
    /**
     * This can run several times as the work changes state. A repeated SUCCEEDED update only
     * replaces each listener with an identical one, because a view keeps a single click listener.
     */
    override fun onChanged(info: WorkInfo?) {
        // Only FAILED is treated as a connection problem. CANCELLED, BLOCKED, ENQUEUED and RUNNING
        // fall to the else branch and change nothing.
        if (info != null && info.state == WorkInfo.State.FAILED) {
            activity.showToast("No Internet Connection")
        } else {
            // Listeners are attached only here, so until the work succeeds, taps on these views
            // make no grade selection through this class.
            if (info != null && info.state == WorkInfo.State.SUCCEEDED) {
                activity.findViewById<TextView>(R.id.tv_grade1)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // getGradeId turns the label, here "1", into its stored id. The second
                            // argument is 4 in every call in this file.
                            activity.gradeSelected = activity.storageManager.getGradeId("1", 4)
                            // The id is copied to storage at once, so after every tap storage and
                            // gradeSelected hold the same value, and a later tap overwrites both.
                            activity.storageManager.gradeOnBackPressed = activity.gradeSelected
                            // The label is kept apart from the id: gradeNameSelectd holds the raw
                            // text, e.g. "1", while gradeSelected holds whatever getGradeId
                            // returned for it.
                            activity.gradeNameSelectd = "1"
                            // setView comes last so that it sees the id, its stored copy and the
                            // label already updated.
                            activity.setView()
                        }
                    })
                // Grades 2 to 10 repeat the grade 1 steps and differ only in the view id and the
                // label. Any change to the selection steps must be made in all thirteen listeners.
                activity.findViewById<TextView>(R.id.tv_grade2)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            activity.gradeSelected = activity.storageManager.getGradeId("2", 4)
                            activity.storageManager.gradeOnBackPressed = activity.gradeSelected
                            activity.gradeNameSelectd = "2"
                            activity.setView()
                        }
                    })
                activity.findViewById<TextView>(R.id.tv_grade3)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            activity.gradeSelected = activity.storageManager.getGradeId("3", 4)
                            activity.storageManager.gradeOnBackPressed = activity.gradeSelected
                            activity.gradeNameSelectd = "3"
                            activity.setView()
                        }
                    })
                activity.findViewById<TextView>(R.id.tv_grade4)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            activity.gradeSelected = activity.storageManager.getGradeId("4", 4)
                            activity.storageManager.gradeOnBackPressed = activity.gradeSelected
                            activity.gradeNameSelectd = "4"
                            activity.setView()
                        }
                    })
                activity.findViewById<TextView>(R.id.tv_grade5)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            activity.gradeSelected = activity.storageManager.getGradeId("5", 4)
                            activity.storageManager.gradeOnBackPressed = activity.gradeSelected
                            activity.gradeNameSelectd = "5"
                            activity.setView()
                        }
                    })
                activity.findViewById<TextView>(R.id.tv_grade6)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            activity.gradeSelected = activity.storageManager.getGradeId("6", 4)
                            activity.storageManager.gradeOnBackPressed = activity.gradeSelected
                            activity.gradeNameSelectd = "6"
                            activity.setView()
                        }
                    })
                activity.findViewById<TextView>(R.id.tv_grade7)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            activity.gradeSelected = activity.storageManager.getGradeId("7", 4)
                            activity.storageManager.gradeOnBackPressed = activity.gradeSelected
                            activity.gradeNameSelectd = "7"
                            activity.setView()
                        }
                    })
                activity.findViewById<TextView>(R.id.tv_grade8)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            activity.gradeSelected = activity.storageManager.getGradeId("8", 4)
                            activity.storageManager.gradeOnBackPressed = activity.gradeSelected
                            activity.gradeNameSelectd = "8"
                            activity.setView()
                        }
                    })
                activity.findViewById<TextView>(R.id.tv_grade9)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            activity.gradeSelected = activity.storageManager.getGradeId("9", 4)
                            activity.storageManager.gradeOnBackPressed = activity.gradeSelected
                            activity.gradeNameSelectd = "9"
                            activity.setView()
                        }
                    })
                activity.findViewById<TextView>(R.id.tv_grade10)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // The label "10" is passed as text like the others, so getGradeId must
                            // match the whole string "10".
                            activity.gradeSelected = activity.storageManager.getGradeId("10", 4)
                            activity.storageManager.gradeOnBackPressed = activity.gradeSelected
                            activity.gradeNameSelectd = "10"
                            activity.setView()
                        }
                    })
                activity.findViewById<TextView>(R.id.tv_nur)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // The pre-primary views pass the uppercase labels NUR, LKG and UKG, so
                            // getGradeId receives these exact strings and gradeNameSelectd stores
                            // them unchanged.
                            activity.gradeSelected = activity.storageManager.getGradeId("NUR", 4)
                            activity.storageManager.gradeOnBackPressed = activity.gradeSelected
                            activity.gradeNameSelectd = "NUR"
                            activity.setView()
                        }
                    })
                activity.findViewById<TextView>(R.id.tv_lkg)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            activity.gradeSelected = activity.storageManager.getGradeId("LKG", 4)
                            activity.storageManager.gradeOnBackPressed = activity.gradeSelected
                            activity.gradeNameSelectd = "LKG"
                            activity.setView()
                        }
                    })
                activity.findViewById<TextView>(R.id.tv_ukg)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // UKG is the last view wired. Adding a grade means adding another
                            // block inside the SUCCEEDED branch.
                            activity.gradeSelected = activity.storageManager.getGradeId("UKG", 4)
                            activity.storageManager.gradeOnBackPressed = activity.gradeSelected
                            activity.gradeNameSelectd = "UKG"
                            activity.setView()
                        }
                    })
            }
        }
    }
}
