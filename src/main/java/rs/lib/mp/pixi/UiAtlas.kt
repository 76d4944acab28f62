package rs.lib.mp.pixi

import textures.TextureAtlas

class UiAtlas(texture: MpTexture, atlas: TextureAtlas, index: Int) : Atlas(texture, atlas, index) {
    /**
     * Requires a "reserved" rect in the atlas and throws if it is missing. The offset is that
     * rect's y plus 2.
     */
    val reservedOffset = checkNotNull(getRegion("reserved")).y.toInt() + 2

    /**
     * The weather icons, in the order of their index
     */
    fun getWeatherIconTextures(): Array<TextureRegion> = createTextures("weather_icon")
}
