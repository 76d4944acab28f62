package resources

import android.content.Context
import xml.XmlLocator

/**
 * An XML file packaged as the Android resource [resId].
 */
class ResourceXmlLocator(val context: Context, val resId: Int) : XmlLocator
