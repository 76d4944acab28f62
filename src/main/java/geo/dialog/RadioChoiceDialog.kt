/*
 * Builds an AlertDialog listing the view model's radio items, marks the one whose id equals
 * selectedId, and writes each pick back to selectedId. When closeOnSelect is false, an inflated OK
 * button closes the dialog; when it is true, a pick closes it. Listeners are attached to the
 * builder before the dialog exists, so they call a dismiss lambda that is filled in after
 * create(). The private adapter keeps the items' selected flags in step with the clicked row and
 * draws each row from them.
 */
package geo.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import yo.app.R
import i18n.Localizer
import rs.lib.mp.ui.RadioItem
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel

class RadioChoiceDialog(
    private val viewModel: GeoLandscapeBindingDialogViewModel,
    private val activity: Activity
) {
    /**
     * Read only inside createDialog, so it must be set before that call.
     */
    @JvmField
    var closeOnSelect = false

    fun createDialog(): Dialog {
        // A no-op until it is replaced once the dialog has been created.
        var dismissDialogAction: () -> Unit = { }

        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setCancelable(true)
        dialogBuilder.setTitle(viewModel.title)

        // OK button, shown when picking an item does not close the dialog
        if (!closeOnSelect) {
            val view = activity.layoutInflater.inflate(R.layout.dialog_ok_button, null)
            dialogBuilder.setView(view)

            val okButton = view.findViewById<Button>(R.id.ok_button)
            okButton.text = Localizer.translate("OK")
            okButton.setOnClickListener { dismissDialogAction() }
        }

        val items = viewModel.items
        for (item in items) {
            // If no id matches, no row shows as checked.
            item.selected = item.id == viewModel.selectedId.value
        }

        val adapter = RadioItemAdapter(activity, R.layout.radio_choice_item, items)
        // Rows draw their radios from each item's selected flag in getView, and the position
        // indexes the same items list.
        dialogBuilder.setSingleChoiceItems(adapter, 0) { _, position ->
            adapter.setSelectedPosition(position)
            val item = items[position]
            viewModel.selectedId.value = item.id
            if (closeOnSelect) {
                dismissDialogAction()
            }
        }

        val dialog = dialogBuilder.create()
        dismissDialogAction = { dialog.dismiss() }

        return dialog
    }

    private class RadioItemAdapter(
        context: Context,
        resource: Int,
        private val items: List<RadioItem>
    ) : ArrayAdapter<RadioItem>(context, resource, items) {

        /**
         * Exactly one flag ends up true; for example, position 2 of 4 gives false, false, true,
         * false.
         */
        fun setSelectedPosition(position: Int) {
            for (i in items.indices) {
                items[i].selected = i == position
            }
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row view when one is given.
            val view = convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.radio_choice_item, parent, false)

            val left = context.resources.getDimensionPixelSize(R.dimen.list_item_padding_left)
            val right = context.resources.getDimensionPixelSize(R.dimen.list_item_padding_right)
            val top = context.resources.getDimensionPixelSize(R.dimen.list_item_padding_vertical)
            // The vertical padding is applied to both the top and the bottom.
            view.setPadding(left, top, right, top)

            val item = getItem(position) ?: throw IllegalStateException("Required value was null.")

            view.findViewById<TextView>(R.id.title).text = item.title
            // A null summary becomes empty text, and the caption is hidden.
            val captionText = item.summary?.toString() ?: ""
            val captionView = view.findViewById<TextView>(R.id.summary).apply {
                text = Html.fromHtml(captionText)
                visibility = if (TextUtils.isEmpty(item.summary)) View.GONE else View.VISIBLE
            }

            val radioButton = view.findViewById<RadioButton>(R.id.radio).apply {
                isChecked = item.selected
                // The radio is not clickable or focusable, so taps reach the list's choice
                // listener.
                isClickable = false
                isFocusable = false
            }

            view.tag = item
            return view
        }

    }
}
