/*
 * Centres the status text at mid-height. Below it, one margin of 8 units times the UI scale lower,
 * sits a half-width button starting at a quarter of the width.
 */
package waitscreen

import kotlin.math.floor

class BasicWaitPage(screen: WaitScreen) : WaitPage(screen) {

	override fun layout() {
		val stage = requireStage()
		val m = 8 * stage.getUiManager().scale
		val statusText = this.statusText
		val button = this.button
		val y = height / 2f
		statusText.setX(floor(width / 2f - statusText.width / 2).toFloat())
		statusText.setY(floor(y).toFloat())
		button.setX(width / 4f)
		button.setY(y + (statusText.height + m))
		button.setSize(width / 2f, m)
	}
}
