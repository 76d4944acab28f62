/*
 * Builds and configures the Spine-animated characters and props of a village scene for one
 * VillageLifePart. Each character factory sets asset names, skeleton files, a starting animation,
 * a scale and sometimes a world position. It then registers a contextEvents callback that runs
 * once the Spine object exists, to recolor attachments with life.seasonTint and often to add the
 * actor to life's container. Each prop loader returns a SpineLoadTask whose finish handler passes
 * the loaded SpineObject on only after a successful, uncancelled load. The matching add method
 * places the object at a life.locationHelper node and attaches it to the container. Renderer,
 * model, asset path and container are all read through life on each access, so the factory keeps
 * no state of its own.
 */
package app.landscape2

import color.ColorTransforms
import grandpa.SpineRegistry
import grandpa.VillageHorseBehavior
import landscape.actor.SpineLandscapeActor
import app.village.chicken.ChickenActor
import landscape3.LandscapeView
import geom.Vector2
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.SplineStroke
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.TaskEvent
import core.DebugFlags

/**
 * Holds only the VillageLifePart. Every private property below is a getter that reads through it
 * on each access, so the container, model and asset path follow life's current state.
 */
class VillageSceneFactory(private val life: VillageLifePart) {

    /**
     * Returns the actor before its Spine object is loaded. The callback later applies the holiday
     * skin, zero-factor transforms on three slots and the seasonal glare tint, in that order,
     * before the actor is placed.
     */
    fun createGrandpa(): SpineLandscapeActor {
        val actor = SpineLandscapeActor(rawLandscapeView)
        actor.name = "grandpa"
        actor.assetName = "grandpa"
        actor.folderPath = "grandpa"
        actor.extraFiles = arrayOf("grandpa.skel", "fisherman.skel")
        actor.animationName = "walk/0"
        actor.scale = 0.78124994f
        actor.contextEvents.add {
            val spine = actor.spineObject
            spine.skeleton.skin = "holiday"
            spine.setSlotColorTransform(
                "hat",
                ColorTransforms.createTransform(0f)
            )
            spine.setSlotColorTransform(
                "hat_1",
                ColorTransforms.createTransform(0f)
            )
            spine.setSlotColorTransform(
                "wite",
                ColorTransforms.createTransform(0f)
            )
            spine.setAttachmentColor("fx_0003_glare_1", life.seasonTint)

            // The hit rect is recomputed after the skin and slot changes. setTraceVisible then
            // needs parentContainer, which is null once life is disposed; its checkNotNull would
            // throw in that case.
            actor.updateHitRect()
            life.getContainer().addChild(actor)
            setTraceVisible(actor, context.debugVisible)
        }
        return actor
    }

    /**
     * The pig starts hidden and is hidden again on load. The callback keeps playing true, clears
     * every track, queues empty animations with zero mix duration and resets the skeleton to its
     * setup pose before adding the actor.
     */
    fun createPig(): SpineLandscapeActor {
        val actor = SpineLandscapeActor(rawLandscapeView)
        actor.name = "pig"
        actor.assetName = "pig"
        actor.folderPath = "pig"
        actor.extraFiles = arrayOf("pig.skel")
        actor.animationName = "walk_1"
        actor.scale = 0.78124994f
        actor.isVisible = false
        actor.contextEvents.add {
            val spine = actor.spineObject
            spine.playing = true
            spine.state.clearTracks()
            spine.state.setEmptyAnimations(0f)
            spine.skeleton.setToSetupPose()
            it.isVisible = false
            life.getContainer().addChild(actor)
        }
        return actor
    }

    /**
     * The callback only tints the horse shadow. Unlike grandpa and grandma, the actor is not added
     * to any container here; the caller does that.
     */
    fun createHorse(): SpineLandscapeActor {
        val actor = SpineLandscapeActor(rawLandscapeView)
        actor.name = "horse"
        actor.assetName = "horse"
        actor.folderPath = "horse"
        actor.extraFiles = arrayOf("horse.skel")
        actor.animationName = "walk/default"
        actor.scale = 0.124999985f
        actor.contextEvents.add {
            val spine = actor.spineObject
            spine.setAttachmentColor("shadow_horse", life.seasonTint)
        }
        return actor
    }

