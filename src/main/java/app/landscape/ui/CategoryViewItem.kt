/*
 * Models one category of landscapes in a list: display flags, layout type and the
 * LandscapeViewItem entries it shows. copy, equals, toJson and fromJson each work field by field,
 * and they hand the items to LandscapeViewItem's own copy, equals and JSON methods. The JSON form
 * nests the items array as a string inside the category object, and fromJson parses that string
 * back. Hashing and stableId rest only on id.
 */
package app.landscape.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class CategoryViewItem(var id: String, var title: String) {
  var isVisible = false
  var items: MutableList<LandscapeViewItem> = ArrayList()
  var showThumbnails: Boolean = true
  var showLink: Boolean = false
  var showRestore: Boolean = false
  var showAdd: Boolean = false
  var isNew: Boolean = false
  var isPremium: Boolean = false
  var layoutType: Int = 1
  var isStub: Boolean = false
  var age: Long = 0
  var bannerAdId: String? = null
  var isServerCategory: Boolean = false
  var showMore: Boolean = true

  val categoryId: String get() = id

  /**
   * Builds a new list of item copies, so changing the copy's list or its items leaves this
   * category's items untouched.
   */
  fun copy(): CategoryViewItem {
    val c = CategoryViewItem(id, title)
    c.showThumbnails = showThumbnails
    c.showLink = showLink
    c.showRestore = showRestore
    c.showAdd = showAdd
    c.isNew = isNew
    c.isPremium = isPremium
    c.layoutType = layoutType
    c.age = age
    c.bannerAdId = bannerAdId
    c.isServerCategory = isServerCategory
    c.showMore = showMore
    c.items = ArrayList(items.size)
    for (item in items) c.items.add(item.copy())
    return c
  }

  /**
   * Widens the id's String hash to Long; equal ids always match, but two different ids can share a
   * value.
   */
  val stableId: Long get() = id.hashCode().toLong()

  override fun equals(other: Any?): Boolean {
    if (other == null) return false
    if (other !is CategoryViewItem) return false
    if (this === other) return true
    // hashCode is the id hash, so this rejects most differing ids before the field checks.
    if (hashCode() != other.hashCode()) return false
    if (title != other.title) return false
    if (showThumbnails != other.showThumbnails) return false
    if (id != other.id) return false
    if (showLink != other.showLink) return false
    if (showRestore != other.showRestore) return false
    if (showAdd != other.showAdd) return false
    if (isNew != other.isNew) return false
    if (isPremium != other.isPremium) return false
    if (layoutType != other.layoutType) return false
    if (isStub != other.isStub) return false
    if (age != other.age) return false
    if (bannerAdId != other.bannerAdId) return false
    if (isServerCategory != other.isServerCategory) return false
    if (showMore != other.showMore) return false
    if (items.size != other.items.size) return false
    // Items must match in the same order; the same items reordered make the categories unequal.
    for (i in items.indices) {
      if (items[i] != other.items[i]) return false
    }
    return true
  }

  override fun hashCode(): Int {
    return id.hashCode()
  }

  override fun toString(): String {
    return "CategoryViewItem: $id, $title, stub=$isStub"
  }

  fun findItemByLandscapeId(landscapeId: String): LandscapeViewItem? {
    return items.firstOrNull { it.landscapeId == landscapeId }
  }

  fun toJson(): String {
    val map = LinkedHashMap<String, JsonElement>()
    JsonHelper.putString(map, "id", id)
    JsonHelper.putString(map, "title", title)
    JsonHelper.putBoolean(map, "showThumbnails", showThumbnails)
    JsonHelper.putBoolean(map, "showLink", showLink)
    JsonHelper.putBoolean(map, "showRestore", showRestore)
    JsonHelper.putBoolean(map, "showAdd", showAdd)
    JsonHelper.putBoolean(map, "isNew", isNew)
    JsonHelper.putBoolean(map, "isPremium", isPremium)
    JsonHelper.putInt(map, "layoutType", layoutType)
    JsonHelper.putLong(map, "age", age)
    JsonHelper.putString(map, "bannerAdId", bannerAdId)
    JsonHelper.putBoolean(map, "isServerCategory", isServerCategory)
    JsonHelper.putBoolean(map, "showMore", showMore)
    // Example: two items become a JsonArray, which is stringified and stored under "items" as a
    // string value, not as a nested array.
    val itemsArr = JsonArray(items.map { it.toJsonObject() })
    JsonHelper.putString(map, "items", JsonHelper.stringify(itemsArr))
    return JsonHelper.stringify(JsonObject(map))
  }

  companion object {
    fun fromJsonString(jsonString: String): CategoryViewItem {
      return fromJson(JsonHelper.parseElement(jsonString))
    }

    fun fromJson(json: JsonElement): CategoryViewItem {
      // A missing id fails checkNotNull with IllegalStateException; a missing title becomes empty.
      val c = CategoryViewItem(checkNotNull(JsonHelper.getString(json, "id")), JsonHelper.getString(json, "title") ?: "")
      // These defaults match the field initializers, so a key absent from the JSON keeps the value
      // a new instance would have.
      c.showThumbnails = JsonHelper.getBoolean(json, "showThumbnails", true)
      c.showLink = JsonHelper.getBoolean(json, "showLink", false)
      c.showRestore = JsonHelper.getBoolean(json, "showRestore", false)
      c.showAdd = JsonHelper.getBoolean(json, "showAdd", false)
      c.isNew = JsonHelper.getBoolean(json, "isNew", false)
      c.isPremium = JsonHelper.getBoolean(json, "isPremium", false)
      c.layoutType = JsonHelper.getInt(json, "layoutType", 1)
      c.age = JsonHelper.getLong(json, "age", 0)
      c.bannerAdId = JsonHelper.getString(json, "bannerAdId")
      c.isServerCategory = JsonHelper.getBoolean(json, "isServerCategory", false)
      c.showMore = JsonHelper.getBoolean(json, "showMore", true)
      // A missing "items" key falls back to "[]", giving an empty list; a null result from
      // parseArray also leaves the list empty.
      val itemsArr = JsonHelper.parseArray(JsonHelper.getString(json, "items") ?: "[]")
      if (itemsArr != null) {
        for (itemElem in itemsArr) {
          c.items.add(LandscapeViewItem.fromJson(itemElem))
        }
      }
      return c
    }
  }
}
