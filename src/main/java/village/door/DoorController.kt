/*
 * Drives the house door's Spine animation on track 0 and turns its animation events into sounds
 * and light changes. playAnimation sets an animation on the door skeleton and attaches a listener
 * that forwards selected event codes to dispatchDoorEvent, which acts only on code 5 and matches
 * the event name against animNames. updateDoorState reads the grandpa actor's behavior to decide
 * whether to run a door sequence or hand control back to that behavior.
 */
package village.door

import core.Log
import landscape3.LandscapeView
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import util.RandomIndex
import landscape.actor.SpineLandscapeActor
import app.landscape2.HouseLandscape
import grandpa.VillageHorseBehavior

class DoorController(private val view: LandscapeView) {
    private val village = view.landscape as HouseLandscape
    /**
     * Container of the village life landscape, searched by name for the "door_spn" actor.
     */
    private val landscape = getLandscape().getContainer()

    /**
     * dispatchDoorEvent compares event names with these entries by index, so the order must stay
     * as it is.
     */
    private val animNames = arrayOf("open_start", "open_end", "close_start", "close_end", "knock", "slam" )
    private val openRandom = RandomIndex(2)
    private val closeRandom = RandomIndex(2)

    private fun playKnockSound() {
        view.context.soundManager?.play("village/knock.ogg", 0.3f, 0f, 0)
    }
    private fun playSlamSound() {
        view.context.soundManager?.play("village/slam.ogg", 0.3f, 0f, 0)
    }

    private fun playCloseSound() {
        var i = closeRandom.next(5)
        // The sound file suffix is the random index plus one.
        view.context.soundManager?.play("village/door_close_${i + 1}.ogg", 0.05f, 0f, 0)
    }

    private fun markDoorClosed() {
        getDoorController().setLightOn(false)
    }

    private fun onOpenEnd() {
    }

    /**
     * Turns the door light on and plays one of the numbered open sounds.
     */
    private fun openDoor() {
        getDoorController().setLightOn(true)
        var i = openRandom.next(5)
        view.context.soundManager?.play("village/door_open_${i + 1}.ogg", 0.05f, 0f, 0)
    }

    private fun getGrandpaScript() = getLandscape().grandpaActor.script as VillageHorseBehavior
    private fun getDoorController() = village.house.door
    private fun getLandscape() = village.life
    private fun getSpineObject() = getDoorSpine().spineObject

    fun getDoorSpine(): SpineLandscapeActor {
        return landscape.getChildByName("door_spn") as SpineLandscapeActor
    }

    fun hasAnimation2(animationName: String): Boolean {
        return getSpineObject().state.hasAnimation(animationName);
    }

    /**
     * Counts as idle when track 0 has no entry or no animation name; otherwise only a completed
     * "idle" animation counts.
     */
    fun isIdle(): Boolean {
        val currentTrackEntry = getSpineObject().state.getCurrent(0) ?: return true
        val animationName = currentTrackEntry.animationName ?: return true
        return animationName == "idle" && currentTrackEntry.isComplete
    }

    /**
     * When grandpa's idle is not running and he is not busy with an animal, the full open, idle
     * and close sequence is set on track 0, ending with "idle", whose completion isIdle checks.
     */
    fun updateDoorState() {
        if (!getGrandpaScript().idleRunning) {
            if (getGrandpaScript().isBusyWithAnimal()) {
                return
            }
            playAnimation("open_full", 1f)
            playAnimation("idle_full", 1f, true)
            playAnimation("idle_full", 1f, true)
            playAnimation("close_full", 1f, true)
            playAnimation("idle", 1f, true)
            return
        }
        if (getGrandpaScript().isScripted) {
            getGrandpaScript().startWalk()
        } else {
            getGrandpaScript().chooseNextMood()
        }
    }

    fun playAnimation(
        animName: String,
        f1: Float,
        z: Boolean = false
    ): SpineTrackEntry? {
        // The z flag is passed to setAnimation and also decides which listener is attached.
        val entry = getSpineObject().setAnimation(0, animName, false, z);
        if (entry.isNull) {
            Log.error("===" + getDoorSpine().name + ": No such animation \"" + animName + "\" track:0");
            return null;
        }
        entry.setTimeScale(f1);
        setupListener(z, entry, this::dispatchDoorEvent);
        // Updating by zero time applies the new animation at once.
        getSpineObject().update(0f);
        return entry;
    }

    /**
     * With z false the handler is first called with code 0 and an empty name, which
     * dispatchDoorEvent ignores, and later events pass only for codes 3 and 5.
     */
    private fun setupListener(z: Boolean, doorAnim: SpineTrackEntry, handler: (Int, String) -> Unit) {
        if (z) {
            doorAnim.setListener { state, i, entry, name -> handleAnimEvent(handler, state, i, entry, name) }
        } else {
            handler.invoke(0, "")
            doorAnim.setListener { state, i, entry, name -> handleAnimEndEvent(handler, state, i, entry, name) }
        }
    }

    private fun handleAnimEvent(
        handler: (Int, String) -> Unit,
        state: SpineAnimationState,
        i: Int,
        entry: SpineTrackEntry,
        name: String
    ) {
        // Codes 0, 3 and 5 are forwarded here; all others are dropped.
        if (i == 0 || i == 3 || i == 5) {
            handler.invoke(i, name)
        }
    }

    private fun handleAnimEndEvent(
        handler: (Int, String) -> Unit,
        state: SpineAnimationState,
        i: Int,
        entry: SpineTrackEntry,
        name: String
    ) {
        if (i == 3 || i == 5) {
            handler.invoke(i, name)
        }
    }

    private fun dispatchDoorEvent(i: Int, name: String) {
        if (i == 5) {
            if (name == animNames[0]) {
                openDoor();
            } else if (name == animNames[1]) {
                onOpenEnd();
            } else if (name == animNames[2]) {
                playCloseSound();
            } else if (name == animNames[3]) {
                markDoorClosed();
            } else if (name == animNames[4]) {
                playKnockSound();
            } else if (name == animNames[5]) {
                playSlamSound();
            }
        }
    }

    companion object
}