    /**
     * Uses the same load sequence as grandpa but with the russian skin. The tap listener is
     * attached inside the callback, so it is wired only once the Spine object exists.
     */
    fun createGrandma(): SpineLandscapeActor {
        val actor = SpineLandscapeActor(rawLandscapeView)
        actor.name = "grandma"
        actor.assetName = "grandma"
        actor.folderPath = "grandma"
        actor.extraFiles = arrayOf("grandma.skel")
        actor.animationName = "walk/0"
        actor.scale = 0.78124994f
        actor.contextEvents.add {
            val spine = actor.spineObject
            spine.skeleton.skin = "russian"
            spine.setAttachmentColor("shadow", life.seasonTint)
            actor.updateHitRect()
            actor.onTap.addListener(life.grandmaOutfitListener)
            life.getContainer().addChild(actor)
            setTraceVisible(actor, context.debugVisible)
        }
        return actor
    }

    /**
     * worldX works out to 18 × -3 = -54. The shadow is tinted through a slot color transform built
     * from the tint rather than through setAttachmentColor, and the dog is added to the container
     * hidden.
     */
    fun createDog(): SpineLandscapeActor {
        val actor = SpineLandscapeActor(rawLandscapeView)
        actor.animationName = "walk/default"
        actor.name = "dog"
        actor.assetName = "dog"
        actor.folderPath = "dog"
        actor.extraFiles = arrayOf("dog.skel")
        actor.scale = 0.09374999f
        actor.worldX = 18f * -3f
        actor.worldY = 0f
        actor.worldZ = 326f
        actor.contextEvents.add {
            val spine = it.spineObject
            spine.setSlotColorTransform(
                "Shadow",
                ColorTransforms.fromColor(life.seasonTint)
            )
            it.isVisible = false
            life.getContainer().addChild(actor)
        }
        return actor
    }

    /**
     * Registers no contextEvents callback, so nothing here tints the cat or adds it to a
     * container. It starts at the same world position as the dog: x -54, y 0, z 326.
     */
    fun createCat(): SpineLandscapeActor {
        val actor = SpineLandscapeActor(rawLandscapeView)
        actor.name = "cat"
        actor.assetName = "cat"
        actor.folderPath = "cat"
        actor.extraFiles = arrayOf("cat.skel")
        actor.animationName = "walk/default"
        actor.scale = 0.31249997f
        actor.worldX = 18f * -3f
        actor.worldY = 0f
        actor.worldZ = 326f
        return actor
    }

    /**
     * The callback only tints the tractor shadow attachment; placing the actor is left to the
     * caller.
     */
    fun createTractor(): SpineLandscapeActor {
        val actor = SpineLandscapeActor(rawLandscapeView)
        actor.animationName = "default"
        actor.name = "tractor"
        actor.assetName = "tractor"
        actor.folderPath = "tractor"
        actor.extraFiles = arrayOf("tractor.skel")
        actor.scale = 0.17187499f
        actor.contextEvents.add {
            val spine = it.spineObject
            spine.setAttachmentColor("shadow_tractor", life.seasonTint)
        }
        return actor
    }

    /**
     * skel chooses the skeleton file inside the chicken folder; for example, "hen" loads hen.skel.
     * All chickens share the name and assetName "chicken". The ChickenActor script is attached
     * right away, before loading, and the actor is not interactive.
     */
    fun createChicken(skel: String): SpineLandscapeActor {
        val actor = SpineLandscapeActor(rawLandscapeView)
        actor.name = "chicken"
        actor.assetName = "chicken"
        actor.folderPath = "chicken"
        actor.extraFiles = arrayOf("$skel.skel")
        actor.animationName = "walk"
        actor.scale = 0.1f
        actor.isInteractive = false
        actor.contextEvents.add {
            val spine = actor.spineObject
            spine.setAttachmentColor("circle", life.seasonTint)
        }
        actor.runScript(ChickenActor(actor))
        return actor
    }

