package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.YoModel

/**
 * The billing state of the model, saved with the options.
 */
object BillingOptions : OptionsNode("billing") {
    override fun doReadJson(json: JsonObject?) {
        if (json != null) YoModel.billingModel.readJson(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        YoModel.billingModel.writeJson(parent)
    }
}
