/*
 * Runs GetGradeAndBoardAysnc's doInBackground directly on the worker's background thread through
 * an anonymous subclass. It then judges the outcome only by whether StorageManager's grade map is
 * empty afterward.
 */
package com.evvalor.playablo.workmanager

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.cyterix.decider.base.config.StorageManager
import com.evvalor.playablo.tasks.GetGradeAndBoardAysnc

/** Fetches the boards' grades into StorageManager, as GetGradeAndBoardAysnc does; fails when none came. */
class GetGradeWorker(mContext: Context, workerParams: WorkerParameters) : Worker(mContext, workerParams) {
    private val gradeLoader = object : GetGradeAndBoardAysnc(mContext) {
        fun load() {
            doInBackground()
        }
    }

    override fun doWork(): Result {
        gradeLoader.load()
        return if (StorageManager.getInstance(applicationContext).gradeMap.isEmpty()) Result.failure() else Result.success()
    }
}