    /**
     * Sets worldZ to 10000 and tints the shadow on load. Like the horse and cow factories, it
     * leaves placement to the caller.
     */
    fun createCow(): SpineLandscapeActor {
        val actor = SpineLandscapeActor(rawLandscapeView)
        actor.name = "cow"
        actor.assetName = "cow"
        actor.folderPath = "cow"
        actor.extraFiles = arrayOf("cow.skel")
        actor.animationName = "walk/default"
        actor.scale = 0.124999985f
        actor.worldZ = 10000f
        actor.contextEvents.add {
            val spine = actor.spineObject
            spine.setAttachmentColor("shadow", life.seasonTint)
        }
        return actor
    }

    /**
     * Reads actor.spineObject directly instead of through contextEvents, so the actor's Spine
     * object must already be loaded. It tints both cart shadow attachments with the season tint.
     */
    fun applyCartShadows(actor: SpineLandscapeActor) {
        val spine = actor.spineObject
        spine.setAttachmentColor("shadow_cart", life.seasonTint)
        spine.setAttachmentColor("shadow_cart2", life.seasonTint)
    }

    /**
     * Same direct access as applyCartShadows, for a single attachment named "shadow".
     */
    fun applyShadow(actor: SpineLandscapeActor) {
        val spine = actor.spineObject
        spine.setAttachmentColor("shadow", life.seasonTint)
    }

    /**
     * Registers a loaded callback on life.grandpaActor. Each time it fires, it adds the grandpa
     * tap listener and runs a VillageHorseBehavior script. It adds sound events only when child is
     * true and builds a mood bar only when DebugFlags.enabled is set.
     */
    fun subscribeShakeListener() {
        life.grandpaActor.setOnLoaded { actor: SpineLandscapeActor, child: Boolean ->
            actor.onTap.addListener(life.grandpaOutfitListener)
            actor.runScript(VillageHorseBehavior(actor))
            if (child) {
                // Each addEvent call takes an animation name, a number and the event name "snd".
                // The apple tree shake animation gets four entries (16, 39, 62, 82), so repeated
                // animation names are expected.
                val spineData = actor.spineObject.stateData
                val appleTree = "apple/shake_apple_tree"
                val snd = "snd"
                spineData.addEvent("woodcutter/choop_wood", 160, snd)
                spineData.addEvent("woodcutter/choop_wood_fail", 99, snd)
                spineData.addEvent("woodcutter/choop_wood_fail_2", 161, snd)
                spineData.addEvent("mini_scene/kick_the_apple_tree", 13, snd)
                spineData.addEvent("mini_scene/kick_the_winter_tree", 15, snd)
                spineData.addEvent(appleTree, 16, snd)
                spineData.addEvent(appleTree, 39, snd)
                spineData.addEvent(appleTree, 62, snd)
                spineData.addEvent(appleTree, 82, snd)
                spineData.addEvent("apple/shake_apple_tree_mega", 30, snd)
            }
            if (DebugFlags.enabled) {
                val moodLine = Rectangle()
                moodLine.width = 100f
                moodLine.height = 5f
                moodLine.x = -50f
                // The bar is placed above the actor by the hit rect height of life.grandpaActor
                // times -1.3; for example, a height of 200 gives y = -260. With no hit rect, y is
                // 0.
                moodLine.y = (life.grandpaActor.hitRect?.height ?: 0f) * -1.3f
                // Packs the same 0..255 value into three bytes by shifting left 8 and OR-ing
                // twice. With the factor 0, every byte is 0, so the color is 0.
                val moodLineValue = Math.min((255 * 0f).toInt(), 255)
                var moodLineColor = moodLineValue
                moodLineColor = moodLineColor shl 8 or moodLineValue
                moodLineColor = moodLineColor shl 8 or moodLineValue
                moodLine.color = moodLineColor
                actor.addChild(moodLine)
                // The indicator is a child of the bar, so its (0, 0) is relative to the bar at
                // (-50, y). It copies the bar's 100 by 5 size and is named so it can be found as
                // "mood_indicator".
                val indicator = Rectangle()
                indicator.name = "mood_indicator"
                indicator.width = moodLine.width
                indicator.height = moodLine.height
                indicator.x = 0f
                indicator.y = 0f
                indicator.color = 16777215
                moodLine.addChild(indicator)
            }
        }
    }

