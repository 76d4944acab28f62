package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.YoModel

/**
 * The billing state of the model and its licence's own (the trial's start, a local discount),
 * saved with the options.
 */
object BillingOptions : OptionsNode("billing") {
    override fun doReadJson(json: JsonObject?) {
        if (json != null) YoModel.billingModel.readJson(json)
        YoModel.licenseManager.readJson(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        YoModel.billingModel.writeJson(parent)
        YoModel.licenseManager.writeJson(parent)
    }
}
