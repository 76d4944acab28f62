/*
 * Lays out a header bar for the landscape HUD: a leading button, a row of trailing buttons, and a
 * content view filling the gap between them, over an optional skin. The AppWindow's window mode
 * picks the content: REGULAR shows the HeaderLocationButton, while EDIT_LANDSCAPE builds a
 * non-interactive label button showing the edited title. Joining and leaving the stage adds and
 * removes the mode and title listeners. Each mode change runs applyWindowMode, which swaps the
 * content, toggles the regular button and picks the leading button. update() then positions
 * everything, mirroring the layout for right-to-left locales.
 */
package header

import app.tablet.LandscapeHud
import app.tablet.WarningButton
import app.ui.button.BaseController
import app.ui.button.PressButton
import app.ui.scheme.LandscapeGlView
import build.BuildFlags
import graphics.sprite.FontStyle
import i18n.Localizer
import window.AppWindow
import window.AppWindow.WindowMode
import core.Platform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.ui.FlowContainer
import yo.lib.mp.window.edit.EditLandscapeController
import kotlin.math.abs
import kotlin.math.floor

/**
 * The screen must already be on a stage, because init reads its DPI scale through requireStage.
 */
class HeaderView(val screen: LandscapeHud) : FlowContainer(null) {
	override val styleName: String = "Header"
	/**
	 * Trailing buttons: the warning button, plus the regular button only when the layout is not
	 * split.
	 */
	private var buttons: Array<PressButton>
	@JvmField
	var transparentButton: PressButton
	val regularView: HeaderLocationButton
	private var content: BaseController? = null
	/**
	 * Button placed at the leading edge. It is set in init and never cleared, so it is non-null
	 * whenever update reads it.
	 */
	private var activeButton: PressButton? = null
	private var skin: DisplayObject? = null
	@JvmField
	var fontSize = 14
	/**
	 * Space kept above the buttons and content: update subtracts it from height and adds it to
	 * each y.
	 */
	private var topOffset = 0f
	private var sideInset = 0f
	@JvmField
	var regularButton: PressButton
	@JvmField
	var buttonSize: Int
	private var editor: FontStyle? = null
	private val helper: MoreMenuController
	/**
	 * Last mode applied. It starts as REGULAR, and init installs regularView to match.
	 */
	private var landscapeMode: WindowMode = WindowMode.REGULAR
	
	val stageModel: LandscapeGlView
		get() = screen.view
	
	val landscapeModel: AppWindow
		get() = stageModel.window
	
	private val editLandscapeController: EditLandscapeController
		get() = landscapeModel.editLandscapeController
	
	private fun onEditLandscapeTitleChange(e: Any?) {
		threadController.assertThread()
		updateTransparentVisibility()
		updateTitleButton()
	}
	
	private fun onPanStateChange(e: Any?) {
		updateTransparentVisibility()
	}
	
	private fun onWindowModeChange(e: Any?) {
		applyWindowMode()
	}
	
	private fun updateTitleButton() {
		// Only valid while the content is the edit-mode label button; the listener that calls this
		// is only registered in EDIT_LANDSCAPE mode.
		val button = content as PressButton
		threadController.post {
			// The posted work can run after disposal, so it stops here in that case.
			if (this.isDisposed) {
				return@post
			}
			button.isVisible = this.editLandscapeController.getShowTitle()
			if (button.isVisible) {
				val title = editLandscapeController.getGlTitle()
				button.getOrCreateLabel().setText(title ?: "?")
				button.invalidate()
			}
			invalidate()
		}
	}
	
	private fun applyWindowMode() {
		// Returning on an unchanged mode also keeps the title listener from being added twice.
		if (landscapeMode === landscapeModel.windowMode) {
			return
		}
		if (landscapeMode === WindowMode.EDIT_LANDSCAPE) {
			editLandscapeController.onTitleChange.remove(this::onEditLandscapeTitleChange)
		}
		if (landscapeModel.windowMode === WindowMode.EDIT_LANDSCAPE) {
			editLandscapeController.onTitleChange.add(this::onEditLandscapeTitleChange)
		}
		landscapeMode = landscapeModel.windowMode
		val content: BaseController
		content = when (landscapeModel.windowMode) {
			WindowMode.REGULAR -> {
				regularView
			}
			
			WindowMode.EDIT_LANDSCAPE -> {
				PressButton().apply {
					name = "RsButtonTransparent"
					isInteractive = false
					initialize()
					// Alignment follows BuildFlags.isLtr, not the Localizer check that update uses
					// for placement.
					labelAlign = if (!BuildFlags.isLtr()) 1 else 0
					val text = editLandscapeController.getGlTitle()
					getOrCreateLabel().setText(text ?: "?")
				}
			}
		}
		replaceContent(content)
		regularButton.isVisible = landscapeModel.windowMode === WindowMode.REGULAR
		regularButton.relayout()
		updateTransparentVisibility()
		updateActiveButton()
	}
	
