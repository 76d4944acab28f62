/*
 * Builds a snowy village scene and keeps its sound and wind in step with play state. doInit makes
 * a LandscapeView and fills a "season" PartContainer with depth-placed parts: hills, firs, the
 * VillageLifePart, balloons, birds, pond, ground layers and a DepthZone. The house, garland, tree
 * and pond pieces go inside that life part, at depths set relative to houseZ. A burdock foreground
 * layer hangs directly off the root part. onAttaching installs the projector, onPreload chains the
 * UI atlas load, and doPlayChange and doDispose use the wind model and sound controller that only
 * doInit creates.
 */
package app.landscape2

import app.lighting.LightDisplayObject
import ambience.FireSmoke
import app.ui.skin.ResourceRenderer
import app.wind.DynamicWindModel
import app.balloon.BalloonSpawner
import landscape.element.BirdElement
import landscape.element.PartContainer
import landscape.element.GroundImageElement
import landscape.element.SideContainersLayer
import landscape.element.SnowGroundBook
import landscape3.Landscape
import landscape3.LandscapeView
import quanevik.QuaneVikItem
import rs.lib.mp.pixi.AtlasRenderer
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskWrapper
import ambience.AmbientSoundController
import village.VillageHousePart
import water.WaterPart
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import zones.DepthZone
import math.Range

class HouseLandscape : Landscape() {
    /**
     * Started in doInit and disposed in doDispose; it also supplies actionIds.
     */
    private val seasonActions: SeasonActions = SeasonActions(this)
    val helper: ClimateRegionTracker = ClimateRegionTracker(this)

    /**
     * Returns the same instance as helper, not a separate tracker.
     */
    val climateTracker: ClimateRegionTracker
        get() = helper

    /** Whether the characters are drawn with a trace of where they walk. */
    var debugVisible = false
    private var balloons: BalloonSpawner? = null
    /**
     * These lateinit fields are assigned only in doInit, so reading them earlier (for example in
     * doPlayChange, captureShot or onInfoChanged) throws UninitializedPropertyAccessException.
     */
    private lateinit var foreground: SideContainersLayer
    private lateinit var soundController: AmbientSoundController
    private lateinit var windModel: DynamicWindModel
    lateinit var house: VillageHousePart
    lateinit var life: VillageLifePart
    /**
     * Read by NavGraphOverlay as one of the two conditions for showing the walk graph.
     */
    var isActive: Boolean = false
        private set
    var isPaused: Boolean = false
        private set

    /**
     * Stops wind and ambient sound and releases the season actions before the base class tears
     * down the scene.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.stop()
        seasonActions.dispose()
        helper.listenForChanges()
        super.doDispose()
    }

    /**
     * The order matters: setModel runs before stageScale is read for the balloon height, and
     * windModel is built before the AmbientSoundController that takes it.
     */
    override fun doInit() {
        seasonActions.start()
        helper.startTracking()
        val landscapeView = LandscapeView(this)
        landscapeView.setOverlap(15.0f, 2.0f)
        landscapeView.setAspect(2.0833333f)
        landscapeView.setDamping(1.0f)
        landscapeView.setDampingStart(1200.0f)
        setModel(landscapeView)
        val square = PartContainer()
        square.setLayerName(null)
        square.setFolder("season")
        landscapeView.rootPart.addChild2(square)
        val windModel = DynamicWindModel()
        windModel.setContext(context)
        // Starts in the current play state; doPlayChange updates it later.
        windModel.setEnabled(isPlay())
        this.windModel = windModel
        val hills = HillsPart()
        hills.pseudoZ = 2000.0f
        square.add(hills)
        val firs = SnowGroundBook("firs", 800.0f)
        firs.scale = 1200.0f
        square.add(firs)
        life = VillageLifePart(this, "life")
        life.setAdoptExisting(true)
        life.scale = 1200.0f
        square.add(life)
        val balloons = BalloonSpawner("balloons", "ground")
        // Flight height follows the stage scale, e.g. 672 × 1.5 = 1008 when stageScale is 1.5.
        balloons.setFlightHeight(672 * landscapeView.stageScale)
        balloons.pseudoZ = 900.0f
        square.add(balloons)
        this.balloons = balloons
        val birds = BirdElement(600.0f, "birds", "ground")
        birds.species = "crow"
        birds.offsetX = 125.0f
        birds.pseudoZ = 850.0f
        square.add(birds)
        val pond = PondWater()
        pond.scale = 1200.0f
        pond.setSeason(WaterPart.Season.WINTER)
        square.add(pond)
        val ground = GroundImageElement("ground", 300.0f, 1200.0f)
        ground.snowEnabled = true
        ground.scale = 1200.0f
        square.add(ground)
        val road = SnowGroundBook("road", 300.0f)
        road.winterMode = true
        road.scale = 1200.0f
        square.add(road)
        val groundFront = SnowGroundBook("ground_front", 300.0f)
        groundFront.winterMode = true
        groundFront.scale = 1200.0f
        square.add(groundFront)
        val fence = SnowGroundBook("fence", 770.0f)
        life.add(fence)
        // House parts are placed relative to houseZ (460): ground cover and garland at 460, tree
        // at 500, well rocks at 390, pond bottom at 400 and pond top at 465.
        val house = VillageHousePart(HouseLandscape.Companion.houseZ)
        house.y = 384.75f
        house.z = 595.85f
        life.add(house)
        this.house = house
        // Smoke rises from the chimney ("smoke" in the house art) while the stove is lit.
        house.addChild2(FireSmoke(HouseLandscape.Companion.houseZ))
        val houseGroundCover = SnowGroundBook("house_ground_cover", HouseLandscape.Companion.houseZ)
        life.add(houseGroundCover)
        val garland = LightDisplayObject("garland_mc")
        garland.pseudoZ = HouseLandscape.Companion.houseZ
        life.add(garland)
        val tree = QuaneVikItem(40.0f + HouseLandscape.Companion.houseZ, "quaneVik", "pond_top")
        tree.y = 600.0f
        tree.z = 684.0f
        tree.brightness = 1.0f
        life.add(tree)
        val wellRocks = SnowGroundBook("well_rocks", HouseLandscape.Companion.houseZ - 70.0f)
        life.add(wellRocks)
        val pondBottom = SnowGroundBook("pond_bottom", HouseLandscape.Companion.houseZ - 60.0f)
        // pondBottom is the only book marked to be skipped when its art is missing.
        pondBottom.setSkipIfMissing(true)
        life.add(pondBottom)
        val pondTop = SnowGroundBook("pond_top", HouseLandscape.Companion.houseZ + 5.0f)
        life.add(pondTop)
        val foreground = SideContainersLayer("foreground")
        foreground.setScale2(0.9f)
        foreground.setBottomOffset(30.0f)
        foreground.setLeftX(220.0f)
        foreground.setRightX(600.0f)
        // Added to rootPart rather than the season container, so it sits outside the parts ordered
        // by pseudoZ.
        foreground.assetPath = "landscape/foreground/burdocks2"
        foreground.scale = 2000.0f
        foreground.setLayerName(null)
        landscapeView.rootPart.addChild2(foreground)
        this.foreground = foreground
        // Covers y 500 to 628 and z 1200 to 2000 in the season container.
        val build = DepthZone()
        build.yRange = Range(500.0f, 628.0f)
        build.zRange = Range(1200.0f, 2000.0f)
        square.add(build)
        val soundController = AmbientSoundController(context, windModel)
        // Muted whenever the scene is not playing, but started right away, so unmuting in
        // doPlayChange needs no restart.
        soundController.setMuted(!isPlay())
        soundController.start()
        this.soundController = soundController
    }