    /**
     * onLoaded is invoked only when the finished task succeeded and was not cancelled. On failure
     * or cancellation it is never called, so the caller gets no error through it. The nullable obj
     * is passed through unchanged.
     */
    fun loadSnowmanTask(onLoaded: Function1<SpineObject?, Unit>): SpineLoadTask {
        val task = SpineLoadTask(context.renderer, assetPath, "grandpa", arrayOf("snowman.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess) {
                onLoaded(task.obj)
            }
        }
        return task
    }

    /**
     * Returns early on null, which matches the nullable result the loader callbacks pass on. The
     * position is node 9 shifted by -124.99999 on x. toArray()[0] becomes worldX, and [1] plus 1
     * becomes worldZ.
     */
    fun addSnowman(snowman: SpineObject?) {
        if (snowman == null) {
            return
        }
        val location = life.locationHelper.node(9).point().add(Vector2(-124.99999f, 0f))
        val actor = SpineLandscapeActor(rawLandscapeView, snowman)
        actor.name = "snowman_spn"
        actor.animationName = "idle"
        actor.isZOrderUpdateEnabled = true
        actor.scale = 0.78124994f
        actor.worldX = location.toArray()[0]
        actor.worldY = 0f
        actor.worldZ = location.toArray()[1] + 1f
        actor.updateHitRect()

        // When life is disposed, parentContainer is null and the actor is not added, yet the lines
        // below still run. Visibility reflects only whether the season id is "winter" at the
        // moment of adding.
        parentContainer?.addChild(actor)
        actor.isVisible = context.context.model.day.getSeasonId() == "winter"
        snowman.defaultMix = 0f
        snowman.playing = true
        SpineRegistry.setupObject(snowman)
        SpineRegistry.startObject(snowman)
    }

    /**
     * Same success-only callback pattern as the snowman loader, here for wood_log.skel.
     */
    fun loadWoodLogTask(onLoaded: Function1<SpineObject?, Unit>): SpineLoadTask {
        val task = SpineLoadTask(context.renderer, assetPath, "grandpa", arrayOf("wood_log.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess) {
                onLoaded(task.obj)
            }
        }
        return task
    }

    /**
     * Unlike the other loaders, the success check lives in SkinListener. That listener also picks
     * the door skin by climate region and passes a non-null object to onLoaded.
     */
    fun loadDoorTask(onLoaded: (SpineObject) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(context.renderer, assetPath, "grandpa", arrayOf("door.skel"))
        task.onFinishSignal.addListener(SkinListener(task, this, onLoaded))
        return task
    }

    /**
     * Same success-only callback pattern, for well.skel.
     */
    fun loadWellTask(onLoaded: Function1<SpineObject?, Unit>): SpineLoadTask {
        val task = SpineLoadTask(context.renderer, assetPath, "grandpa", arrayOf("well.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess) {
                onLoaded(task.obj)
            }
        }
        return task
    }

    /**
     * The sound events are added to the tree's state data before onLoaded runs, so the object
     * handed to the caller already carries them. requireNotNull throws if a successful task still
     * has a null obj.
     */
    fun loadTreeTask(onLoaded: Function1<SpineObject?, Unit>): SpineLoadTask {
        val task = SpineLoadTask(context.renderer, assetPath, "grandpa", arrayOf("tree.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess) {
                val obj = requireNotNull(task.obj)
                val stateData = obj.stateData
                val snd = "snd"
                // shake_apple_tree_mega gets six entries (70, 80, 90, 100, 112, 117).
                // shake_apple_tree_mega2 gets six entries (69, 79, 89, 99, 111, 116), each one
                // lower than its mega counterpart.
                stateData.addEvent("kick_apple_tree", 57, snd)
                stateData.addEvent("shake_apple_tree", 63, snd)
                stateData.addEvent("shake_apple_tree_mega", 70, snd)
                stateData.addEvent("shake_apple_tree_mega", 80, snd)
                stateData.addEvent("shake_apple_tree_mega", 90, snd)
                stateData.addEvent("shake_apple_tree_mega", 100, snd)
                stateData.addEvent("shake_apple_tree_mega", 112, snd)
                stateData.addEvent("shake_apple_tree_mega", 117, snd)
                stateData.addEvent("shake_apple_tree_mega2", 69, snd)
                stateData.addEvent("shake_apple_tree_mega2", 79, snd)
                stateData.addEvent("shake_apple_tree_mega2", 89, snd)
                stateData.addEvent("shake_apple_tree_mega2", 99, snd)
                stateData.addEvent("shake_apple_tree_mega2", 111, snd)
                stateData.addEvent("shake_apple_tree_mega2", 116, snd)
                onLoaded(task.obj)
            }
        }
        return task
    }

