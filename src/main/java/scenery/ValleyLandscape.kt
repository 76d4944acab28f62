/*
 * Builds the valley scene. doInit creates the view, one PartContainer and the wind model, then
 * adds the scenery parts. Last, it adds the sound controller, which is fed by that wind model. The
 * wind model and the sound controller follow the play state at creation and through doPlayChange,
 * and doDispose releases both before the base class does. FirLayer reads windModel through a cast
 * to this class, so windModel must exist before any part attaches.
 */
package scenery

import app.balloon.BalloonSpawner
import beam.BeamPart
import landscape.element.BirdElement
import landscape.element.ChimneySmokeElement
import landscape.element.PartContainer
import landscape.element.SnowGroundBook
import landscape.element.StaticObjectPart
import landscape3.Landscape
import landscape3.LandscapeView
import pumpkin.PumpkinPart
import math.Range
import app.wind.DynamicWindModel
import clock.chime.AmbientSoundController

class ValleyLandscape : Landscape() {
    /**
     * Readable by parts such as FirLayer, which listen to windChanged; only this class assigns it.
     */
    lateinit var windModel: DynamicWindModel
        private set

    /**
     * Both lateinit fields are set in doInit, so disposing before doInit has run throws.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        super.doDispose()
    }

    private lateinit var soundController: AmbientSoundController

    override fun doInit() {
        val view = LandscapeView(this)
        view.setDampingStart(1200f)
        setModel(view)

        val c = PartContainer()
        view.rootPart.addChild2(c)

        // Created before any part is added, so it exists whenever a part such as FirLayer reads it
        // through landscape.
        windModel = DynamicWindModel()
        windModel.setContext(context)
        windModel.setEnabled(this.isPlay())

        // Each SnowGroundBook takes a name and a size value; the scale values in this method run
        // from 1000 up to 2000 for the mountains.
        val front = SnowGroundBook("front", 50f)
        front.winterMode = true
        front.scale = 1000f
        c.add(front)

        val firs = FirLayer()
        firs.scale = 1000f
        c.add(firs)

        val stump = SnowGroundBook("stump", 50f)
        stump.winterMode = true
        stump.scale = 1000f
        c.add(stump)

        val hillLeft = SnowGroundBook("hillLeft", 400f)
        hillLeft.winterMode = true
        hillLeft.scale = 1200f
        c.add(hillLeft)

        // The haystacks, fence and barn keep winterMode at its default, unlike most of the other
        // books.
        val haystack1 = SnowGroundBook("haystack1", 300f)
        c.add(haystack1)
        haystack1.scale = 1200f

        val haystack2 = SnowGroundBook("haystack2", 300f)
        c.add(haystack2)
        haystack2.scale = 1200f

        val fence = SnowGroundBook("fence", 250f)
        c.add(fence)
        fence.scale = 1200f

        val sheep = SheepLayer()
        c.add(sheep)
        sheep.scale = 1500f

        val barn = SnowGroundBook("barn", 350f)
        c.add(barn)
        barn.scale = 1200f

        val windMill = WindMillPart("windMill", 350f)
        c.add(windMill)
        windMill.scale = 1200f

        val bridge = SnowGroundBook("bridge", 1500f)
        bridge.winterMode = true
        c.add(bridge)
        bridge.scale = 1200f

        val bridgeShadow = SnowGroundBook("bridgeShadow", 1500f)
        // Only this shadow part halves its snow alpha.
        bridgeShadow.setSnowAlpha(0.5f)
        bridgeShadow.winterMode = true
        c.add(bridgeShadow)
        bridgeShadow.scale = 1200f

        val river = RiverPart()
        c.add(river)
        river.scale = 1200f

        val riverBushRight = SnowGroundBook("riverBushRight", 300f)
        riverBushRight.winterMode = true
        riverBushRight.scale = 1200f
        c.add(riverBushRight)

        val riverBushLeft = SnowGroundBook("riverBushLeft", 1000f)
        riverBushLeft.winterMode = true
        riverBushLeft.scale = 1200f
        c.add(riverBushLeft)
        val birds = BirdElement(400f, "birds", "hillLeft")
        c.add(birds)
        // riverBushLeft ends at scale 1500, because this assignment comes after the 1200 one.
        riverBushLeft.scale = 1500f
        birds.setOffsetX(500f)

        val villageHill = SnowGroundBook("villageHill", 1500f)
        villageHill.winterMode = true
        villageHill.scale = 1500f
        c.add(villageHill)

        val village = VillagePart("village")
        village.scale = 1500f
        c.add(village)
        // The far village's houses light their stoves at their own hours.
        ChimneySmokeElement.addSmokeTo(village, 0f, 0f, 1500f)

        val woodland = SnowGroundBook("woodland", 2000f)
        woodland.winterMode = true
        woodland.scale = 1500f
        c.add(woodland)

        val hillRight = SnowGroundBook("hillRight", 1000f)
        hillRight.winterMode = true
        hillRight.scale = 1200f
        c.add(hillRight)
        val hillRightFrontForest = SnowGroundBook("hillRightFrontForest", 1000f)
        hillRightFrontForest.winterMode = true
        hillRightFrontForest.scale = 1200f
        c.add(hillRightFrontForest)
        val hillRightBackForest = SnowGroundBook("hillRightBackForest", 1800f)
        hillRightBackForest.winterMode = true
        hillRightBackForest.scale = 1200f
        c.add(hillRightBackForest)

        val firGroup = FirGroup()
        firGroup.scale = 1200f
        c.add(firGroup)

        val snowman = StaticObjectPart("snowman")
        // Unlike the books, the snowman is placed by explicit y and z values instead of a size
        // value.
        snowman.y = 380f
        snowman.z = 510f
        snowman.scale = 1000f
        c.add(snowman)

        val pumpkin = PumpkinPart()
        pumpkin.distance = 1000f
        pumpkin.chance = 0.1f
        pumpkin.xRange = Range(-40f, 380f)
        pumpkin.zRange = Range(350f, 1100f)

        c.add(pumpkin)

        val balloons = BalloonSpawner("balloons", "hillRight")
        // BalloonSpeed overrides the start X and shares this view, so both X and the flight height
        // use its stageScale; at stageScale 2 the flight height is 900.
        balloons.host = BalloonSpeed(balloons, view)
        balloons.setFlightHeight(450f * view.stageScale)
        balloons.scale = 1500f
        c.add(balloons)

        val mountains = MountainLayer()
        c.add(mountains)
        mountains.scale = 2000f

        val beam = BeamPart(-50f)
        beam.scale = 1000f
        beam.sourceX = 312f

        beam.sourceY = 508f
        beam.alpha = 0.1f
        beam.brightness = 1f
        c.add(beam)

        // The egg layer exists only if the egg-hunt model is enabled at init; enabling it later
        // adds nothing until doInit runs again.
        if (context.eggHuntModel.isEnabled()) {
            c.add(EggHuntLayer())
        }

        // It takes windModel, so it has to be created after windModel.
        this.soundController = AmbientSoundController(context, windModel)
        soundController.setEnabled(this.isPlay())
        soundController.start()
    }

    /**
     * Pauses wind and ambient sound while the landscape is not playing; both lateinit fields must
     * already be set by doInit.
     */
    override fun doPlayChange(play: Boolean) {
        windModel.setEnabled(play)
        soundController.setEnabled(play)
    }
}