    /**
     * Keeps wind motion and sound muting matched to the play flag; it needs doInit to have run
     * first.
     */
    override fun doPlayChange(play: Boolean) {
        windModel.setEnabled(play)
        soundController.setMuted(!play)
    }

    override fun onAttached() {
        super.onAttached()
    }

    /**
     * Hides the foreground popup host if there is one, sets the foreground override to 8 and
     * prepares the life part. It then runs the callback at once, in the same call.
     */
    override fun captureShot(shotId: String, callback: Runnable) {
        val building = foreground
        val popupHost = building?.getPopupHost()
        if (popupHost != null) {
            popupHost.isVisible = false
        }
        foreground.setOverrideValue(8.0f)
        life.prepareForShot()
        callback.run()
    }

    /**
     * Projector values scale with the stage: at stageScale 2, originY is -220 and groundY 1480,
     * and centerX is half the landscape width. NavGraphOverlay later reads this projector to place
     * its edges.
     */
    override fun onAttaching() {
        super.onAttaching()
        val landscapeView = model
        val projector = p6.Projector()
        projector.setOriginY(-110.0f * landscapeView.stageScale)
        projector.setCenterX(landscapeView.landscapeWidth / 2.0f)
        projector.setGroundY(740 * landscapeView.stageScale)
        projector.setCameraHeight(270.0f)
        projector.setFocalLength(300.0f)
        landscapeView.projector = projector
    }

    /**
     * Delegated to seasonActions, with no ids added here.
     */
    override val actionIds: List<String>
        get() = seasonActions.actionIds

    /**
     * When the context has no UI atlas task, nothing is added to parent. Otherwise the wrapped
     * task is added, so parent also waits for it, and it adds the UI layer when it finishes.
     */
    override fun onPreload(parent: Task3) {
        val renderer = context.getUiAtlasTask()
        if (renderer != null) {
            val listener = TaskWrapper(renderer)
            listener.setOnFinishCallbackFun { event ->
                addUiLayer(
                    renderer,
                    this, parent, event as TaskEvent)
            }
            parent.add(listener)
        }
    }

    /**
     * Every info change refreshes the life part, whatever the delta holds.
     */
    override fun onInfoChanged(delta: LandscapeInfoDelta) {
        life.updateInfo()
    }

    /** Runs the startup of the village's parts again, so they take their start places. */
    fun notifyStartup() {
        life.notifyStartup()
    }

    companion object {
        /**
         * Base depth for the house and its decorations, also used by NavGraphOverlay for the rows
         * near the house.
         */
        val houseZ: Float = 460.0f

        /** The depth of the house front, where the characters go in and out of the door. */
        val groundZ: Float = houseZ

        /**
         * Does nothing when the atlas task failed. Otherwise it adds an AtlasRenderer for
         * assetsUrl + "/ui" to the parent task, so that task also waits for it, and sets the
         * renderer as the content part.
         */
        private fun addUiLayer(
            appUiAtlasTask: ResourceRenderer,
            landscape: HouseLandscape,
            parent: Task3,
            event: TaskEvent
        ) {
            if (!appUiAtlasTask.isSuccess) return
            val layer =
                AtlasRenderer(landscape.renderer, landscape.assetsUrl + "/ui", 2)
            parent.add(layer)
            landscape.setContentPart(layer)
        }
    }
}
