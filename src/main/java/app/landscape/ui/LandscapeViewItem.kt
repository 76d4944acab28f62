/*
 * Describes one landscape cell: ids, category, display flags and optional LandscapeInfo, with
 * copy, equality and a flat JSON form. toJsonObject writes the fields one key each, and fromJson
 * reads them back with defaults that match the field initializers. Hashing uses only landscapeId,
 * while equals checks a subset of display fields and compares info ids only when both sides have
 * info.
 */
package app.landscape.ui

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.landscape.LandscapeInfo

open class LandscapeViewItem(var category: String, var landscapeId: String) {
  var hasNightView: Boolean = false
  var downloads: Long? = null
  @Transient
  var isSelected: Boolean = false
  var showTitle: Boolean = false
  var title: String? = null
  var isLockable: Boolean = false
  var unlocked: Boolean = false
  var thumbnailUrl: String? = null
  var supportsActionMode: Boolean = false
  var isNew: Boolean = false
  var isPremium: Boolean = false
  var isStub: Boolean = false
  var isLoading: Boolean = false
  var needsLoading: Boolean = false
  var isInstalled: Boolean = false
  /**
   * Defaults to landscapeId; fromJson also falls back to the id when the key is missing.
   */
  var shortId: String = landscapeId
  var showComments: Boolean = true
  var timestamp: Long = 0L
  @Transient
  var isFavorite: Boolean = false
  @Transient
  var isOwned: Boolean = false
  @Transient
  var info: LandscapeInfo? = null

  /**
   * Fields not assigned here, such as info, isLoading, isInstalled, isFavorite and isOwned, keep
   * their defaults in the copy.
   */
  fun copy(): LandscapeViewItem {
    val i = LandscapeViewItem(category, landscapeId)
    i.hasNightView = hasNightView
    i.downloads = downloads
    i.isSelected = isSelected
    i.showTitle = showTitle
    i.title = title
    i.isLockable = isLockable
    i.unlocked = unlocked
    i.thumbnailUrl = thumbnailUrl
    i.supportsActionMode = supportsActionMode
    i.isNew = isNew
    i.isPremium = isPremium
    i.isStub = isStub
    i.shortId = shortId
    i.showComments = showComments
    i.timestamp = timestamp
    i.needsLoading = needsLoading
    return i
  }

  /**
   * False when info is null.
   */
  fun hasManifest() = info?.hasManifest ?: false

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is LandscapeViewItem) return false
    // hashCode is the landscapeId hash, so most differing ids fail here quickly.
    if (hashCode() != other.hashCode()) return false
    if (category != other.category) return false
    if (title != other.title) return false
    if (isPremium != other.isPremium) return false
    if (isNew != other.isNew) return false
    if (thumbnailUrl != other.thumbnailUrl) return false
    if (isStub != other.isStub) return false
    if (needsLoading != other.needsLoading) return false
    if (landscapeId != other.landscapeId) return false

    val info = info
    val otherInfo = other.info
    // Example: two items alike in the fields above, one with info set and one with info null,
    // count as equal; with both set, their info ids decide.
    if (info != null && otherInfo != null) {
      return info.id == otherInfo.id
    }
    return true
  }

  override fun hashCode(): Int {
    return landscapeId.hashCode()
  }

  override fun toString(): String {
    return "LandscapeViewItem: cat=$category id=$landscapeId, unlocked=$unlocked, isStub=$isStub"
  }

  /**
   * LinkedHashMap keeps keys in the order they are put.
   */
  fun toJsonObject(): JsonObject {
    val map = LinkedHashMap<String, JsonElement>()
    JsonHelper.putString(map, "landscapeId", landscapeId)
    JsonHelper.putString(map, "category", category)
    JsonHelper.putBoolean(map, "hasNightView", hasNightView)
    // Null downloads leaves out the key, and fromJson leaves downloads null when the key is
    // absent, so null survives the round trip.
    downloads?.let { JsonHelper.putLong(map, "downloads", it) }
    JsonHelper.putBoolean(map, "isSelected", isSelected)
    JsonHelper.putBoolean(map, "showTitle", showTitle)
    JsonHelper.putString(map, "title", title)
    JsonHelper.putBoolean(map, "isLockable", isLockable)
    JsonHelper.putBoolean(map, "unlocked", unlocked)
    JsonHelper.putString(map, "thumbnailUrl", thumbnailUrl)
    JsonHelper.putBoolean(map, "supportsActionMode", supportsActionMode)
    JsonHelper.putBoolean(map, "isNew", isNew)
    JsonHelper.putBoolean(map, "isPremium", isPremium)
    JsonHelper.putString(map, "shortId", shortId)
    JsonHelper.putBoolean(map, "showComments", showComments)
    JsonHelper.putBoolean(map, "isStub", isStub)
    JsonHelper.putLong(map, "timestamp", timestamp)
    JsonHelper.putBoolean(map, "needsLoading", needsLoading)
    return JsonObject(map)
  }

  /**
   * Gives the text that fromJsonString and deserialize read.
   */
  fun toJsonString(): String {
    return JsonHelper.stringify(toJsonObject())
  }

  companion object {
    /**
     * Reads an item written by toJsonString; the text must be there.
     */
    fun deserialize(jsonString: String?): LandscapeViewItem = fromJsonString(checkNotNull(jsonString))

    fun fromJsonString(jsonString: String): LandscapeViewItem {
      return fromJson(JsonHelper.parseElement(jsonString))
    }

    fun fromJson(json: JsonElement): LandscapeViewItem {
      // landscapeId and category are required; a missing one fails checkNotNull with
      // IllegalStateException.
      val id = checkNotNull(JsonHelper.getString(json, "landscapeId"))
      val cat = checkNotNull(JsonHelper.getString(json, "category"))
      val item = LandscapeViewItem(cat, id)
      item.hasNightView = JsonHelper.getBoolean(json, "hasNightView", false)
      if (JsonHelper.containsKey(json, "downloads")) {
        item.downloads = JsonHelper.getLong(json, "downloads", 0)
      }
      item.isSelected = JsonHelper.getBoolean(json, "isSelected", false)
      item.showTitle = JsonHelper.getBoolean(json, "showTitle", false)
      item.title = JsonHelper.getString(json, "title")
      item.isLockable = JsonHelper.getBoolean(json, "isLockable", false)
      item.unlocked = JsonHelper.getBoolean(json, "unlocked", false)
      item.thumbnailUrl = JsonHelper.getString(json, "thumbnailUrl")
      item.supportsActionMode = JsonHelper.getBoolean(json, "supportsActionMode", false)
      item.isNew = JsonHelper.getBoolean(json, "isNew", false)
      item.isPremium = JsonHelper.getBoolean(json, "isPremium", false)
      // Example: JSON without "shortId" for landscapeId "x" gives shortId "x".
      item.shortId = JsonHelper.getStringOr(json, "shortId", id)
      // showComments defaults to true, as its initializer does, unlike the other flags.
      item.showComments = JsonHelper.getBoolean(json, "showComments", true)
      item.isStub = JsonHelper.getBoolean(json, "isStub", false)
      item.timestamp = JsonHelper.getLong(json, "timestamp", 0)
      item.needsLoading = JsonHelper.getBoolean(json, "needsLoading", false)
      return item
    }
  }

  fun isCommentsEnabled(): Boolean = showComments
}
