package water

import landscape3.LandscapePart
import landscapecontext.FrameDelta
import landscapecontext.LandscapeContext
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2

/**
 * Open water in a landscape: sheets of ripples laid over the water found at the part's path,
 * inside the bounds of its [SheetGroup] and between two depths. Subclasses make the sheets when
 * the part attaches and set them from the wind whenever the weather changes; frozen water keeps
 * its sheets but the subclasses still them.
 */
open class WaterPart(path: String?, anchor: String?) : LandscapePart(path, anchor) {
    enum class Season { SUMMER, WINTER }

    /**
     * The sheets of one water part and the area they cover: the main sheet, the sheets behind it
     * and the sheet that mirrors [getReflectionSource].
     */
    class SheetGroup {
        var bounds = Rect2()
            private set
        private var sheet: WaterSheet? = null
        private var reflectionSheet: WaterSheet? = null
        private var reflectionSource: DisplayObject? = null
        val backSheets = ArrayList<WaterSheet>()

        fun setBounds(value: Rect2) {
            bounds = value
        }

        fun setSheet(value: WaterSheet) {
            sheet = value
        }

        fun getSheet(): WaterSheet? = sheet

        fun setMainSheet(value: WaterSheet) {
            setSheet(value)
        }

        fun getMainSheet(): WaterSheet? = sheet

        fun addSheet(value: WaterSheet) {
            backSheets.add(value)
        }

        fun setReflectionSheet(value: WaterSheet) {
            reflectionSheet = value
        }

        fun getReflectionSheet(): WaterSheet? = reflectionSheet

        /**
         * The display object whose image the reflection sheet mirrors
         */
        fun setReflectionSource(value: DisplayObject) {
            reflectionSource = value
        }

        fun getReflectionSource(): DisplayObject? = reflectionSource

        /**
         * Every sheet but the main one
         */
        fun getOtherSheets(): List<WaterSheet> {
            val list = ArrayList<WaterSheet>(backSheets)
            reflectionSheet?.let { list.add(it) }
            return list
        }

        fun clear() {
            sheet = null
            reflectionSheet = null
            reflectionSource = null
            backSheets.clear()
        }
    }

    val sheetGroup = SheetGroup()

    var waterType = WaterType.POND
        private set

    private var season: Season? = null

    /**
     * Depths of the near and far edges of the water
     */
    var nearZ = 0f
        private set
    var farZ = 0f
        private set

    /**
     * The depth the reflection is lit at
     */
    var reflectionDepth = Float.NaN
        private set

    /**
     * Whether a reflection sheet is made
     */
    var reflectionEnabled = true

    /**
     * Whether a back sheet is made behind the main one
     */
    var hasBackSheet = true

    private var sheetContainer: DisplayContainer? = null

    /**
     * The water's display object, set while the part is attached
     */
    val view: DisplayObject?
        get() = dob

    fun setWaterType(value: WaterType) {
        waterType = value
    }

    fun setKind(value: WaterType) {
        setWaterType(value)
    }

    /**
     * The season the water freezes in, winter unless set.
     */
    fun setSeason(value: Season) {
        season = value
    }

    /**
     * Water is frozen in its freezing season of the landscape's day.
     */
    fun isFrozen(): Boolean {
        val current = if (context.model.day.getSeasonId() == "winter") Season.WINTER else Season.SUMMER
        return current == (season ?: Season.WINTER)
    }

    fun getWeather(): LandscapeContext = context

    fun getWaterRenderer(): SheetGroup = sheetGroup

    fun setZRange(near: Float, far: Float) {
        nearZ = near
        farZ = far
    }

    fun setDepthRange(near: Float, far: Float) {
        setZRange(near, far)
    }

    fun setReflectionDepth(value: Float) {
        reflectionDepth = value
    }

    /**
     * A sheet with the texture and settings of [sheet], to mirror the landscape above the water.
     */
    fun createReflection(sheet: WaterSheet): WaterSheet = sheet.copy()

    fun cloneSheet(sheet: WaterSheet): WaterSheet = sheet.copy()

    /**
     * Makes the sheets; runs each time the part attaches.
     */
    protected open fun setupSprites() {
    }

    protected open fun initParts() {
    }

    /**
     * Sets the main sheet from the weather.
     */
    protected open fun updateSheetWind() {
    }

    protected open fun updateSheetPosition() {
    }

    /**
     * Sets one of the other sheets from the weather.
     */
    protected open fun updateMsheet(msheet: WaterSheet) {
    }

    protected open fun updateSheet(msheet: WaterSheet) {
    }

    /**
     * The reflection mirrors the container the water lies in and is lit at the water's far edge.
     */
    protected open fun attachReflection() {
        sheetGroup.setReflectionSource(checkNotNull(view).requireParent())
        setReflectionDepth(farZ)
    }

    override fun onAttached() {
        setupSprites()
        initParts()
        val container = DisplayContainer()
        container.name = "sheets"
        val bounds = sheetGroup.bounds
        container.x = bounds.x
        container.y = bounds.y
        sheetGroup.getMainSheet()?.let { container.addChild(it) }
        for (sheet in sheetGroup.backSheets) {
            container.addChildAt(sheet, 0)
        }
        sheetGroup.getReflectionSheet()?.let { container.addChild(it) }
        getContainer().addChild(container)
        sheetContainer = container
        if (sheetGroup.getReflectionSheet() != null && view != null) {
            attachReflection()
        }
        updateWeather()
        updateLight()
    }

    override fun onDetach() {
        val container = sheetContainer ?: return
        container.parent?.removeChild(container)
        container.dispose()
        sheetContainer = null
        sheetGroup.clear()
    }

    override fun onUpdate(delta: FrameDelta) {
        if (delta.all || delta.weather || delta.season || delta.day) {
            updateWeather()
        }
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    private fun updateWeather() {
        if (sheetGroup.getMainSheet() == null) return
        updateSheetWind()
        updateSheetPosition()
        for (sheet in sheetGroup.getOtherSheets()) {
            updateMsheet(sheet)
            updateSheet(sheet)
        }
    }

    /**
     * The sheets are lit like the ground halfway between the near and far edges, the reflection
     * at its own depth.
     */
    private fun updateLight() {
        if (sheetContainer == null) return
        val reflection = sheetGroup.getReflectionSheet()
        for (sheet in listOfNotNull(sheetGroup.getMainSheet()) + sheetGroup.getOtherSheets()) {
            tintGround(sheet, if (sheet === reflection && !reflectionDepth.isNaN()) reflectionDepth else (nearZ + farZ) / 2f)
        }
    }
}
