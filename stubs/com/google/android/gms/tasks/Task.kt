// Stand-in for Play services tasks, written from the project's callers: a result delivered on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

/** Runs [work] once, on the main thread, when the first listener is added. */
class Task<T>(work: () -> T) {
    private val result by lazy { runCatching(work) }
    private val main = Handler(Looper.getMainLooper())

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply {
        main.post { result.onSuccess(listener) }
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = apply {
        main.post { (result.exceptionOrNull() as? Exception)?.let(listener) }
    }
}

class CancellationToken {
    var isCancellationRequested = false
        internal set
}

class CancellationTokenSource {
    val token = CancellationToken()

    fun cancel() {
        token.isCancellationRequested = true
    }
}
