package com.cyterix.decider.base.utils;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks in parallel on the thread pool instead of the default serial executor.
 */
public class AsyncTaskExecutor {

	@SafeVarargs
	public static <P> void executeConcurrently(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
