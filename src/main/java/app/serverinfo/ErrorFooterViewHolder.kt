/*
 * Binds the error footer row: it hides the progress view and labels a retry button that calls the
 * listener given at construction. The failure text is shown only when a message exists.
 */
package app.serverinfo

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.resources2.ViewIds
import i18n.Localizer
import viewutil.TextViewUtil

internal class ErrorFooterViewHolder(
    itemView: View, private val message: String?,
    private val retryListener: OnRetryListener?
) : FooterViewHolder(itemView) {

    interface OnRetryListener {
        fun onRetry()
    }

    override fun bind() {
        val failureText: TextView = itemView.findViewById(ViewIds.failureText)

        val progress = itemView.findViewById<View>(ViewIds.progress)
        TextViewUtil.setVisible(progress, false)

        val button = itemView.findViewById<Button>(ViewIds.retryButton)
        button.text = Localizer.localize("Retry")
        // With a null listener, a tap does nothing.
        button.setOnClickListener { retryListener?.onRetry() }

        TextViewUtil.setVisible(failureText, message != null)
        if (message != null) {
            failureText.text = message
        }
    }
}
