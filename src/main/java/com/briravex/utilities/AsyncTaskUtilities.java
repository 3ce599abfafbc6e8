package com.briravex.utilities;

import android.os.AsyncTask;

public class AsyncTaskUtilities {
	/**
	 * Runs the task on the thread pool, so it does not wait behind other tasks. It gets no
	 * parameters: a null array, which any task's parameter type accepts.
	 */
	@SuppressWarnings("unchecked")
	public static void execute(AsyncTask task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
	}
}
