package valdero

/**
 * Steps of the photo landscape wizard, each with the id it is stored and looked up by.
 */
enum class IdEnum(val id: String) {
    ROTATE("rotate"),
    SKY_EDITOR("skyEditor"),
    HORIZON_LEVEL("horizonLevel"),
    CROP("crop"),
    OUTLINE("outline")
}
