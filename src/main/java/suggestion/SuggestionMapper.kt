package suggestion

import org.json.JSONObject

/**
 * The intent data of a search suggestion: the server's place object as JSON text, which the
 * app's intent parser reads the place id from.
 */
object SuggestionMapper {
    @JvmStatic
    fun map(data: JSONObject): String = data.toString()
}
