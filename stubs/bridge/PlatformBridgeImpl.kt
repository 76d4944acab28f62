// Stand-in for Firebase Remote Config: it holds the in-app defaults and fetches nothing.
package bridge

import app.services.PlatformBridge
import org.xmlpull.v1.XmlPullParser
import resources.ResourceXmlLocator
import rs.lib.mp.task.Task2
import xml.XmlLocator

/**
 * Values come from the defaults XML (Firebase's defaultsMap of key/value entries); a download
 * finishes at once and leaves them as they are.
 */
class PlatformBridgeImpl : PlatformBridge {
    private val values = HashMap<String, String>()

    override fun loadXml(xmlLocator: XmlLocator): Task2 = object : Task2() {
        override fun doStart() {
            if (xmlLocator is ResourceXmlLocator) {
                readDefaults(xmlLocator)
            }
            done()
        }
    }

    private fun readDefaults(locator: ResourceXmlLocator) {
        val parser = locator.context.resources.getXml(locator.resId)
        var key: String? = null
        var tag: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    tag = parser.name
                    // An empty value is the empty string, as the text below is then not reported.
                    if (tag == "value") key?.let { values[it] = "" }
                }
                XmlPullParser.END_TAG -> tag = null
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> key?.let { values[it] = parser.text.trim() }
                }
            }
        }
        parser.close()
    }

    override fun setEnabled(enabled: Boolean) {
    }

    override fun createDelayTask(delayMs: Long): Task2 = object : Task2() {
        override fun doStart() {
            done()
        }
    }

    override fun containsKey(key: String): Boolean = values.containsKey(key)

    override fun getLong(key: String): Long = values[key]?.toLongOrNull() ?: 0L

    override fun flush() {
    }

    override fun getString(key: String): String? = values[key]
}