	private fun updateActiveButton() {
		// The back button leads by default; only split layouts switch to the regular button
		// outside edit mode.
		activeButton = transparentButton
		if (BuildFlags.isSplitLayout()) {
			activeButton = if (landscapeModel.windowMode === WindowMode.EDIT_LANDSCAPE) transparentButton else regularButton
		}
	}
	
	private fun updateTransparentVisibility() {
		transparentButton.isVisible = ((landscapeModel.windowMode === WindowMode.EDIT_LANDSCAPE && editLandscapeController.getShowUpButton()) || stageModel.window.hasNativeWindow())
	}
	
	override fun doDispose() {
		helper.dispose()
		super.doDispose()
	}
	
	override fun doSetInteractive(b: Boolean) {
		// In split layouts the regular button is not in buttons, so it only gets the flag when it
		// is activeButton.
		super.isInteractive = b
		activeButton?.run {
			isInteractive = b
		}
		for (button in this.buttons) {
			button.isInteractive = b
		}
	}
	
	override fun doStageAdded() {
		// Re-adds the title listener that doStageRemoved took off, because applyWindowMode returns
		// early when the mode has not changed.
		if (landscapeMode === WindowMode.EDIT_LANDSCAPE) {
			editLandscapeController.onTitleChange.add(this::onEditLandscapeTitleChange)
		}
		applyWindowMode()
		landscapeModel.windowModeEvent.add(this::onWindowModeChange)
		stageModel.window.windowModeEvent.add(this::onPanStateChange)
		super.doStageAdded()
	}
	
	override fun doStageRemoved() {
		// landscapeModel is stageModel.window, so this is the same event the handler was added to.
		stageModel.window.windowModeEvent.remove(this::onWindowModeChange)
		stageModel.window.windowModeEvent.removeListener(this::onPanStateChange)
		if (landscapeMode === WindowMode.EDIT_LANDSCAPE) {
			editLandscapeController.onTitleChange.remove(this::onEditLandscapeTitleChange)
		}
		super.doStageRemoved()
	}
	
	fun setSkin(newSkin: DisplayObject) {
		val oldSkin = skin
		if (oldSkin != null) {
			removeChild(oldSkin)
		}
		skin = newSkin
		// Index 0 keeps the skin drawn beneath the buttons and content.
		addChildAt(newSkin, 0)
		invalidate()
	}
	
	fun setEditor(e: FontStyle?) {
		editor = e
	}
	
	fun setSideInset(value: Float) {
		sideInset = value
	}
	
	fun replaceContent(newContent: BaseController?) {
		// Content goes just above the skin, or at index 0 when there is no skin; a skin at index 0
		// puts the content at 1.
		var index = children.indexOf(skin)
		if (index != -1) {
			index++
		}
		else {
			index = 0
		}
		val oldContent = content
		if (oldContent != null) {
			removeChild(oldContent)
		}
		content = newContent
		if (newContent != null) {
			addChildAt(newContent, index)
		}
		invalidate()
	}
	
	fun setTopOffset(value: Float) {
		topOffset = value
	}
	
