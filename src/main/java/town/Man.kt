package town

import landscape3.LandscapeView
import street.StreetLife
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A person of the town who walks in the content container of its [host], the street life. It
 * stays put once not movable, and taps reach it only while tappable; inside a house it is drawn
 * behind the door.
 */
open class Man(landscapeView: LandscapeView, private val host: StreetLife, private val body: ManBody) :
    LandscapeActor(landscapeView, body) {
    private var inside = false

    fun getHost(): StreetLife = host

    fun getBody(): ManBody = body

    fun setMovable(value: Boolean) {
        if (!value) {
            vx = 0f
            vz = 0f
        }
    }

    fun setInside(value: Boolean) {
        inside = value
    }

    fun setTappable(value: Boolean) {
        isInteractive = value
    }
}