    /**
     * Same success-only callback pattern, for tree_add.skel.
     */
    fun loadTreeAddTask(onLoaded: Function1<SpineObject?, Unit>): SpineLoadTask {
        val task = SpineLoadTask(context.renderer, assetPath, "grandpa", arrayOf("tree_add.skel"))
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess) {
                onLoaded(task.obj)
            }
        }
        return task
    }

    /**
     * Places the tree at node 8 with x + 12 and z + 1, and uses the season id directly as the skin
     * name. idle loops on track 0, and idle_storm loops on track 1 with alpha 0, so the storm
     * layer adds nothing until that entry's alpha is raised.
     */
    fun addTree(treeObj: SpineObject) {
        val location = life.locationHelper.node(8).point()
        val actor = SpineLandscapeActor(rawLandscapeView, treeObj)
        actor.name = "tree_spn"
        actor.animationName = "idle"
        actor.isZOrderUpdateEnabled = true
        actor.scale = 0.78124994f
        actor.worldX = location.toArray()[0] + 12f
        actor.worldY = 0f
        actor.worldZ = location.toArray()[1] + 1f
        actor.updateHitRect()

        parentContainer?.addChild(actor)
        val seasonId = context.context.model.day.getSeasonId()
        treeObj.defaultMix = 0.25f
        treeObj.playing = true
        treeObj.skeleton.skin = seasonId
        treeObj.setAttachmentColor("tree_shadow", life.seasonTint)
        treeObj.state.setAnimation(0, "idle", true)
        val entry = treeObj.state.setAnimation(1, "idle_storm", true)
        entry.alpha = 0f
    }

    /**
     * Sits on the same node 8 as the main tree but without the x offset. It is visible only if the
     * season is autumn or winter at the time of adding. Culling is turned off and the default mix
     * is 0.
     */
    fun addStormTree(spineObject: SpineObject) {
        val location = life.locationHelper.node(8).point()
        val actor = SpineLandscapeActor(rawLandscapeView, spineObject)
        actor.name = "tree_add_spn"
        actor.animationName = "storm_leaf"
        actor.isZOrderUpdateEnabled = true
        actor.scale = 0.78124994f
        actor.worldX = location.toArray()[0]
        actor.worldY = 0f
        actor.worldZ = location.toArray()[1] + 1f
        actor.updateHitRect()

        parentContainer?.addChild(actor)
        val seasonId = context.context.model.day.getSeasonId()
        actor.isVisible = listOf("autumn", "winter").contains(seasonId)
        spineObject.defaultMix = 0f
        spineObject.playing = true
        spineObject.useCulling = false
    }

    /**
     * The skin is set from the season id before the actor wraps the object. The slot transform
     * array is passed as given. Its z offset is +2 from node 33, where the tree and snowman use
     * +1.
     */
    fun addWell(wellObj: SpineObject) {
        val seasonId = context.context.model.day.getSeasonId()
        wellObj.skeleton.skin = seasonId
        wellObj.setSlotColorTransform("well", floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        val location = life.locationHelper.node(33).point()
        val actor = SpineLandscapeActor(rawLandscapeView, wellObj)
        actor.name = "well_spn"
        actor.animationName = "animation"
        actor.isZOrderUpdateEnabled = true
        actor.scale = 0.78124994f
        actor.worldX = location.toArray()[0]
        actor.worldY = 0f
        actor.worldZ = location.toArray()[1] + 2f
        actor.updateHitRect()

        parentContainer?.addChild(actor)
    }

    /**
     * The looping animation is started on track 0 before the actor is created, and the same name
     * is given to actor.animationName. The stump sits on node 35 with z + 2.
     */
    fun addStump(stumpObj: SpineObject) {
        val seasonId = context.context.model.day.getSeasonId()
        stumpObj.skeleton.skin = seasonId
        val animation = "animation"
        stumpObj.state.setAnimation(0, animation, true)
        val location = life.locationHelper.node(35).point()
        val actor = SpineLandscapeActor(rawLandscapeView, stumpObj)
        actor.animationName = animation
        actor.name = "stump_spn"
        actor.isZOrderUpdateEnabled = true
        actor.scale = 0.78124994f
        actor.worldX = location.toArray()[0]
        actor.worldY = 0f
        actor.worldZ = location.toArray()[1] + 2f
        actor.updateHitRect()

        parentContainer?.addChild(actor)
    }

    /**
     * Uses a fixed world position, with z taken from HouseLandscape.houseZ minus 4, rather than a
     * location node. On each motion event whose isUp is true, doorController.updateDoorState runs.
     */
    fun addDoor(doorObj: SpineObject) {
        doorObj.defaultMix = 0f
        val actor = SpineLandscapeActor(rawLandscapeView, doorObj)
        actor.name = "door_spn"
        actor.animationName = "idle"
        actor.isZOrderUpdateEnabled = true
        actor.scale = 1.046875f
        actor.worldX = -3f
        actor.worldY = -15f
        actor.worldZ = HouseLandscape.houseZ - 4f
        actor.updateHitRect()
        actor.onMotion.add { event ->
            if(event.isUp) {
                life.doorController.updateDoorState()
            }
        }
        val parent = parentContainer
        parent?.addChild(actor)
    }

    /**
     * Is null once life.disposed is set. The add methods use ?.addChild, so they attach nothing
     * after disposal, while setTraceVisible treats null as an error.
     */
    private val parentContainer: DisplayContainer? get() = if (life.disposed) null else life.getContainer()

    /**
     * Is rebuilt on each access from the current assetsUrl. Every loader passes it with the folder
     * "grandpa" and a single skeleton file.
     */
    private val assetPath: String get() = context.assetsUrl + "/grandpa.zip"

    /**
     * Lets the factory and SkinListener reach the renderer, model, helper and debug flag through
     * life.
     */
    private val context: HouseLandscape get() = life.villageLandscape

    private val rawLandscapeView: LandscapeView get() = context.model

    /**
     * Treats a non-null displayHolder as the "trace shown" state and returns early when that
     * already matches visible, so repeated calls with the same flag do nothing. Hiding removes the
     * stroke and clears the holder.
     */
    private fun setTraceVisible(actor: SpineLandscapeActor, visible: Boolean) {
        val parent = checkNotNull(parentContainer)
        val hasTrace = actor.displayHolder != null
        if (hasTrace == visible) return
        if (visible) {
            val displayObject = SplineStroke()
            val colorValue = 255f
            // Channel values 0, 255 and 51 (0.2 × 255) are packed from high byte to low, which
            // gives 0x00FF33. The stroke is 2 wide and named after the actor, for example
            // "grandpa_trace".
            var color = Math.min((0f * colorValue).toInt(), 255)
            color = color shl 8 or Math.min((1f * colorValue).toInt(), 255)
            color = color shl 8 or Math.min((0.2f * colorValue).toInt(), 255)
            displayObject.color = color
            displayObject.alpha = 1f
            displayObject.lineWidth = 2f
            displayObject.name = "${actor.name}_trace"
            parent.addChild(displayObject)
            actor.displayHolder = displayObject
        } else {
            val displayObject = checkNotNull(actor.displayHolder)
            parent.removeChild(displayObject)
            actor.displayHolder = null
        }
    }

    companion object

    /**
     * A nested class, not an inner one, so it reaches the factory's private context through the
     * factory reference it is given.
     */
    class SkinListener(
        private val task: SpineLoadTask,
        private val factory: VillageSceneFactory,
        private val onLoaded: (SpineObject) -> Unit
    ) : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // The event value is cast to TaskEvent, so any other value type throws
            // ClassCastException before the success check.
            val taskEvent = value as TaskEvent
            if (task.isCancelled || !task.isSuccess) {
                return
            }
            val obj = checkNotNull(task.obj)
            // The WEST region gets the american skin. Every other region value gets russian.
            if (factory.context.helper.region == ClimateRegionTracker.ClimateRegion.WEST) {
                obj.skeleton.skin = "american"
            } else {
                obj.skeleton.skin = "russian"
            }
            onLoaded.invoke(obj)
        }
    }
}
