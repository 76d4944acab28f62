/*
 * Pairs a lateinit sprite with a tolerance that defaults to 0.001.
 */
package app.football

import rs.lib.mp.pixi.Sprite2

class TextureHolder {
    lateinit var image: Sprite2
    var tolerance = 0.001f
}
