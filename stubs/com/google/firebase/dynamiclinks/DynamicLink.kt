// Stand-in for Firebase Dynamic Links' link builder (see FirebaseDynamicLinks).
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import java.io.IOException

/**
 * A long dynamic link: the deep link, the domain prefix and the platform parameters.
 */
class DynamicLink private constructor() {
    class Builder {
        private var link: Uri? = null
        private var domainUriPrefix: String? = null

        fun setLink(link: Uri): Builder {
            this.link = link
            return this
        }

        fun setDomainUriPrefix(prefix: String): Builder {
            domainUriPrefix = prefix
            return this
        }

        fun setAndroidParameters(parameters: AndroidParameters): Builder = this

        fun setIosParameters(parameters: IosParameters): Builder = this

        /**
         * Fails: the short link service is not reachable from here.
         */
        fun buildShortDynamicLink(suffix: Int): Task<ShortDynamicLink> =
            Task.forException(IOException("Dynamic link service unreachable: $domainUriPrefix/?link=$link"))
    }

    class AndroidParameters private constructor(val minimumVersion: Int) {
        class Builder {
            private var minimumVersion = 0

            fun setMinimumVersion(version: Int): Builder {
                minimumVersion = version
                return this
            }

            fun build(): AndroidParameters = AndroidParameters(minimumVersion)
        }
    }

    class IosParameters private constructor(val bundleId: String) {
        class Builder(private val bundleId: String) {
            fun build(): IosParameters = IosParameters(bundleId)
        }
    }
}
