/*
 * Holds a timestamp with a position for one velocity sample.
 */
package app.football

import geom.Vector2

class TimedPoint(private val time: Long, private val point: Vector2) {

    fun getTime(): Long = time

    fun getPoint(): Vector2 = point
}
