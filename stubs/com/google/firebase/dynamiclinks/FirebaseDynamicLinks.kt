// Stand-in for Firebase Dynamic Links: the link service can't be reached, so no short link is made.
package com.google.firebase.dynamiclinks

/**
 * Hands out link builders; a short link request fails as the service is unreachable.
 */
class FirebaseDynamicLinks private constructor() {
    fun createDynamicLink(): DynamicLink.Builder = DynamicLink.Builder()

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = instance
    }
}
