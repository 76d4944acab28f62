// Stand-in for Firebase App Indexing's user actions log: it keeps the actions still running.
package com.google.firebase.appindexing

import android.content.Context
import com.google.android.gms.tasks.Task

class FirebaseUserActions private constructor() {
    private val running = ArrayList<Action>()

    fun start(action: Action): Task<Void> {
        running.add(action)
        return Task.forResult(null)
    }

    fun end(action: Action): Task<Void> {
        running.remove(action)
        return Task.forResult(null)
    }

    companion object {
        private val instance = FirebaseUserActions()

        @JvmStatic
        fun getInstance(context: Context): FirebaseUserActions = instance
    }
}
