package water

/**
 * The kind of water a [WaterPart] shows.
 */
enum class WaterType {
    POND,
    RIVER
}
