// Stand-in for Firebase Installations: an installation id made once and kept on the device.
package com.google.firebase.installations

import android.content.Context
import com.google.android.gms.tasks.Task
import core.AppHolder
import java.util.UUID

class FirebaseInstallations private constructor() {
    fun getId(): Task<String?> {
        val prefs = AppHolder.context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_ID, null)
        if (id == null) {
            // A random UUID, unlike the SDK's 22-character Firebase installation ids.
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_ID, id).apply()
        }
        return Task.forResult(id)
    }

    companion object {
        private const val FILE_NAME = "installations"
        private const val KEY_ID = "id"
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance(): FirebaseInstallations = instance
    }
}
