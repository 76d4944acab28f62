/*
 * Shows lightning sprites in the sky in response to bolt events. The bolt listeners are attached
 * only while the box is visible. The first sky-change event starts an asynchronous atlas load
 * through loadTexture, and bolt-start events are ignored until that load has finished without
 * error. Each bolt start takes the next frame from a rotating set, stores its container under the
 * bolt id, places it over the bolt's slot and calls refreshBolts. A bolt finish detaches that
 * container and drops its entry. layoutBolts scales every stored container to the box height.
 */
package lightening

import java.util.HashMap
import bolt.BoltEvent
import core.Log
import random.RandomGenerator
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.AtlasRenderer
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import lc.Sky
import sky2.SkyPart
import util.NameHashes

class LighteningBox(sky: Sky) : SkyPart(sky) {
    private lateinit var atlas: Atlas
    private var texture: AtlasRenderer? = null
    /**
     * Holds one container per active bolt id. A second start for an id that is already present
     * replaces the first container.
     */
    private val boltToLightening = HashMap<String, LighteningContainer>()
    /**
     * Read as index + 1 before it is incremented, and wrapped from 7 back to 1. Bolt starts
     * therefore use frame suffixes 2, 3, 4, 5, 6, 7 and then 2 again.
     */
    private var lighteningIndex = 1

    /**
     * Only the first event does any work, because loadTexture sets texture and later events then
     * skip the load.
     */
    private val skyChangeListener = object : ObjectEventListener<Any> {
        fun handle(value: BoltEvent) {
            if (texture == null) {
                loadTexture()
            }
        }

        override fun onEvent(e: Any) {
            handle(e as BoltEvent)
        }
    }

    /**
     * Reads the lateinit atlas, so it throws UninitializedPropertyAccessException if it is called
     * before a load has succeeded (see hasAtlas).
     */
    fun createLightening(i: Int): LighteningContainer {
        val region = atlas.findTexture("lightening_" + NameHashes.numberSuffix(i))
        val body = Sprite2(region)
        return LighteningContainer(body)
    }

    private val onBoltFlashStart = object : ObjectEventListener<Any> {
        fun handle(value: BoltEvent) {
            // These guards skip the bolt when no load has been started, the load is still running,
            // or it ended with an error. The atlas is assigned only by textureLoadListener, and
            // only on success.
            if (texture == null) return
            val renderer = checkNotNull(texture)
            if (renderer.isRunning) {
                return
            }
            if (renderer.error != null) return
            val bolt = value.bolt
            val region = atlas.findTexture("lightening_" + NameHashes.numberSuffix(lighteningIndex + 1))
            val body = Sprite2(region)
            lighteningIndex++
            if (lighteningIndex == 7) {
                lighteningIndex = 1
            }
            val e = LighteningContainer(body)
            // A duplicate bolt id is logged, and the old container is detached before the map
            // entry is overwritten.
            val old = boltToLightening.get(bolt.id)
            if (old != null) {
                Log.warning("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
                if (old.parent != null) removeChild(old)
            }
            boltToLightening[bolt.id] = e
            addChild(e)
            // Centers the sprite on x = width * (slot + 1) / 2. For example, with width 800, slot
            // 0 is centered at 400 and slot 1 at 800, each shifted left by half the unscaled body
            // width.
            e.x = width * (bolt.slot + 1) / 2f - body.width / 2
            refreshBolts()
        }

        override fun onEvent(e: Any) {
            handle(e as BoltEvent)
        }
    }

    private val onBoltFinish = object : ObjectEventListener<Any> {
        fun handle(value: BoltEvent) {
            if (texture == null) return
            val bolt = value.bolt
            // Bolts that never got a container, for instance because they started before the atlas
            // was ready, are ignored.
            val e = boltToLightening[bolt.id] ?: return
            if (e.parent != null) {
                removeChild(e)
            } else {
                Log.warning("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.id)
            }
            // The entry is dropped even when the container was already detached, for example by
            // onVisibilityChanged.
            boltToLightening.remove(bolt.id)
        }

        override fun onEvent(e: Any) {
            handle(e as BoltEvent)
        }
    }

    /**
     * Beyond the texture guard it does nothing. It is attached and detached together with the
     * other listeners.
     */
    private val placeholderListener = object : ObjectEventListener<Any> {
        fun handle(value: BoltEvent) {
            if (texture == null) return
        }

        override fun onEvent(e: Any) {
            handle(e as BoltEvent)
        }
    }

    /**
     * On error the atlas stays uninitialized, so hasAtlas keeps returning false and
     * onBoltFlashStart keeps skipping.
     */
    private val textureLoadListener = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val renderer = checkNotNull(texture)
            if (renderer.error == null) {
                this@LighteningBox.atlas = renderer.requireAtlas()
            } else {
                Log.warning("LighteningBox texture load error...\n" + renderer.error)
            }
        }
    }

    fun hasAtlas(): Boolean = this::atlas.isInitialized

    /**
     * Repeated calls return the same renderer. The finish callback is set before start() so the
     * completion cannot be missed. view.stage must be non-null, or checkNotNull throws
     * IllegalStateException.
     */
    fun loadTexture(): AtlasRenderer {
        texture?.let { return it }
        val renderer = AtlasRenderer(checkNotNull(view.stage).renderer, "landscape/sky/lightening", 2)
        texture = renderer
        renderer.onFinishCallback = textureLoadListener
        renderer.start()
        return renderer
    }

    /**
     * On becoming visible, every stored container is detached but its map entry is kept. A later
     * bolt finish for such an entry logs the parent-not-found warning.
     */
    override fun onVisibilityChanged(isVisible: Boolean) {
        val events = skyHost().sky.events
        if (isVisible) {
            events.skyChange.add(skyChangeListener)
            events.boltStart.add(onBoltFlashStart)
            events.boltFinish.add(onBoltFinish)
            events.placeholder.add(placeholderListener)
            for (s in boltToLightening.keys) {
                val e = checkNotNull(boltToLightening.get(s))
                if (e.parent != null) {
                    removeChild(e)
                }
            }
        } else {
            events.skyChange.remove(skyChangeListener)
            events.boltStart.remove(onBoltFlashStart)
            events.boltFinish.remove(onBoltFinish)
            events.placeholder.remove(placeholderListener)
        }
    }

    /**
     * Scale is 1.05 * height / body.height. For example, height 200 and body height 300 give 210 /
     * 300 = 0.7. With a 40% chance it is then lowered by half of a second random draw. The
     * container is raised by 10% of the unscaled body height.
     */
    override fun layoutBolts() {
        for (s in boltToLightening.keys) {
            val a = checkNotNull(boltToLightening.get(s))
            var i = height
            var sh = i + 0.05f * i
            val scale = sh / a.body.height
            var f = scale
            if (RandomGenerator.nextFloat() < 0.4f) {
                f -= RandomGenerator.nextFloat() / 2f
            }
            a.scaleX = f
            a.scaleY = f
            val lightening = a
            val b = a.body
            lightening.y = -0.1f * b.height
        }
    }

    companion object
}
