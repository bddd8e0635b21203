package com.velvatra.ui.fragments

import android.os.AsyncTask
import androidx.fragment.app.Fragment

/** Holds a running file search (tag "async_helper") so that it outlives its screen. */
class SearchWorkerFragment : Fragment() {
    @Suppress("DEPRECATION")
    lateinit var searchAsyncTask: AsyncTask<String, String, Unit>
}
