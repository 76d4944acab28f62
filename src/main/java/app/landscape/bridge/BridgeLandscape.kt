/*
 * Builds a winter bridge scene once in doInit and ties its moving parts to the landscape's play
 * state. doInit creates a LandscapeView with a polyline hit tester, puts a ground container under
 * an asset layer and fills it with scenery elements. It then creates the wind model and the sound
 * controller that reads from it. doPlayChange switches both on or off together, and doDispose
 * releases both before the base class does. The lateinit fields are set only in doInit, so reading
 * them, or disposing, before doInit has run throws.
 */
package app.landscape.bridge

import actor.WalkingHorsesPart
import actor.ActorParams
import app.balloon.BalloonSpawner
import clouds.CloudsElement
import landscape.element.BirdElement
import landscape.element.ElementLayer
import landscape.element.ContainerPart
import landscape.element.GroundImageElement
import landscape.element.SnowGroundBook
import element.SnowmanElement
import landscape3.Landscape
import landscape3.LandscapePart
import landscape3.LandscapeView
import landscape3.PolylineChecker
import geom.Vector2
import particles.ParticlesElement
import pine.PineElement
import pumpkin.PumpkinElement
import scenery.AmbientElement
import scenery.ExtraElement
import scenery.FogElement
import clock.chime.AmbientSoundController
import shadow.ShadowElement
import math.Range
import app.wind.DynamicWindModel

/**
 * Bridge landscape with ground parts, a pine, birds, clouds, balloons, a snowman, a pumpkin and
 * a horse, plus a dynamic wind model and sounds that follow the play state.
 */
