package com.velvatra.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Runs doInBackground on a worker thread; onPreExecute runs on the calling thread and
 * onPostExecute on the main thread.
 */
abstract class BaseAsyncTask<P, R> {
    open fun onPreExecute() {}

    abstract fun doInBackground(vararg params: P): R

    open fun onPostExecute(result: R) {}

    fun execute(vararg params: P) = executeOnExecutor(EXECUTOR, *params)

    fun executeOnExecutor(executor: Executor, vararg params: P) {
        onPreExecute()
        executor.execute {
            val result = doInBackground(*params)
            Handler(Looper.getMainLooper()).post { onPostExecute(result) }
        }
    }

    companion object {
        private val EXECUTOR: Executor = Executors.newCachedThreadPool()
    }
}
