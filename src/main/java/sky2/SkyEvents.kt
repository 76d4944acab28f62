package sky2

import bolt.BoltEvent
import rs.lib.mp.event.MotionSignal

/**
 * What happens in a sky during a thunderstorm: a bolt lights the sky up ([skyChange]), shows
 * ([boltStart]) and ends ([boltFinish]). Nothing sends [placeholder] yet.
 */
class SkyEvents {
    val skyChange = MotionSignal<BoltEvent>()
    val boltStart = MotionSignal<BoltEvent>()
    val boltFinish = MotionSignal<BoltEvent>()
    val placeholder = MotionSignal<BoltEvent>()
}
