/*
 * A pressable button that tracks an up or pressed state from pointer events, picks a state skin
 * and lays out an optional icon sprite and text label with padding and a gap between them. Most
 * setters only store a value, set skinDirty or skinChanged and call invalidate. The real work
 * happens in update(), which swaps the state skin, attaches a new icon, computes an automatic size
 * and positions the icon and label. Pointer events arrive through motionListener: a down press
 * sets the pressed state, and an up release over the button may toggle selection and fire onClick
 * and the clicked signal. Colours and alpha come from theme properties read from the stage's
 * hitTester through colorKey and alphaKey, so colours apply only while the button is on a stage.
 */
package app.ui.button

import i18n.Localizer
import math.MathUtils
import graphics.sprite.TextField
import graphics.sprite.FontStyle
import graphics.sprite.TextLabelFactory
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.event.MotionSignal
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.Stage

/**
 * Subclasses can override onClick, which runs before the clicked signal is dispatched, and can
 * override the type name accessors.
 */
open class PressButton() : BaseController() {
    companion object {

    }

    private var label: TextField? = null


    private var text: String? = null

    /**
     * When true, updateSize leaves the icon's width, height and gap out of the automatic size, so
     * only the label and padding count.
     */
    private var fixedSkin = false
    /**
     * Set whenever the state, selection, overlay or the up or disabled skin changes; update() then
     * runs updateSkinState, which clears it.
     */
    private var skinDirty = false
    /**
     * Set by setNewSkin and by world-enabled changes; update() then runs attachSkin, which clears
     * it and moves newSkin into skin.
     */
    private var skinChanged = false
    private var toggleable = false
    private var selected = false

    /**
     * The state skin currently shown at child index 0. It is chosen in updateSkinState and is
     * separate from skin, which is the icon.
     */
    private var currentSkin: DisplayObject? = null

    private var upSkin: DisplayObject? = null

    private var pressedSkin: DisplayObject? = null

    private var disabledSkin: DisplayObject? = null


    private var overlay: DisplayObject? = null

    /**
     * When true, a pressed button keeps the up skin, and update rotates it half a turn about its
     * centre instead of showing pressedSkin.
     */
    private var flipped = false

    lateinit var fontStyle: FontStyle


    private var newSkin: Sprite2? = null

    /**
     * The attached icon, kept inside skinContainer so that setColorLight on the container can tint
     * it.
     */
    private var skin: Sprite2? = null

    private var skinContainer: DisplayContainer? = null
    private var gap = 0f

    private var paddingLeft = 0f
    private var paddingTop = 0f
    private var paddingRight = 0f
    private var paddingBottom = 0f
    private var alphaKey: String? = null
    private var colorKey: String? = null


    /**
     * Goes up by one each time a key setter gets a non-null value and down by one for null. The
     * layout listener is attached while the button is on stage and this count is not zero.
     */
    private var stageListenerCount = 0

    /**
     * While set, both its onChange signal and updateWorldTransform call updateTransformAlpha.
     */
    private var limits: ScrollLimits? = null

    @JvmField
    var clicked = MotionSignal<Any?>()

    @JvmField
    var toggled = MotionSignal<Any?>()

    @JvmField
    var stateChanged = MotionSignal<Any?>()

    private var _typeName = "RsButton"

