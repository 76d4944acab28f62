/*
 * Models a house door that the player can tap open or shut and that actors can walk into. It picks
 * a day or night door container by the house light, binds one tap handler to the front part and to
 * a back part, turns the door wings, and tints the parts. onAttach must run first, because it sets
 * hostMc and does the first refresh. Light-switch events from the house then redo the refresh and
 * the tint, but only while attached. Actors that enter are added under the current front container
 * and are disposed on detach.
 */
package app.house

import kotlin.random.Random
import town.Man
import geom.Vector2
import util.NameHashes
import ui.widgets.TapListener
import landscape.DoorAnimation
import landscape.RoomObject
import landscape.RoomPart
import core.Log
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Sprite2
import app.tasks.SoundManager
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class Door(room: RoomPart, name: String = "door") : RoomObject(room) {
    private val doorName = name
    /**
     * Turns the single door, or the right wing when there is one; leftAnim turns the left wing and
     * is given level 1 in init.
     */
    private val doorAnim = DoorAnimation()
    private val leftAnim = DoorAnimation()
    lateinit var currentMc: DisplayContainer
        private set
    /**
     * The back part that now holds sideTouch; null means no back listener is attached, and
     * updateColors tints it by the light.
     */
    private var activeDoorPart: DisplayObject? = null
    private lateinit var hostMc: DisplayContainer
    /**
     * Measured once from the extent of hostMc on the first front refresh and kept after that.
     */
    private var hitBox: Rect2? = null
    /**
     * Sets where an entering actor is placed and the stereo pan of the tap sound, so it must be
     * set before enter or a tap.
     */
    lateinit var enterScreenPoint: Vector2
    /**
     * Entry x is scattered by up to this many units either side of enterScreenPoint.
     */
    @JvmField
    var entranceSpread: Int = 0
    lateinit var onSoundName: String
    lateinit var offSoundName: String
    private var open: Boolean = false
    private var entered: Boolean = false
    private val frontTouch = TapListener()
    private val sideTouch = TapListener()
    private var attached = false
    // TapListener.isAttached stays set after detach, so the front listener is tracked here.
    private var frontAttached = false
    /**
     * Taps do nothing once the door is entered; otherwise they toggle the open state and play
     * onSoundName when opening and offSoundName when closing.
     */
    private val clickListener = TapListener.Handler2 { e ->
        if (isEntered()) return@Handler2
        val newOpen = !isOpen()
        setOpen(newOpen)
        playLightSound(newOpen)
    }
    private val actors = ArrayList<LandscapeActor>()

    init {
        leftAnim.level = 1
        // Registered at construction and removed in onDispose; the handler itself ignores events
        // while detached.
        room.house.events.addListener(::onRoomLightSwitch)
    }

    private fun updateDayNightDoor(lightOn: Boolean) {
        // door_day is required and throws if missing; door_night is optional, and without it the
        // day container stays as it is and is used in both states.
        val dayMc = hostMc.children.firstOrNull { it.name == "door_day" } as DisplayContainer?
            ?: throw IllegalStateException("door_day is null, host.name=" + hostMc.name)
        val nightMc = hostMc.children.firstOrNull { it.name == "door_night" } as DisplayContainer?
        var mc  = dayMc
        if (nightMc != null) {
            dayMc.isVisible = !lightOn
            nightMc.isVisible = lightOn
            mc = if (lightOn) nightMc else dayMc
        }

        // Skips the rebind when the chosen container is already current and its listener is still
        // bound.
        if (::currentMc.isInitialized && currentMc == mc && frontAttached) return
        if (frontTouch.isAttached) {
            frontTouch.detach()
        }
        currentMc = mc
        if (hitBox == null) {
            var v = Vector2()
            DisplayUtil.measureExtent(hostMc, v)
            val box = Rect2(0f, 0f, v[0], v[1])
            hitBox = box
        }
        mc.isInteractive = true
        frontTouch.attach(mc, clickListener)
        frontAttached = true
        updateDoorAnimations()
    }

    private fun updateBackDoor(lightOn: Boolean) {
        // Back parts are looked up in the room host container, not in hostMc.
        val host = room.getHost().getContainer()

        // Tries "_back" first, then "_back_day"; with neither, the door has no back listener, but
        // a found day part requires a "_back_night" sibling.
        var backMc = host.children.firstOrNull{it.name == doorName + "_back"} as DisplayContainer?
        if (backMc == null) backMc = host.children.firstOrNull{it.name == doorName + "_back_day"} as DisplayContainer?
        if (backMc == null) {
            Log.log("door back not found, name=" + doorName)
            return
        }
        val backDayMc = backMc!!
        val backNightMc = host.children.firstOrNull{it.name == doorName + "_back_night"} as DisplayContainer?
            ?: throw IllegalStateException("Required value was null.")
        backDayMc.isVisible = !lightOn
        backNightMc.isVisible = lightOn
        val mc = if (lightOn) backNightMc else backDayMc
        // When the part is unchanged the existing listener is kept, so nothing is attached twice.
        if (activeDoorPart == mc) return
        if (activeDoorPart != null) {
            sideTouch.detach()
        }
        activeDoorPart = mc
        mc.isInteractive = true
        sideTouch.attach(mc, clickListener)
    }

    private fun updateDoorAnimations() {
        var door = currentMc.children.firstOrNull { it.name == "door" }
        var doorLeft = currentMc.children.firstOrNull { it.name == "door_left" }
        var doorRight = currentMc.children.firstOrNull { it.name == "door_right" }
        // a right wing takes the place of the single door
        if (doorRight != null) door = doorRight
        if (door != null) {
            doorAnim.target = door
            // Both wings follow the one open flag, with show for open and hide for closed.
            if (open) {
                doorAnim.show()
            } else {
                doorAnim.hide()
            }
        }
        if (doorLeft != null) {
            leftAnim.target = doorLeft
            if (open) {
                leftAnim.show()
            } else {
                leftAnim.hide()
            }
        }
    }

    fun getDoorAnim(): DoorAnimation {
        return this.doorAnim
    }

    fun getLeftAnim(): DoorAnimation {
        return this.leftAnim
    }

    /**
     * Exposed to Java under this name instead of the default getter name.
     */
    @JvmName("isDoorAttached")
    fun isAttached(): Boolean {
        return attached
    }

    private fun playLightSound(b: Boolean) {
        // Without a sound manager the tap stays silent.
        val stage: SoundManager = room.getHost().context.soundManager ?: return
        val soundName = if (b) onSoundName else offSoundName
        // pan runs from -1 at the left edge of the view to 1 at the right edge
        val pan = enterScreenPoint[0] / room.getHost().landscape.viewWidth * 2 - 1
        // For example, enterScreenPoint x 300 in a 1200-wide view gives 300 / 1200 * 2 - 1 = -0.5,
        // left of centre.
        stage.play("core/" + soundName, 1f, pan, 0)
    }


    private fun onRoomLightSwitch(e: Any?) {
        // Before attach, hostMc and currentMc are not set yet, so a refresh could not run.
        if (!attached) return
        // Refresh comes before tinting because updateColors reads currentMc and activeDoorPart.
        refreshDoors()
        updateColors()
    }

    private fun refreshDoors() {
        val lightOn = room.house.isLightOn
        updateDayNightDoor(lightOn)
        updateBackDoor(lightOn)
    }

    fun enter(man: Man) {
        // The actor leaves its host first so it is not a child of two containers.
        if (man.getHost().isActorAttached(man)) {
            man.getHost().detachActor(man)
        }
        man.setMovable(false)
        man.getBody().setPose("Front")
        val enterPoint = Vector2(0f, 0f)
        // nextFloat lies in [0, 1), so the offset lies in (-spread, spread]; with spread 10 and a
        // draw of 0.25 it is 2 * 10 * 0.25 = +5.
        enterPoint[0] = enterScreenPoint[0] + 2 * entranceSpread * (0.5f - Random.nextFloat())
        enterPoint[1] = enterScreenPoint[1]
        // The point goes from the host content coordinates to global and then into currentMc,
        // because the actor becomes a child of currentMc.
        val globalPoint = man.getHost().getContentContainer().localToGlobal(enterPoint)
        val localPoint = currentMc.globalToLocal(globalPoint)
        man.worldX = localPoint[0]
        man.worldY = localPoint[1]
        addActor(man);
        man.direction = 4;
        // From here on taps no longer toggle the door, until setEntered(false).
        entered = true;
        man.setInside(true)
        man.setTappable(false)
    }

    override fun onAttach() {
        attached = true
        // Defaults to the host container but switches to a child whose name hash matches doorName,
        // which then holds door_day and door_night.
        hostMc = room.getHost().getContainer()
        (hostMc.children.firstOrNull { it.nameHash == NameHashes.hash(doorName) } as DisplayContainer?)?.let { hostMc = it }
        refreshDoors()
    }

    override fun onDetach() {
        attached = false
        if (this.frontTouch.isAttached) this.frontTouch.detach()
        // Reset so the next refresh binds the front listener again.
        frontAttached = false
        if (this.activeDoorPart != null) this.sideTouch.detach()
        activeDoorPart = null

        // removeActor shrinks the list, so each pass takes the last actor; every actor is removed
        // and disposed.
        for(i in actors.indices.reversed()) {
            val actor = actors[actors.size-1]
            if (actor.isDisposed) {
                Log.log("Door.dispose(), actor is disposed, actor=" + actor)
            }
            removeActor(actor)
            actor.dispose()
        }
    }

    override fun onDispose() {
        room.house.events.removeListener(::onRoomLightSwitch)
        this.doorAnim.dispose()
        this.leftAnim.dispose()
        super.onDispose()
    }

    override fun onEnabledChanged(b: Boolean) {
        this.doorAnim.isEnabled = b
        this.leftAnim.isEnabled = b
    }

    /**
     * Sets the tint from the light: door, wings, top and frame always get colorDark, while glass
     * and the back part get colorLight when the light is on.
     */
    override fun updateColors() {
        val lightOn = room.house.isLightOn
        val container = currentMc
        var doorPart: DisplayObject? = container.children.firstOrNull { it.name == "door" }
        var leftPart: DisplayObject? = container.children.firstOrNull { it.name == "door_left" }
        var rightPart: DisplayObject? = container.children.firstOrNull { it.name == "door_right" }
        var topPart: DisplayObject? = container.children.firstOrNull{it.name == "door_top"}
        var glass: DisplayObject?
        if (doorPart != null) {
            glass = null
            // a composite part is tinted through its "body", its "glass" follows the light
            if (doorPart !is Sprite2) {
                val mc = doorPart as DisplayContainer
                doorPart = mc.children.firstOrNull { it.name == "body" }
                if (doorPart != null) {
                    glass = mc.children.firstOrNull { it.name == "glass" }
                }
            }
            // Throws IllegalStateException when a composite part has no "body" child.
            val part = checkNotNull(doorPart)
            part.colorTransform = colorDark
            if (glass != null) {
                glass!!.colorTransform = if (lightOn) colorLight else colorDark
            }
        }
        // The frame is looked up first as "door_frame" in hostMc, then as "frame" in currentMc; it
        // takes no taps.
        var frameMc = hostMc.children.firstOrNull{it.name == "door_frame"} as Sprite2?
        if (frameMc == null) frameMc = container.children.firstOrNull{it.name == "frame"} as Sprite2?
        frameMc?.isInteractive = false
        if (leftPart != null) {
            glass = null
            if (leftPart !is Sprite2) {
                val mc = leftPart as DisplayContainer
                leftPart = mc.children.firstOrNull { it.name == "body" }
                if (leftPart != null) {
                    glass = mc.children.firstOrNull { it.name == "glass" }
                }
            }
            // A left wing without a body logs and returns early, which skips the tint of the right
            // wing, top, frame and back part.
            if (leftPart != null) {
                leftPart!!.colorTransform = colorDark
                if (glass != null) {
                    glass!!.colorTransform = if (lightOn) colorLight else colorDark
                }
            } else {
                Log.log("Door, body is null")
                return
            }
        }
        if (rightPart != null) {
            glass = null
            if (rightPart !is Sprite2) {
                val mc = rightPart as DisplayContainer
                rightPart = mc.children.firstOrNull { it.name == "body" }
                if (rightPart != null) {
                    glass = mc.children.firstOrNull { it.name == "glass" }
                }
            }
            val part = checkNotNull(rightPart)
            part.colorTransform = colorDark
            if (glass != null) {
                glass!!.colorTransform = if (lightOn) colorLight else colorDark
            }
        }
        if (topPart != null) {
            glass = null
            if (topPart !is Sprite2) {
                val mc = topPart as DisplayContainer
                topPart = mc.children.firstOrNull { it.name == "body" }
                if (topPart != null) {
                    glass = mc.children.firstOrNull { it.name == "glass" }
                }
            }
            val part = checkNotNull(topPart)
            part.colorTransform = colorDark
            if (glass != null) {
                glass!!.colorTransform = if (lightOn) colorLight else colorDark
            }
        }
        frameMc?.colorTransform = colorDark
        activeDoorPart?.let{it.colorTransform = if (lightOn) colorLight else colorDark}
    }

    fun addActor(actor: LandscapeActor) {
        // Index 0 draws the actor beneath the door parts of the container.
        currentMc.addChildAt(actor, 0);
        actors.add(actor);
    }

    fun removeActor(actor: LandscapeActor) {
        actor.parent?.removeChild(actor);
        actors.remove(actor);
    }

    fun isOpen(): Boolean {
        return open
    }

    fun setOpen(l: Boolean) {
        // A disposed door ignores the call, a detached one throws, and setting the current value
        // again does nothing.
        if (isDisposed) return
        if (!this.attached) throw IllegalStateException("Door is not attached")
        if (open == l) return
        open = l
        updateDoorAnimations()
    }

    fun isEntered(): Boolean {
        return entered
    }

    /**
     * Changes only the flag; the actor stays in the door and keeps its state.
     */
    fun setEntered(m: Boolean) {
        entered = m
    }
}
