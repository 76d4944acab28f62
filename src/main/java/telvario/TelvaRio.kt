/*
 * Links two walking actors: the constructor makes each one the other's only walker, installs
 * thinkingA or thinkingB as its callback, hooks both event signals to settleLinks, and resets both
 * scripts into state 3, 0. On any event, settleLinks removes the partner and resets each actor for
 * which clearCallbackIfMatch reports a match with its routine.
 */
package telvario

import app.landscape2.WalkingActor

abstract class TelvaRio(
    a: WalkingActor,
    b: WalkingActor,
) {
    private val spineA = a
    private val spineB = b

    init {
        spineA.walkers.clear()
        spineB.walkers.clear()
        spineA.walkers.add(b)
        spineB.walkers.add(a)
        spineA.setCallback(::thinkingA)
        spineB.setCallback(::thinkingB)
        spineA.onEvent.add {
            settleLinks()
        }
        spineB.onEvent.add {
            settleLinks()
        }

        spineA.resetScript()
        spineB.resetScript()
        spineA.setState2(3, 0)
        spineB.setState2(3, 0)
    }

    fun settleLinks() {
        if (spineA.clearCallbackIfMatch(::thinkingA)) {
            spineA.walkers.remove(spineB)
            spineA.resetScript()
            spineA.setState2(3, 0)
        }
        if (spineB.clearCallbackIfMatch(::thinkingB)) {
            spineB.walkers.remove(spineA)
            spineB.resetScript()
            spineB.setState2(3, 0)
        }
    }

    abstract fun thinkingA(spine: WalkingActor)
    abstract fun thinkingB(spine: WalkingActor)

}
