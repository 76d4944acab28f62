// Stands in for the Google/Huawei account sign-in of the comments: no account service here, so sign-in ends signed out.
package commentsmodel

import androidx.lifecycle.ViewModel

class SignInViewModel : ViewModel() {
    var onProgressChange: ((Boolean) -> Unit)? = null

    fun signIn() {
        onProgressChange?.invoke(false)
    }

    fun dispose() {
        onProgressChange = null
    }
}
