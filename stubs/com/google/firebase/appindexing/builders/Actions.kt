// Stand-in for Firebase App Indexing's Action builders (see FirebaseUserActions).
package com.google.firebase.appindexing.builders

import com.google.firebase.appindexing.Action

object Actions {
    @JvmStatic
    fun newView(name: String, url: String): Action = Action("ViewAction", name, url)
}
