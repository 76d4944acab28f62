/*
 * Scene that adds a clock widget on construction; onPrepare adds two plain windows and three lit
 * windows through the factory.
 */
package app.scene

import app.house.HouseBase
import clock.ClockWidget

class ClockScene(path: String): HouseBase(path, 310f) {

	init {
		addChild2(ClockWidget("clock", 310f))
	}
	override fun onPrepare() {
		val factory = self.getFactory()
		factory.addWindow("w1")
		factory.addWindow("w2")
		factory.addLitWindow("w3")
		factory.addLitWindow("w4")
		factory.addLitWindow("w5")
	}
}
