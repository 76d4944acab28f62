/*
 * A provider list row; the short constructor fixes the type to TYPE_PROVIDER.
 */
package app.weather.settings

open class ProviderItem : LocationProviderItem {

    constructor(id: String, name: String, message: String?) : this(ItemType.TYPE_PROVIDER, id, name, message)

    constructor(type: ItemType, id: String, name: String, message: String?) : super(type, id, name, message)
}
