package actor;

import rs.lib.mp.gl.actor.ActorController;

/**
 * Represents common actor parameters.
 */
public final class ActorParams {
    /**
     * Always returns null; no controller is attached through these params.
     */
    public ActorController getController() {
        return null;
    }

    public boolean enabled = true;
    public float speed;
    /**
     * Duration defaults to 500 milliseconds.
     */
    public float durationMs = 500;
    public float alpha;
    public boolean pressed;

    /**
     * Marks the area as taken by a horse.
     */
    public void attach() {
        pressed = true;
    }
}
