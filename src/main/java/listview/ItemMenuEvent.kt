package listview

import android.view.View

/**
 * A list item's menu was asked for; [anchor] is the view the menu opens at.
 */
class ItemMenuEvent(val item: Any, val anchor: View)
