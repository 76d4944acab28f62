// Stands in for the Google/Huawei account sign-in of the comments: no account service here; sign-in hands over the access token of one local account.
package commentsmodel

import android.content.Intent
import androidx.lifecycle.ViewModel
import com.squareup.picasso.Picasso

class SignInViewModel : ViewModel() {
    var onProgressChange: ((Boolean) -> Unit)? = null
    private var imageLoader: Picasso? = null
    private var toastListener: ((String?, Int) -> Unit)? = null
    private var enabledListener: ((Boolean?) -> Unit)? = null
    private var textListener: ((String?) -> Unit)? = null
    private var onRequestSignIn: (() -> Unit)? = null
    private var intentLauncher: ((Intent?, Int?) -> Unit)? = null

    /**
     * The local account is signed in at once: its access token goes to the text listener, which
     * signs the commenter in with the comment server.
     */
    fun signIn() {
        onProgressChange?.invoke(true)
        enabledListener?.invoke(true)
        textListener?.invoke(ACCESS_TOKEN)
        enabledListener?.invoke(false)
        onProgressChange?.invoke(false)
    }

    fun dispose() {
        onProgressChange = null
        imageLoader = null
        toastListener = null
        enabledListener = null
        textListener = null
        onRequestSignIn = null
        intentLauncher = null
    }

    fun setImageLoader(loader: Picasso) {
        imageLoader = loader
    }

    fun setToastListener(listener: (String?, Int) -> Unit) {
        toastListener = listener
    }

    fun setEnabledListener(listener: (Boolean?) -> Unit) {
        enabledListener = listener
    }

    fun setTextListener(listener: (String?) -> Unit) {
        textListener = listener
    }

    fun setOnRequestSignIn(callback: () -> Unit) {
        onRequestSignIn = callback
    }

    fun setIntentLauncher(launcher: (Intent?, Int?) -> Unit) {
        intentLauncher = launcher
    }

    /**
     * There is no account to sign out of.
     */
    fun signOutAccount() {
    }

    /**
     * No account activity is ever started, so no result is this model's.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    companion object {
        /**
         * The local account's access token; the local server's sign-in callback accepts it.
         */
        const val ACCESS_TOKEN = "local-account"
    }
}