    /**
     * Added to onMotion in doStageAdded and removed in doStageRemoved.
     */
    private val motionListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            handleMotion(e as RsEvent)
        }

        private fun handleMotion(motionEvent: RsEvent) {
            // All pointer events are ignored while the button is not world-enabled. Only the down
            // event is marked consumed here; onRelease marks the up event only when it leads to a
            // click.
            if (isWorldEnabled) {

                if (motionEvent.isDown) {
                    motionEvent.consumed = true
                    onPress(motionEvent)
                } else if (motionEvent.isMove) {
                    // A move does not end the press. It only refreshes the pressed look, which
                    // updatePressState shows only while isHit holds.
                    onOut()
                } else if (motionEvent.isUp) {
                    onRelease(motionEvent)
                }

            }
        }
    }

    /**
     * Reapplies the skin and label colours whenever the hitTester fires, so theme changes reach a
     * button that is on stage.
     */
    private val layoutListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            refreshColors()
        }
    }


    private val transformListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {

            updateTransformAlpha()
        }
    }


    // 1 = up, 2 = pressed
    private var state: Int = 1

    /**
     * Marks a button that shows a pressed look while held.
     */
    var isPressable = false

    /**
     * Turns on the inherited interactive and button-mode flags at construction.
     */
    init {
        isInteractive = true
        buttonMode = true

    }

    /**
     * Returns early on the same value, so stateChanged fires only on real transitions. The pressed
     * look updates right away, but the skin swap waits for update through skinDirty.
     */
    private fun setState(value: Int) {
        if (state == value) return
        state = value
        skinDirty = true
        updatePressState()
        stateChanged.dispatch(this)

        invalidate()
    }

    private fun refreshColors() {
        applySkinColors()
        applyLabelColors()
    }

    /**
     * Removes the previous icon from skinContainer before replacing it; the container always
     * exists at that point because the previous icon was added to it. The container is created on
     * the first non-null icon and kept, so a null newSkin just removes the old icon.
     */
    private fun attachSkin() {
        skinChanged = false
        val prevSkin = skin
        val newSkin = newSkin
        if (prevSkin != null) {
            checkNotNull(skinContainer).removeChild(prevSkin)
        }
        skin = newSkin
        val s = skin
        if (s != null) {
            // This carries over mirroring and visibility set earlier through setMirrored and
            // setSkinVisible, which could only reach the icon attached at that time.
            s.setFlipped(mirrored)


            skin!!.isVisible = _skinVisible
            var sc = skinContainer
            if (sc == null) {
                sc = DisplayContainer()
                addChild(sc)
                skinContainer = sc
            }
            sc.addChild(s)
            applySkinColors()
        }

    }

    private var _skinVisible: Boolean = true

    private var skinAlpha = Float.NaN


    /**
     * Needs both an icon and a stage. A textColor other than -1 wins over the theme colour, and
     * the theme alpha is used only while skinAlpha is NaN. The colour tints the container, and the
     * alpha goes on the sprite; it is halved when the button is not world-enabled, so a theme
     * alpha of 0.8 becomes 0.4.
     */
    private fun applySkinColors() {
        val s = skin ?: return
        val st = stage ?: return
        val ht = st.hitTester

        var foregroundColor = textColor
        var alpha = skinAlpha

        val ck = colorKey
        if (ck != null) {
            val c = ht.getIntProperty(ck)
            if (foregroundColor == -1 && c != -1) {
                foregroundColor = c
            }
        }
        val ak = alphaKey
        if (ak != null) {
            val a = ht.getFloatProperty(ak)

            if (alpha.isNaN() && !a.isNaN()) {
                alpha = a
            }

        }
        // A disabled button ignores both textColor and the theme, and gets white with full alpha.
        if (isDisabled) {
            foregroundColor = 0xffffff
            alpha = 1f
        }
        if (foregroundColor != -1) checkNotNull(skinContainer).setColorLight(foregroundColor)
        if (!alpha.isNaN()) s.alpha = if (!isWorldEnabled) alpha * 0.5f else alpha
    }

    /**
     * Unlike the icon path, this takes the theme colour and alpha directly, with no textColor
     * preference, and applies the colour as multColor.
     */
    private fun applyLabelColors() {
        label ?: return
        val st = stage ?: return
        val ht = st.hitTester

        var foregroundColor = ht.getIntProperty(colorKey)
        var alpha: Float = ht.getFloatProperty(alphaKey)
        if (isDisabled) {
            foregroundColor = 0xffffff
            alpha = 1f
        }

        val lbl = checkNotNull(label)
        if (foregroundColor != -1) lbl.multColor = foregroundColor
        if (!alpha.isNaN()) lbl.alpha = if (!isWorldEnabled) alpha * 0.5f else alpha
    }


    /**
     * The count changes even off stage, and doStageAdded later attaches the listener if it is
     * non-zero. On stage, the listener is added when the count reaches 1 with a non-null key and
     * removed when it reaches 0.
     */
    private fun updateLayoutListener(value: String?) {
        stageListenerCount += if (value == null) -1 else 1
        val st = stage ?: return
        val ht = st.hitTester
        if (stageListenerCount == 1 && value != null) {
            ht.events.add(layoutListener)
        } else if (stageListenerCount == 0) {
            ht.events.remove(layoutListener)
        }
    }


    /**
     * A pressed state shows pressedSkin, or upSkin when none is set, and a disabled skin overrides
     * both when present. The chosen skin goes in at index 0 so it draws beneath the icon
     * container, label and overlay.
     */
    private fun updateSkinState() {
        skinDirty = false
        var nextSkin: DisplayObject? = if (state == 2 && !flipped) pressedSkin ?: upSkin else upSkin
        if (isDisabled && disabledSkin != null) nextSkin = disabledSkin
        if (currentSkin != nextSkin) {
            val cur = currentSkin
            if (cur != null) {
                removeChild(cur)
            }
            currentSkin = nextSkin
            val s = nextSkin
            if (s != null) addChildAt(s, 0)
        }
        val overlay = overlay
        if (overlay != null) {
            // The overlay is added or removed only when its having a parent disagrees with
            // selected.
            if (overlay.parent != null != selected) {
                if (selected) addChild(overlay) else removeChild(overlay)
            }
        }
    }


    /**
     * Returns false at once when both sizes are explicit. Otherwise width is icon width, plus gap
     * when a label exists, plus label width and horizontal padding, and height is the larger of
     * icon and label plus vertical padding. Example: icon 24x24, gap 8, label 60x18 and padding 10
     * give 24+8+60+20 = 112 by 24+20 = 44.
     */
    private fun updateSize(): Boolean {
        val isWidthAuto = explicitWidth.isNaN()
        val isHeightAuto = explicitHeight.isNaN()
        if (!isWidthAuto && !isHeightAuto) {
            return false
        }
        var calculatedWidth = 0f
        var calculatedHeight = 0f
        val s = skin
        if (s != null && !fixedSkin) {
            if (isWidthAuto) {
                calculatedWidth = s.width
                if (label != null) calculatedWidth += gap
            }
            if (isHeightAuto) {
                calculatedHeight = s.height
            }
        }
        val lbl = label
        if (lbl != null) {
            if (isWidthAuto) calculatedWidth += lbl.width
            if (isHeightAuto) calculatedHeight = MathUtils.max(calculatedHeight,
                    lbl.height)
        }
        calculatedWidth += paddingLeft + paddingRight
        calculatedHeight += paddingTop + paddingBottom
        return applySize(calculatedWidth, calculatedHeight, false)
    }


    /**
     * Called from dragged, so a drag cancels the press. onRelease then returns early because state
     * is no longer 2, and no click fires.
     */
    private fun resetOnDrag() {
        if (state == 2) {
            setState(1)
        }
    }

    private fun onPress(e: RsEvent?) {
        setState(2)
    }


    /**
     * An up event without an earlier press does nothing. The state returns to up first; a click
     * then needs an event type other than 3 and isHit. A toggleable button flips selection before
     * onClick and clicked, so handlers see the new value.
     */
    private fun onRelease(e: RsEvent?) {
        if (state != 2) return
        setState(1)
        if (e!!.type == 3) {
            // this event type ends the press without a click
        } else if (isHit) {
            e.consumed = true
            if (toggleable) setSelected(!selected)
            onClick()
            clicked.dispatch(this)
        }
    }


    private fun onOut() {
        updatePressState()
    }

    /**
     * Works only when limits are set and upSkin is an AlphaSkin with a non-zero limit alpha.
     * Example: bottom 500, transform entry 480 and height 40 give 520 > 500, so the skin is marked
     * beyond the limit; a bottom of -1 never marks it.
     */
    private fun updateTransformAlpha() {
        val l = limits ?: return
        val skin = upSkin as? AlphaSkin ?: return
        val alpha = skin.getLimitAlpha()
        if (alpha == 0f) return
        skin.setBeyondLimit(l.getBottom() != -1 && _worldTransform[5] + height > l.getBottom())
    }


    /**
     * The pressed look needs both the pressed state and isHit, so moving off while held shows the
     * up look while state stays 2.
     */
    private fun updatePressState() {
        val s = currentSkin
        if (s is IPressable) {
            s.setPressed(state == 2 && isHit)
        }
    }

    /**
     * Affects only the attached icon; attachSkin applies the stored value to later icons.
     */
    fun setMirrored(value: Boolean) {
        if (mirrored == value) return
        if (skin != null) skin!!.setFlipped(value)
        mirrored = value
    }


    override val isDisabled: Boolean
        get() = super.isDisabled

    /**
     * Text set earlier is copied onto the new label, and the old label is removed from the display
     * list.
     */
    fun setLabel(value: TextField?) {
        val prevLabel = label
        if (prevLabel != null) {
            removeChild(prevLabel)
        }
        label = value
        val currentText = text
        if (currentText != null && value != null) {
            value.text = currentText
        }
        if (value != null) {
            addChild(value)
        }
        invalidateLayout()
    }

    /**
     * Each side setter skips unchanged values, so invalidate runs between zero and four times.
     */
    fun setPadding(value: Float) {
        setPaddingLeft(value)
        setPaddingRight(value)
        setPaddingTop(value)
        setPaddingBottom(value)
    }

    fun setPaddingBottom(value: Float) {
        if (paddingBottom == value) return
        paddingBottom = value
        invalidate()
    }


    /**
     * The left padding is set only when the button is mirrored and the locale is right-to-left;
     * otherwise the right padding is set.
     */
    fun setPaddingStart(value: Float) {
        if (mirrored && Localizer.isRtl) {
            setPaddingLeft(value)
        } else {
            setPaddingRight(value)
        }
    }

    fun setPaddingLeft(value: Float) {
        if (paddingLeft == value) return
        paddingLeft = value
        invalidate()
    }

    fun setPaddingRight(value: Float) {
        if (paddingRight == value) return
        paddingRight = value
        invalidate()
    }

    /**
     * Colours are reapplied right away instead of waiting for update.
     */
    override var isEnabled: Boolean
        get() = super.isEnabled
        set(value) {
            super.isEnabled = value
            refreshColors()
        }

    fun setPaddingEnd(value: Float) {
        if (mirrored && Localizer.isRtl) {
            setPaddingRight(value)
        } else {
            setPaddingLeft(value)
        }

    }

    fun setPaddingTop(value: Float) {
        if (paddingTop == value) return
        paddingTop = value
        invalidate()
    }

    /**
     * Only an AlphaSkin state skin is told directly; the overlay follows on the next update
     * through skinDirty. Toggled fires on every real change, including those from clicks.
     */
    fun setSelected(value: Boolean) {
        if (selected == value) return
        selected = value
        skinDirty = true
        val skin = currentSkin
        if (skin is AlphaSkin) {
            (skin).setSelected(value)
        }
        toggled.dispatch(this)
        invalidate()
    }

    fun setOverlay(value: DisplayObject?) {
        if (overlay == value) {
            return
        }
        overlay = value
        skinDirty = true
        invalidate()
    }


    /**
     * Compares by identity. A label is created only while on stage, because creating one needs
     * fontStyle; off stage the text is stored and applied in doStageAdded. Null text shows as an
     * empty string.
     */
    fun setText(value: String?) {
        if (text === value) return
        text = value
        var lbl = label
        if (lbl == null) {
            if (stage != null) {
                lbl = orCreateLabel
            }
        }
        if (lbl != null) {
            lbl.text = text?: ""
        }
        invalidate()
    }

    fun setFixedSkin(value: Boolean) {
        fixedSkin = value
    }

    fun setToggleable(value: Boolean) {
        toggleable = value
    }

    protected open fun onClick() {

    }

    /**
     * When text was set, this creates the label, so fontStyle must be initialised first or the
     * lateinit access throws. validate() runs last so the size is known once the button is on
     * stage.
     */
    override fun doStageAdded() {
        val st = checkNotNull(stage)
        val ht = st.hitTester
        if (stageListenerCount != 0) {
            ht.events.add(layoutListener)
        }
        super.doStageAdded()
        val currentText = text
        if (currentText != null) {
            orCreateLabel.text = currentText
        }
        onMotion.add(motionListener)
        refreshColors()
        // Laid out at once, so the button's size is known once it is on stage.
        validate()
    }

    /**
     * Listeners are removed before the superclass call, while stage is still set, as checkNotNull
     * requires.
     */
    override fun doStageRemoved() {
        val st = checkNotNull(stage)
        val ht = st.hitTester
        if (stageListenerCount != 0) ht.events.remove(layoutListener)

        onMotion.remove(motionListener)
        super.doStageRemoved()
    }

    override fun dragged() {
        super.dragged()
        resetOnDrag()
    }


    fun getLabel(): TextField? {
        return label
    }

    fun isSelected(): Boolean {
        return selected
    }


    fun getState(): Int {
        return state
    }

    fun getNewSkin(): Sprite2? {
        return newSkin
    }

    fun getUpSkin(): DisplayObject? {
        return upSkin
    }

    // Used when there is no skin: 1 = center, 2 = right, otherwise left
    @JvmField
    var labelAlign = 1

    // 0 = before the label, 1 = centered, 2 = after the label
    private var skinAlign = 1
    private var textColor = -1


    /**
     * Creates the label on first use from fontStyle, adds it as a child, fills in the stored text
     * and applies the theme colours.
     */
    val orCreateLabel: TextField
        get() {
            var lbl = label
            if (lbl == null) {
                lbl = TextLabelFactory.createDefaultTextField(fontStyle)
                addChild(lbl)
                label = lbl
                lbl.text =
                        text?: ""
                applyLabelColors()
                invalidate()
            }
            return lbl
        }


    @JvmName("obtainLabel")
    fun getOrCreateLabel(): TextField = orCreateLabel

    /**
     * The kind of button, that skins and layouts look up, as [styleName].
     */
    open fun getTypeName(): String = _typeName

    open fun setTypeName(typeName: String) {
        _typeName = typeName
    }

    fun setAlphaKey(value: String?) {
        if (alphaKey == value) return
        alphaKey = value
        updateLayoutListener(value)
    }

    /**
     * Shares _typeName with getTypeName and setTypeName, so both names always read the same value.
     */
    override var styleName: String
        get() = _typeName
        set(value) {
            _typeName = value
        }


    fun setColorKey(value: String?) {
        if (colorKey == value) return
        colorKey = value
        updateLayoutListener(value)
    }


    /**
     * There is no equality check, so setting the same sprite again still triggers a reattach.
     */
    fun setNewSkin(value: Sprite2?) {
        newSkin = value
        skinChanged = true
        invalidate()
    }

    fun setUpSkin(value: DisplayObject?) {
        if (upSkin === value) return
        upSkin = value
        skinDirty = true
        invalidate()
    }


    fun setDisabledSkin(value: DisplayObject?) {
        if (disabledSkin == value) return
        disabledSkin = value
        skinDirty = true
        invalidate()
    }


    fun setGap(value: Float) {
        if (gap == value) return
        gap = value
        invalidate()
    }


    /**
     * Detaches from the previous limits' onChange before switching. The new limits must have a
     * non-null onChange, and the limit check runs once immediately.
     */
    fun setLimits(value: ScrollLimits?) {
        if (limits === value) return
        if (limits != null) {
            limits!!.onChange?.remove(transformListener)
        }
        limits = value
        if (value == null) return
        limits!!.onChange!!.add(transformListener)
        updateTransformAlpha()
    }


    fun setSkinAlign(value: Int) {
        if (skinAlign == value) return
        skinAlign = value
        invalidate()
    }


    /**
     * A value of -1 means no explicit colour, so the theme colour applies.
     */
    fun setTextColor(value: Int) {
        if (textColor == value) return
        textColor = value
        applySkinColors()
        invalidate()
    }


    fun setSkinVisible(value: Boolean) {
        if (_skinVisible == value) return
        if (skin != null) skin!!.isVisible = value
        _skinVisible = value
    }


    /**
     * Sets skinChanged so attachSkin reruns and recolours the icon, halving alpha while the button
     * is disabled in the world.
     */
    override var isWorldEnabled: Boolean
        get() = super.isWorldEnabled
        set(value) {
            if (super.isWorldEnabled == value) return
            super.isWorldEnabled = value
            skinChanged = true
            invalidate()
        }

    /**
     * Key selection dispatches clicked without changing state, toggling selection or calling
     * onClick.
     */
    override fun onSelectKey(e: KeyEvent2) {
        super.onSelectKey(e)
        e.consumed = true
        clicked.dispatch(this)
    }

    /**
     * The state skin is chosen before the icon is attached, and the size is computed before
     * positioning, because positions depend on width and height.
     */
    override fun update() {
        if (layoutPending || skinDirty) {
            updateSkinState()
        }
        if (skinChanged) {
            attachSkin()
        }
        updateSize()
        val s = currentSkin
        if (s != null) {
            DisplayUtil.setSizeOf(s, actualWidth, actualHeight)
            if (s is AlphaSkin) s.applyAlpha()
            // Position and pivot are both half the size rounded down; for 45x30 that is 22,15, so
            // the skin turns about its centre.
            if (flipped && state == 2) {
                s.x = Math.floor(width / 2.toDouble()).toFloat()
                s.y = Math.floor(height / 2.toDouble()).toFloat()
                s.pivotX = Math.floor(width / 2.toDouble()).toFloat()
                s.pivotY = Math.floor(height / 2.toDouble()).toFloat()
                s.rotation = Math.PI.toFloat()
            } else {
                s.x = 0f
                s.y = 0f
                s.pivotX = 0f
                s.pivotY = 0f
                s.rotation = 0f
            }
        }
        val overlay = overlay
        if (overlay != null) DisplayUtil.setSizeOf(overlay, actualWidth, actualHeight)
        val lbl = label
        val rtl = Localizer.isRtl
        val sk = skin
        var x = 0f
        if (sk != null) {
            // Align 0 places the icon after the left padding, or against the right padding in
            // right-to-left locales. Align 1 centres it, and align 2 puts it after the label,
            // which must then exist or checkNotNull throws.
            if (skinAlign == 0) {
                x = paddingLeft
                if (rtl) {
                    x = this.width - sk.width - paddingRight
                }
            } else if (skinAlign == 1) {
                x = this.width / 2 - sk.width / 2
            }
            if (skinAlign == 2) {
                x = paddingLeft + checkNotNull(label).width + gap
            }
            // Vertical centring ignores padding: a height of 44 and an icon height of 24 give y =
            // 10.
            val y = height / 2 - sk.height / 2
            sk.x = Math.floor(x.toDouble()).toFloat()
            sk.y = Math.floor(y.toDouble()).toFloat()
        }
        if (lbl != null) {
            // With align 1, x keeps the unrounded icon x, so the label starts where the centred
            // icon does. With align 0 in right-to-left locales, the label sits left of the icon,
            // separated by the gap.
            if (sk != null) {
                if (skinAlign == 0) x = sk.x + sk.width + gap
                if (skinAlign == 2) x = paddingLeft
                if (skinAlign == 0 && rtl) {
                    x = sk.x - gap - lbl.width
                }
            } else {
                // Right alignment puts the label flush with the right edge without paddingRight.
                x = paddingLeft
                if (labelAlign == 1) x = this.width / 2 - lbl.width / 2
                if (labelAlign == 2) {
                    x = this.width - lbl.width
                }
            }
            // The label is centred within the padded height: 44 high, a label height of 18 and
            // padding of 10 each give (44-18-20)/2 = 3, so y = 13.
            val unpaddedHeight: Float = actualHeight - lbl.height - paddingTop - paddingBottom
            val y = paddingTop + unpaddedHeight / 2
            lbl.x = Math.floor(x.toDouble()).toFloat()
            lbl.y = Math.floor(y.toDouble()).toFloat()
            applyLabelColors()
        }
    }

    override fun updateWorldTransform() {
        super.updateWorldTransform()

        updateTransformAlpha()
    }

    /**
     * Aliases the clicked signal; it is distinct from the overridable onClick function.
     */
    val onClick: MotionSignal<Any?>
        get() = clicked

    /**
     * sizeIcon runs after setNewSkin, so the stored icon width and height apply to the new sprite.
     */
    fun setIcon(value: Sprite2?) {
        setNewSkin(value)
        sizeIcon()
    }

    /**
     * 0 before the label, 1 centered, 2 after it
     */
    fun setIconPosition(value: Int) {
        setSkinAlign(value)
    }

    fun setIconGap(value: Float) {
        setGap(value)
    }

    /**
     * The theme key the icon's alpha is read from
     */
    fun setPressEffect(value: String?) {
        setAlphaKey(value)
    }

    /**
     * The theme key the icon's colour is read from
     */
    fun setHoverEffect(value: String?) {
        setColorKey(value)
    }

    /**
     * Makes the label now, in the theme's medium font unless a font was set.
     */
    fun initLabel() {
        // Only fills fontStyle when nothing set it, so a font chosen earlier is kept.
        if (!::fontStyle.isInitialized) fontStyle = Stage.current().uiManager.requireRootControl().mediumFontStyle
        getOrCreateLabel()
    }

    /**
     * Throws IllegalStateException when no label exists.
     */
    fun requireLabel(): TextField = checkNotNull(getLabel())

    private var focusSkin: DisplayObject? = null
    /**
     * NaN leaves the sprite's own dimension as it is.
     */
    private var iconWidth = Float.NaN
    private var iconHeight = Float.NaN

    /**
     * Shown over the up skin while the button has the key focus.
     */
    fun setFocusSkin(value: DisplayObject?) {
        // The old focus skin is removed only while it is still a child of this button.
        val prev = focusSkin
        if (prev === value) return
        if (prev != null && prev.parent === this) removeChild(prev)
        focusSkin = value
        showFocusSkin()
    }

    /**
     * Shown over the up skin while the button is selected.
     */
    fun setSelectedSkin(value: DisplayObject?) {
        setOverlay(value)
    }

    fun setIconWidth(value: Float) {
        iconWidth = value
        sizeIcon()
    }

    fun setIconHeight(value: Float) {
        iconHeight = value
        sizeIcon()
    }

    fun setIconMirrored(value: Boolean) {
        setMirrored(value)
    }

    fun setIconColor(value: Int) {
        setTextColor(value)
    }

    /**
     * 0 before the label, 1 centered, 2 after it
     */
    fun setIconAlign(value: Int) {
        setSkinAlign(value)
    }

    /**
     * Room around the label, on every side.
     */
    fun setLabelPadding(value: Float) {
        setPadding(value)
    }

    /**
     * Sizes newSkin, the pending or attached icon, and does nothing when there is none.
     */
    private fun sizeIcon() {
        val icon = newSkin ?: return
        if (!iconWidth.isNaN()) icon.width = iconWidth
        if (!iconHeight.isNaN()) icon.height = iconHeight
        invalidate()
    }

    /**
     * Returns when visibility already matches focus. The focus skin goes at index 1 when the state
     * skin is a child, so it sits just above that skin.
     */
    private fun showFocusSkin() {
        val s = focusSkin ?: return
        val shown = isFocusEnabled()
        if (shown == (s.parent === this)) return
        if (shown) addChildAt(s, if (currentSkin?.parent === this) 1 else 0) else removeChild(s)
    }

    override fun setFocusEnabled(value: Boolean) {
        super.setFocusEnabled(value)
        showFocusSkin()
    }

    /**
     * The focus skin is sized to the button's actual size whenever layout runs.
     */
    override fun onLayout() {
        super.onLayout()
        focusSkin?.let { DisplayUtil.setSizeOf(it, actualWidth, actualHeight) }
    }

    /**
     * Whether a parent may draw the button from a cached picture of itself; the renderer keeps no
     * such cache and draws the button every frame.
     */
    var parentCachingAllowed = true

    /** Lays the button out now, so its size is known. */
    fun refresh() {
        validate()
    }
}
