// Stand-in for Firebase App Indexing's Indexable builder (see FirebaseAppIndex).
package com.google.firebase.appindexing.builders

import com.google.firebase.appindexing.Indexable

class IndexableBuilder {
    private var name: String? = null
    private var url: String? = null

    fun setName(name: String): IndexableBuilder {
        this.name = name
        return this
    }

    fun setUrl(url: String): IndexableBuilder {
        this.url = url
        return this
    }

    fun build(): Indexable = Indexable(name, url)
}
