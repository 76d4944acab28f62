// Stand-in for Firebase App Indexing's on-device index: it keeps the documents by url.
package com.google.firebase.appindexing

import android.content.Context
import com.google.android.gms.tasks.Task

class FirebaseAppIndex private constructor() {
    private val documents = LinkedHashMap<String?, Indexable>()

    /**
     * Adds the documents, replacing those with the same url.
     */
    fun update(vararg indexables: Indexable): Task<Void> {
        for (indexable in indexables) {
            documents[indexable.url] = indexable
        }
        return Task.forResult(null)
    }

    companion object {
        private val instance = FirebaseAppIndex()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAppIndex = instance
    }
}
