package yo.tv

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * The label of a location search result row on TV; it is selected while its row has focus.
 */
class LocationSearchResultTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs)
