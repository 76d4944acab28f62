// Stand-in for Firebase App Indexing's Indexable builders (see FirebaseAppIndex).
package com.google.firebase.appindexing.builders

import com.google.firebase.appindexing.Indexable

object Indexables {
    @JvmStatic
    fun digitalDocumentBuilder(): IndexableBuilder = IndexableBuilder()
}
