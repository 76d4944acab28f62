package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText that tells its listener when the back key closes the soft keyboard, which a plain
 * EditText keeps to itself.
 */
class EditTextWithBackListener @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    interface EditTextImeBackListener {
        /**
         * True when the back press was consumed.
         */
        fun onImeBack(v: EditTextWithBackListener?, text: String?): Boolean
    }

    private var imeBackListener: EditTextImeBackListener? = null

    fun setOnEditTextImeBackListener(listener: EditTextImeBackListener?) {
        imeBackListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            val listener = imeBackListener
            if (listener != null && listener.onImeBack(this, text?.toString())) return true
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
