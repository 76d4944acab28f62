/*
 * Array adapter listing NamedItem objects, each shown by its toString name.
 */
package app.host

import android.content.Context
import android.widget.ArrayAdapter

class MenuAdapter(context: Context, resource: Int, textViewResourceId: Int, objects: Array<NamedItem>) : ArrayAdapter<NamedItem>(context, resource, textViewResourceId, objects)