class BridgeLandscape : Landscape() {
    /**
     * Created in doInit before the sound controller, which receives this model through
     * getWindModel.
     */
    private lateinit var windModel: DynamicWindModel
    /**
     * Public and lateinit: it is assigned in doInit, so access from outside before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pine: PineElement
    private lateinit var soundController: AmbientSoundController
    /**
     * Disposes the wind model, then the sound controller, then the base landscape; both fields
     * must already have been set by doInit.
     */
    override fun doDispose() {
        getWindModel().dispose()
        soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {
        val m = LandscapeView(this)
        m.setDampingStart(200f)
        val aspect = 1f
        m.setAspect(aspect)
        setModel(m)
        // The hit tester is a polyline of nine points running left to right from x 0 to 960, with
        // y values between 680 and 760.
        m.hitTester = (
            PolylineChecker(
                arrayOf<Vector2>(
                    Vector2(0f, 745f),
                    Vector2(105f, 745f),
                    Vector2(230f, 680f),
                    Vector2(320f, 680f),
                    Vector2(480f, 760f),
                    Vector2(630f, 730f),
                    Vector2(710f, 740f),
                    Vector2(770f, 690f),
                    Vector2(960f, 726f)
                )
            )
        )

        // Every scenery element below is a child of this container, which is attached to the
        // landscape with the argument 1.
        val ground = ContainerPart()
        ground.attach(this, 1)

        val art = ElementLayer("oriental")
        // Assets resolve under requiredAssetsUrl plus "/oriental"; the ground container is nested
        // under this layer, which hangs from the view's rootPart.
        art.assetPath = requiredAssetsUrl + "/oriental"
        m.rootPart.addChild2(art)
        art.addChild2(ground)

        // The model starts enabled only if the landscape is already playing; doPlayChange keeps it
        // in step afterwards.
        DynamicWindModel().also {
            it.setContext(context)
            it.setEnabled(isPlay())
            windModel = it
        }

        val ambient = AmbientElement()
        ground.addChild2(ambient)

        val particles = ParticlesElement()
        ground.addChild2(particles)

        val shadow = ShadowElement()
        shadow.scale = 400f
        ground.addChild2(shadow)

        ground.addChild2(SnowGroundBook("gate_mc", 800f))

        pine = PineElement()
        pine.scale = 400f
        ground.addChild2(pine)

        // The four far layers and the center ground use scale 600 with winterMode on; the nearer
        // books below leave winterMode at its default and use scale 400.
        ground.addChild2(
            SnowGroundBook("farForest_mc", 800f).also {
                it.scale = 600f
                it.winterMode = true
            }
        )
        ground.addChild2(
            SnowGroundBook("farLeftForest_mc", 800f).also {
                it.scale = 600f
                it.winterMode = true
            }
        )
        ground.addChild2(
            SnowGroundBook("farField_mc", 800f).also {
                it.scale = 600f
                it.winterMode = true
            }
        )
        ground.addChild2(
            SnowGroundBook("farRightForest_mc", 800f).also {
                it.scale = 600f
                it.winterMode = true
            }
        )
        ground.addChild2(
            SnowGroundBook("centerGround_mc", 600f).also {
                it.scale = 600f
                it.winterMode = true
            }
        )

        ground.addChild2(SnowGroundBook("smallTrees_mc", 600f).also { it.scale = 400f })
        ground.addChild2(SnowGroundBook("pagoda_mc", 600f).also { it.scale = 400f })
        ground.addChild2(SnowGroundBook("bridgeReflection_mc", 400f).also { it.scale = 400f })
        ground.addChild2(SnowGroundBook("leftWaterStones_mc", 400f).also { it.scale = 400f })
        ground.addChild2(SnowGroundBook("rightWaterStones_mc", 400f).also { it.scale = 400f })
        ground.addChild2(SnowGroundBook("piles_mc", 400f).also { it.scale = 400f })
        ground.addChild2(SnowGroundBook("bridge_mc", 400f).also { it.scale = 400f })

        ground.addChild2(ExtraElement().also { it.scale = 400f })

        ground.addChild2(
            GroundImageElement("rightGround_mc", 400f, 600f).also {
                it.scale = 400f
                it.snowEnabled = true
            }
        )

        // The birds element takes 300, its own clip name and the bridge clip; its X offset of 150
        // is applied after it has been added to the container.
        val birds = BirdElement(300f, "birds_mc", "bridge_mc")
        birds.scale = 600f
        ground.addChild2(birds)
        birds.setOffsetX(150f)

        val clouds = CloudsElement()
        // Clouds get a minimum position range of 400 to 700 and a maximum position range of 1000
        // to 2500.
        clouds.minPos = Range(400f, 700f)
        clouds.maxPos = Range(1000f, 2500f)
        ground.addChild2(clouds)

        val balloons = BalloonSpawner("balloons", "farForest_mc")
        // The flight height of 825 is multiplied by the view's stageScale, so a stageScale of 0.5
        // gives 412.5.
        balloons.setFlightHeight(825 * m.stageScale)
        ground.addChild2(balloons)

        val snowman = SnowmanElement("snowman").also {
            it.posX = 940f
            it.posY = 826f
            it.baseScaleY = 0.9f
        }
        ground.addChild2(snowman)
        // Scale is set after the snowman is added, while its position and baseScaleY are set
        // before.
        snowman.scale = 600f

        addHorse(ground)

        ground.addChild2(
            PumpkinElement(260f).also {
                it.centerX = 920f
                it.centerY = 930f
                // The pumpkin uses scale 0.1, unlike the 400 and 600 values given to the other
                // elements.
                it.scale = 0.1f
                it.alpha = 1f
            }
        )

        // Fog is added only when the context's feature switch reports enabled.
        if (context.featureSwitch.isEnabled()) {
            ground.addChild2(FogElement())
        }

        // Built last, after windModel is set, since getWindModel would throw otherwise; it also
        // starts disabled unless the landscape is playing.
        soundController = AmbientSoundController(context, getWindModel())
        soundController.setEnabled(isPlay())
        soundController.start()
    }

    /**
     * Keeps the wind model and the sound controller enabled exactly while the landscape plays.
     */
    override fun doPlayChange(play: Boolean) {
        getWindModel().setEnabled(play)
        soundController.setEnabled(play)
    }

    /**
     * Adds one walking horse tied to the bridge clip, driven by a single ActorParams entry in its
     * areas list.
     */
    private fun addHorse(ground: LandscapePart) {
        val horse = WalkingHorsesPart("horse_mc", "bridge_mc")
        val actorParams = ArrayList<ActorParams>()

        // The only entry starts enabled, not pressed and invisible (alpha 0), with a 500 ms
        // duration and speed 825.
        val itemParams = ActorParams()
        itemParams.enabled = true
        itemParams.pressed = false
        itemParams.alpha = 0f
        itemParams.durationMs = 500f
        itemParams.speed = 825f
        actorParams.add(itemParams)
        horse.areas = actorParams

        horse.pseudoZ = 600f
        horse.scale = 600f
        horse.horseScale = 1.2f
        ground.addChild2(horse)
    }

    /**
     * Returns the lateinit field, so it throws if called before doInit.
     */
    fun getWindModel(): DynamicWindModel = windModel

    companion object
}
