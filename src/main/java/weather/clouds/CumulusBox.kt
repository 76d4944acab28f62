package weather.clouds

import landscape3.Landscape
import landscapecontext.FrameDelta
import lc.Sky
import random.RandomGenerator
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.thread.ThreadController
import sky2.SkyLayer
import util.NameHashes

/**
 * The cumulus clouds of a sky, from the sky [atlas]: as many as the weather's clouds call for
 * (none in a clear or an overcast sky), in the upper part of the sky, drifting with the wind while
 * the landscape plays and coming back in from the other side. It is the clouds' [host], whose
 * overlays its [CloudController] spawns while it is on stage.
 */
class CumulusBox(sky: Sky, private val atlas: Atlas) : SkyLayer(sky) {
    private val cloudList = ArrayList<SkyCloud>()
    private var cloudSpeed = 0f
    private var controller: CloudController? = null
    private var landscape: Landscape? = null

    /**
     * The shapes come only while the landscape plays: its play changes at once, when the frames
     * that hand on the context's changes stop.
     */
    private val playListener: (Any?) -> Unit = { controller?.setSkyActive(cloudList.isNotEmpty() && context.isPlay) }

    val host: CloudHost = object : CloudHost {
        override val clouds: List<SkyCloud>
            get() = cloudList
        override val width: Float
            get() = this@CumulusBox.width
        override val height: Float
            get() = this@CumulusBox.height
        override val threadController: ThreadController
            get() = this@CumulusBox.threadController
        override val spawner = CloudSpawner(this)
        override val isPlay: Boolean
            get() = context.isPlay
    }

    private val contextListener = ObjectEventListener<DeltaEvent> { e ->
        val delta = e.delta as FrameDelta
        if (delta.all || delta.weather) updateClouds()
        if (delta.all || delta.light) tintClouds()
        if (delta.switched && context.isPlay) controller?.onSkyPlay()
    }

    /**
     * How many clouds the weather's clouds call for.
     */
    private fun cloudCount(): Int = when (context.weather.sky.clouds.value) {
        "fair" -> 2
        "partlyCloudy" -> 4
        "mostlyCloudy" -> 6
        else -> 0
    }

    private fun updateClouds() {
        val count = cloudCount()
        while (cloudList.size > count) {
            val cloud = cloudList.removeAt(cloudList.size - 1)
            removeChild(cloud)
            cloud.dispose()
        }
        // The wind blows the clouds across, 3 px/s for each m/s; in calm air they drift right.
        val wind = context.getWindSpeed()
        val speed = if (wind < 0) wind * 3 - 5 else wind * 3 + 5
        // The clouds already in the sky turn with the wind, each keeping its own pace.
        for (cloud in cloudList) cloud.setSpeed(cloud.speed() / cloudSpeed * speed)
        cloudSpeed = speed
        while (cloudList.size < count) {
            val sprite = Sprite2(atlas.findTexture("cumulus_" + NameHashes.numberSuffix(cloudList.size % 3)))
            val cloud = SkyCloud(sprite, speed * (0.8f + 0.4f * RandomGenerator.nextFloat()))
            cloudList.add(cloud)
            addChild(cloud)
            placeCloud(cloud)
        }
        tintClouds()
        controller?.setSkyActive(cloudList.isNotEmpty() && context.isPlay)
    }

    /**
     * A cloud gets a fifth to a third of the sky's width, at a random place in its upper half.
     */
    private fun placeCloud(cloud: SkyCloud) {
        val sprite = cloud.sprite
        val scale = width * (0.2f + 0.13f * RandomGenerator.nextFloat()) / (sprite.width / sprite.scaleX)
        sprite.scaleX = scale
        sprite.scaleY = scale
        cloud.x = RandomGenerator.nextFloat() * width
        cloud.y = height * (0.05f + 0.45f * RandomGenerator.nextFloat())
    }

    private fun tintClouds() {
        for (cloud in cloudList) {
            context.computeColorTransform(cloud.sprite.requestColorTransform(), 5000f)
            cloud.sprite.applyColorTransform()
        }
    }

    override fun doLayout() {
        for (cloud in cloudList) {
            placeCloud(cloud)
        }
    }

    override fun frameUpdate(time: Long) {
        super.frameUpdate(time)
        if (!context.isPlay) return
        val dt = context.stage.ticker.delta / 1000f
        for (cloud in cloudList) {
            val w = cloud.sprite.width
            cloud.x += cloud.speed() * dt
            if (cloud.x > width) cloud.x = -w
            if (cloud.x < -w) cloud.x = width
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val controller = CloudController(this)
        this.controller = controller
        context.onChange.add(contextListener)
        landscape = context.getLandscape().also { it.playChanged.add(playListener) }
        updateClouds()
    }

    override fun doStageRemoved() {
        context.onChange.remove(contextListener)
        landscape?.playChanged?.remove(playListener)
        landscape = null
        controller?.setSkyActive(false)
        controller?.dispose()
        controller = null
        super.doStageRemoved()
    }
}
