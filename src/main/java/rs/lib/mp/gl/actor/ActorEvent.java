/*
 * Event that carries the PhysicsActor it concerns in a public, mutable field; the data passed to
 * the Event base is always null.
 */
package rs.lib.mp.gl.actor;

import rs.lib.mp.event.Event;

public class ActorEvent extends Event {
    public PhysicsActor target;

    public ActorEvent(String type, PhysicsActor target) {
        super(type, null);
        this.target = target;
    }
}
