// Stand-in for Firebase App Indexing's Indexable: a document the device's search index holds.
package com.google.firebase.appindexing

class Indexable internal constructor(val name: String?, val url: String?)
