// Stand-in for Firebase App Indexing's Action: a user action on an indexed page.
package com.google.firebase.appindexing

class Action internal constructor(val type: String, val name: String, val url: String)
