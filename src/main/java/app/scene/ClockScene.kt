package app.scene

import app.house.HouseBase
import app.part.ClockPart

class ClockScene(path: String): HouseBase(path, 310f) {

	init {
		addPart(ClockPart("clock", 310f))
	}
	override fun onPrepare() {
		val factory = self.factory
		factory.addWindow("w1")
		factory.addWindow("w2")
		factory.addLitWindow("w3")
		factory.addLitWindow("w4")
		factory.addLitWindow("w5")
	}
}
