/*
 * Runs each submitted task on AsyncTask's shared thread pool, not the default serial executor.
 */
package com.ralvavan.utils;

import android.os.AsyncTask;

/**
 * AsyncTask whose submissions run in parallel.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final void submit(Params... params) {
		executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}
}
