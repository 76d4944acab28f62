/*
 * Positions two side containers in the landscape and makes every piece inside them sway with the
 * wind and follow the lighting. Each grandchild of the layer's container is wrapped in an
 * ElementWrapper with a random period. The wind speed comes from a DynamicWindModel, or from an
 * override, and becomes one sway value applied to all wrappers. Attaching wires the wind model and
 * lays the layer out, and a context change rebuilds the wrappers. Full or weather updates refresh
 * wind and tint, and light updates refresh only the tint.
 */
package landscape.element

import java.util.ArrayList

import landscapecontext.FrameDelta

import random.RandomGenerator

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Stage

import app.stick.ElementWrapper
import math.MathUtils

import app.wind.DynamicWindModel

class SideContainersLayer(name: String?) : ElementLayer(name) {
    /**
     * NaN means not set; updatePosition then leaves that value alone.
     */
    private var leftX = Float.NaN
    private var rightX = Float.NaN
    /**
     * When not NaN, this speed replaces the wind model's reading.
     */
    private var overrideValue = Float.NaN
    private var scaleValue = Float.NaN
    private var bottomOffset = 0f
    private var windModel = DynamicWindModel()
    private var currentValue = 0f

    private val elements = ArrayList<ElementWrapper>()
    private val childLayers = ArrayList<ElementWrapper>()

    init {
        scale = 100f
    }

    private fun createElements() {
        val holder = getContainer()
        val count = holder.children.size
        for (i in 0 until count) {
            // Every direct child must be a DisplayContainer, or the cast fails.
            val childLayer = holder.children[i] as DisplayContainer
            val count2 = childLayer.children.size
            for (i2 in 0 until count2) {
                val child = childLayer.getChildAt(i2)
                val e = createElement(child)
                elements.add(e)
            }
        }
    }

    private fun computeWind(): Float {
        var value = windModel.getCurrentSpeed()
        if (!overrideValue.isNaN()) {
            value = overrideValue
        }
        // With no model reading and no override, the sway is zero.
        if (value.isNaN()) {
            return 0f
        }
        return MathUtils.windToSway(value, 1.5f)
    }

    private fun createElement(e: DisplayObject): ElementWrapper {
        val w = ElementWrapper(e)
        w.label = e.name
        // A draw of 0.5 gives a period of 0.5 * 8 + 4 = 8.
        w.setPeriod(RandomGenerator.nextFloat() * 8 + 4)
        w.setAmplitude(0.9f)
        return w
    }

    private fun clearElements() {
        for (w in elements) {
            w.dispose()
        }
        elements.clear()
    }

    private fun updatePosition() {
        val view = landscapeView
        getContainer().x = 0f

        val y = view.landscapeViewInfo.manifest.height * stageScale
        // The orientation pivot's y, when present, replaces the manifest height; a pivot of 300 at
        // stage scale 2 with a bottom offset of 10 puts the container at 600 + 20 = 620.
        val offset = landscape.requiredInfo.manifest.getOrientationInfo(landscape.orientation)?.pivot?.values?.get(1)
        val pivotY = if (offset != null) offset * stageScale else y
        val y2 = pivotY + bottomOffset * stageScale
        getContainer().y = y2
        if (!scaleValue.isNaN()) {
            getContainer().scale = scaleValue
        }
        if (!leftX.isNaN()) {
            // These named children must exist whenever an x is set.
            getContainer().getChildByName("container_left_mc").x = leftX * stageScale
        }
        if (!rightX.isNaN()) {
            getContainer().getChildByName("container_right_mc").x = rightX * stageScale
        }
    }

    private fun refreshWind() {
        currentValue = computeWind()
        applyWind()
    }

    private fun applyColorTransforms() {
        val colorTransform = Stage.current().getTransformBuffer()
        context.findColorTransform(colorTransform, 10f)
        val count = elements.size
        for (i in 0 until count) {
            val wrapper = elements[i]
            DisplayUtil.setColorTransformRecursive(wrapper.view, colorTransform)
        }
    }

    private fun applyWind() {
        val isPlaying = isPlaying()
        val colorTransform = Stage.current().getTransformBuffer()
        context.findColorTransform(colorTransform, 10f)
        val count = elements.size
        for (i in 0 until count) {
            val wrapper = elements[i]
            wrapper.setPlay(isPlaying)
            // A paused wrapper is reset as well as stopped.
            if (!isPlaying) {
                wrapper.reset()
            }
            wrapper.setWind(currentValue)
            DisplayUtil.setColorTransformRecursive(wrapper.view, colorTransform)
        }
    }

    override fun onDetach() {
        windModel.windChanged.remove(eventListener)
        super.onDetach()
    }

    override fun onDispose() {
        super.onDispose()
        windModel.dispose()
    }

    override fun onUpdate(delta: FrameDelta) {
        super.onUpdate(delta)
        if (delta.all || delta.weather) {
            refreshWind()
        }
        else if (delta.light) applyColorTransforms()
    }

    override fun onLayout() {
        // A hidden layer skips positioning.
        if (!shown) return

        updatePosition()
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        // apply for all elements
        val count = elements.size
        for (i in 0 until count) {
            val wrapper = elements[i]
            wrapper.setPlay(visible)
        }

        val model = windModel
        // Visibility also pauses or resumes the wind model itself.
        model.setEnabled(visible)
    }

    override fun onPlaceDob() {
        val pos = getPivot(stageScale)
        val holder = checkNotNull(dob)
        holder.x = pos.values[0]
        holder.y = pos.values[1]
    }

    /**
     * This value is read on the next wind computation, not applied now.
     */
    fun setOverrideValue(v: Float) {
        overrideValue = v
    }

    /**
     * Like the x and offset setters below, this value is only stored and is used on the next
     * layout.
     */
    fun setScale2(value: Float) {
        scaleValue = value
    }

    fun setLeftX(value: Float) {
        leftX = value
    }

    fun setRightX(value: Float) {
        rightX = value
    }

    /** The layer's popup (the child "popup"), hidden for shots. */
    fun getPopupHost(): DisplayObject? = (dob as? DisplayContainer)?.getChildByNameOrNull("popup")

    fun setBottomOffset(value: Float) {
        bottomOffset = value
    }

    override fun onAttached() {

        // The model gets the context before it is enabled, and layout runs after super.onAttached.
        windModel.setContext(context)
        windModel.windChanged.add(eventListener)
        windModel.setEnabled(isPlaying())
        super.onAttached()
        layout()
    }

    override fun onContextChanged() {
        // The wrappers are built here from the attached display tree, after onAttaching cleared
        // the previous ones.
        createElements()
        refreshWind()
        context.invalidateAll()
    }

    override fun onAttaching() {
        clearElements()
        childLayers.clear()
    }

    private val eventListener = object : EventListener<Any?> {
        // A wind change only updates the sway; play state and tint are left to frame updates and
        // visibility changes.
        override fun onEvent(value: Any?) {
            currentValue = computeWind()
            val count = elements.size
            for (i in 0 until count) {
                elements[i].setWind(currentValue)
            }
        }
    }

    companion object
}