	override fun update() {
		val stage = stage ?: return
		if (width == 0f) return
		val h = height - topOffset
		val isRtl = Localizer.isRtl
		val d = stage.hitTester.dpiScale
		val skin = skin
		if (skin != null) {
			skin.x = 0f
			skin.y = 0f
			DisplayUtil.setSizeOf(skin, width, height)
		}
		// dx is the direction of travel: +1 rightwards for left-to-right, -1 for right-to-left.
		val dx = if (isRtl) -1f else 1f
		// With width 400 and inset 12, right-to-left starts at 388, so a 40-wide button sits at
		// 348 and x moves to 348.
		var x = (if (isRtl) width - sideInset else floor(sideInset)).toInt()
		val button = activeButton
		if (button != null && button.isVisible) {
			button.validate()
			button.height = h
			button.x = if (isRtl) x - button.width else x.toFloat()
			// Centres within the band below topOffset: h 50 and a 40-high button give dy 5.
			val dy = h / 2 - button.height / 2
			button.y = floor(topOffset + dy)
			x += (button.width * dx).toInt()
		}
		// rightX tracks the inner edge of the trailing row, starting at the far edge.
		var rightX = (if (isRtl) 0 else width).toInt()
		val spacing = (d * 0).toInt()
		// Buttons are laid out from the far edge inwards, last one first
		var ib = buttons.size - 1
		while (ib >= 0) {
			val b = buttons[ib]
			if (b.isVisible) {
				if (b.getTypeName() == "round-button" || b.getTypeName() == "transparent-round-button") {
					// do not adjust their height
				}
				else {
					b.height = h
				}
				b.validate()
				// Left-to-right steps first so the button's right side meets rightX. With widths
				// 48 then 40 at width 400, the last button gets x 352 and the one before gets 312.
				// Right-to-left places first, then steps right.
				if (!isRtl) {
					rightX -= b.width.toInt()
				}
				b.x = rightX.toFloat()
				if (isRtl) {
					rightX += b.width.toInt()
				}
				rightX -= (spacing * dx).toInt()
				val dy = h / 2 - b.height / 2
				b.y = floor(topOffset + dy)
			}
			ib--
		}
		content?.run {
			validate()
			// Left-to-right content spans from the leading edge to the trailing row. Otherwise it
			// spans the full header, with its contentWidth reduced by twice the leading button's
			// width.
			if (BuildFlags.isLtr()) {
				this.x = x.toFloat()
				this.width = abs(rightX - x).toFloat()
			}
			else {
				this.x = 0f
				this.width = this@HeaderView.width
				// do not go up to the buttons
				contentWidth = this@HeaderView.width - checkNotNull(activeButton).width * 2
			}
			this.height = h
			// Validated again after resizing, so the height used for centring is current.
			validate()
			val dy = topOffset + h / 2 - this.height / 2
			this.y = floor(dy)
		}
	}
	
	init {
		this.setAutoSize(false)
		val dpiScale = screen.requireStage().hitTester.dpiScale
		// 48 scaled by DPI, or 70 on tablets; a dpiScale of 2 gives 96 or 140.
		buttonSize = (48 * dpiScale).toInt()
		if (BuildFlags.isTablet()) {
			buttonSize = (70 * dpiScale).toInt()
		}
		val backButton = BackButton(stageModel).apply {
			this.name = "RsButtonTransparent"
			this.initialize()
			this.setMirrored(Localizer.isRtl)
			this.setPaddingEnd(8 * dpiScale)
			this.isVisible = false
		}
		addChild(backButton)
		transparentButton = backButton
		
		regularButton = PressButton().apply {
			name = "RsButtonTransparent"
		}
		
		addChild(regularButton)
		val warningButton = WarningButton(screen.view).apply {
			setTransparentBackground(true)
			this.isVisible = false
		}
		addChild(warningButton)
		// Only needs the window mode and the two buttons assigned above, so it can run before
		// content exists.
		updateActiveButton()
		val buttons = ArrayList<PressButton>().apply {
			add(warningButton)
			if (!BuildFlags.isSplitLayout()) {
				add(regularButton)
			}
		}
		this.buttons = buttons.toTypedArray()
		regularView = HeaderLocationButton(this)
		// Installs the REGULAR content, so applyWindowMode has nothing to swap while the mode
		// stays REGULAR.
		this.replaceContent(regularView)
		helper = MoreMenuController(this).apply {
			setup()
		}
		isInteractive = true
	}

	companion object {
	}

	private var marginBottom = 0f

	/**
	 * Room below the header's content.
	 */
	fun setMarginBottom(value: Float) {
		marginBottom = value
		invalidate()
	}

	/**
	 * The header's background.
	 */
	fun setFocusedSkin(value: DisplayObject) {
		// Replaces any previous background and keeps it at child index 0.
		setSkin(value)
	}

	/**
	 * The font of the title.
	 */
	fun setTitleStyle(value: FontStyle) {
		setEditor(value)
	}
}
