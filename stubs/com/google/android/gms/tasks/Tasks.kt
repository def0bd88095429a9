// Stand-in for Google Play services' tasks: a task that already holds its result.
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T?)
}

class Task<T>(private val result: T?) {
    // Like the real call, the result is delivered later on the main thread.
    fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<T>) = apply {
        // The listener runs even if the activity has stopped by then, whereas the real
        // activity-scoped listener is removed in onStop.
        Handler(Looper.getMainLooper()).post { listener.onSuccess(result) }
    }
}
