/*
 * Supplies both scripted routines for a pairing of a GrandpaBenchActor and a GrandmaBench; each
 * routine queues four command-and-step pairs, and the last step value differs from the first
 * three.
 */
package telvario

import app.landscape2.WalkingActor
import app.grandma.GrandmaBench
import grandpa.GrandpaBenchActor

class DefaultTelvaRio(a: WalkingActor, b: WalkingActor) : TelvaRio(a, b) {

    override fun thinkingA(actor: WalkingActor) {
        // Throws IllegalStateException if the two actors are passed in the other order.
        check(actor is GrandpaBenchActor)
        actor.addCmd(2002, 23)
        actor.addStep(21)
        actor.addCmd(2002, 24)
        actor.addStep(21)
        actor.addCmd(2002, 25)
        actor.addStep(21)
        actor.addCmd(2002, 26)
        actor.addStep(20)
    }

    override fun thinkingB(actor: WalkingActor) {
        check(actor is GrandmaBench)
        actor.addCmd(2000, 3)
        actor.addStep(21)
        actor.addCmd(2000, 4)
        actor.addStep(21)
        actor.addCmd(2000, 5)
        actor.addStep(21)
        actor.addCmd(2000, 6)
        actor.addStep(20)
    }

}
