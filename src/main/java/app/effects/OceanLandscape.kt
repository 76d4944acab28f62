/*
 * Builds an ocean landscape from a water layer, an ocean life part, seagull birds and a reflection
 * layer. doInit creates these parts; onAttaching sets the projector, adds the reflection layer
 * with a sky reflection and applies the custom JSON settings; onAttached configures the water
 * layer and puts it at index 0 of the root container. onPreload loads the ocean sound loop, a
 * downloaded audio file and the water layer's resources under one time limit, and settings or
 * context changes re-decide whether birds and life are shown.
 */
package app.effects

import build.BuildFlags
import core.Platform
import core.DeviceProfile
import landscape.element.BirdElement
import p6.Projector
import landscape3.GradientColors
import landscape3.Landscape
import landscape3.LandscapeReflection
import landscape3.LandscapeView
import rs.lib.mp.file.LocalFile
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.GlCapabilities
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task3
import rs.lib.mp.task.TargetTask
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TimeoutTask
import water.OceanSoundLayer
import water.WaterLayer
import water.WaterLayerLoadTask
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class OceanLandscape : Landscape() {
	lateinit var waterLayer: WaterLayer
	lateinit var life: OceanLifePart
	private lateinit var birds: BirdElement
	lateinit var reflection: LandscapeReflection
	var loadTask: OceanSoundLayer.OceanLoopTask? = null
	var resultFile: LocalFile? = null
	private var hasFishAndShips = false

	private fun updateLifeLayer() {
		val tmp_is_winter = context.seasonModel.seasonId == "winter"
		val tmp_hide_ships = tmp_is_winter && waterLayer.isFrozen
		// Life is shown only when fishAndShips is on and it is not both winter and frozen water,
		// so winter with frozen water hides it even with fishAndShips on.
		val tmp_add = hasFishAndShips && tmp_hide_ships == false
		// Returns early when the part is already in the wanted state, so repeated calls never add
		// or remove it twice.
		if (tmp_add == (life.parent != null)) {
			return
		}
		if (tmp_add) {
			rootTree.addChild2(life)
		} else {
			rootTree.removeChild2(life)
		}
	}

	/**
	 * Reads sand (default true), fishAndShips (default true) and ice (default false) from the
	 * custom JSON; checkNotNull throws if the landscape info is null.
	 */
	private fun applySettings() {
		val json = checkNotNull(landscapeInfoOrNull).customJson
		var beach = JsonHelper.getBoolean(json, "sand", true)
		waterLayer.beachEnabled = beach
		hasFishAndShips = JsonHelper.getBoolean(json, "fishAndShips", true)
		if (hasFishAndShips != (birds.parent != null)) {
			if (hasFishAndShips) {
				rootTree.addChild2(birds)
			} else {
				rootTree.removeChild2(birds)
			}
		}
		var iceEnabled = JsonHelper.getBoolean(json, "ice", false)
		waterLayer.iceEnabled = iceEnabled
	}

	private fun cancelLoad() {
		loadTask?.cancel()
	}

	override fun doDispose() {
		waterLayer.dispose()
		// Cancel is posted to the main thread, the thread the preload's sound tasks are built on.
		Platform.getMainThread().post { cancelLoad() }
		super.doDispose()
	}

	override fun doInit() {
		setModel(LandscapeView(this))
		model.setOrigin(0f, 0f)
		model.setZoom(1f)
		waterLayer = WaterLayer(model)
		life = OceanLifePart(waterLayer)
		rootTree.addChild2(life)

		birds = BirdElement(300f, "birds", "life")
		birds.setOffsetY(-100f)
		birds.birdName = "seagull"
		birds.setOffsetX(0f)
		rootTree.addChild2(birds)

		reflection = LandscapeReflection(context)
		// Only mode 4 overrides the sky tint with a fixed gradient.
		if (context.mode == 4) {
			getSkyTint().setValue(GradientColors(0xff487396.toInt(), 0xff6c98b7.toInt(), 0xff72ace4.toInt()))
		}
	}

	override fun onAttached() {
		val json = checkNotNull(landscapeInfoOrNull).customJson
		val beach = JsonHelper.getBoolean(json, "sand", true)
		val iceEnabled = JsonHelper.getBoolean(json, "ice", false)
		val stage = rootTree.container
		val layer = waterLayer
		layer.reflection = reflection
		layer.setX(0f)
		layer.setY(0f)
		layer.setSize(primaryOffset.toFloat(), pixelsPerUnit.toFloat())
		// When isLowEnd is true it enables subsurface, global foam and shadow foam, and, with
		// half-float support, interactive water.
		var veryLowEnd = isLowEnd
		layer.subsurfaceEnabled = veryLowEnd
		layer.beachEnabled = beach
		layer.deepWaterEnabled = false
		layer.localFoamEnabled = true
		layer.globalFoamEnabled = veryLowEnd
		layer.shadowFoamEnabled = veryLowEnd
		layer.interactiveEnabled = GlCapabilities.instance.isHalfFloatSupported() and veryLowEnd
		layer.iceEnabled = iceEnabled
		stage.addChildAt(layer, 0)
	}

	override fun captureShot(shotId: String, callback: Runnable) {
		// Resets the life part to its initial objects and then calls back at once, without
		// waiting.
		life.removeAllChildren2()
		life.spawnInitialObjects()
		callback.run()
	}

	override fun onAttaching() {
		model.projector = Projector()
		model.projector.setFieldOfView(25f)
		model.projector.setZNear(-pixelsPerUnit.toFloat())
		model.projector.setZFar(pixelsPerUnit.toFloat())
		model.projector.setView(model)
		// The reflection layer goes first among this landscape's children, and the sky view is
		// reflected in it.
		addChildAt(reflection, 0)
		val tmp_sky_reflection = LandscapeReflection.Reflection(model.screenController.skyView)
		reflection.addReflection(tmp_sky_reflection)
		// Settings must be applied before updateLifeLayer, which reads hasFishAndShips.
		applySettings()
		updateLifeLayer()
	}

	fun onTrackSelected(trackId: String) {
		life.removeAllChildren2()
		life.onTrackStart(trackId)
	}

	override fun onPreload(parent: Task3) {
		val self = this
		val task = Task3()
		task.name = "OceanLandscape.preloadTask"

		val landscapeContext = context
		val mainThreadTask = TargetTask(Platform.getMainThread(), object : TaskBuilder {
			override fun build(): Task2 {
				val sub = Task3()
				sub.name = "Ocean.main"

				val soundFileTask = OceanSoundLayer.createSoundPackInfo()
				// The loop task is built only after the sound pack info succeeds, from its master
				// target directory; a failed pack leaves loadTask null.
				soundFileTask.setOnFinishCallbackFun {
					if (soundFileTask.isSuccess) {
						val loopTask = OceanSoundLayer.createTask(landscapeContext, LocalFile(soundFileTask.getMasterTargetDir().path))

						loopTask.setOnFinishCallbackFun {
							// The sound layer is attached only when the loop has at least one
							// sound.
							if (loopTask.isSuccess && loopTask.getSounds().isNotEmpty()) {
								val layer = self.waterLayer
								val soundLayer = OceanSoundLayer(landscapeContext, loopTask)
								soundLayer.setAutoStart(true)
								layer.playListener = soundLayer
							}
						}
						loopTask.start()
						self.loadTask = loopTask
					}
				}
				sub.add(soundFileTask)

				val downloadTask = AppdataFileDownloadTask("landscape/ocean/titanic_sinking_0.ogg", 604800000)
				downloadTask.setOnFinishCallbackFun { e ->
					val finishedTask = e.task as AppdataFileDownloadTask
					if (finishedTask.isSuccess) resultFile = finishedTask.resultFile
				}
				sub.add(downloadTask)

				return sub
			}
		})
		mainThreadTask.onStartSignal.addOnce { addTask(mainThreadTask) }
		task.add(mainThreadTask)
		task.add(WaterLayerLoadTask(waterLayer))

		// The whole preload, both the main-thread part and the water load, is wrapped in a
		// TimeoutTask with limit 2000 before it is added to parent.
		val timeoutTask = TimeoutTask(2000, task)
		parent.add(timeoutTask)
	}

	override fun onInfoChanged(delta: LandscapeInfoDelta) {
		applySettings()
		updateLifeLayer()
	}

	override fun onContextChanged() {
		updateLifeLayer()
	}

	companion object {

		val isLowEnd: Boolean
			get() {
				// True off Android or on SDK 24 and up; a screen whose longer side is 1400 or more
				// forces false when the device profile scores below 3, and a missing profile
				// leaves the result unchanged.
				var result = BuildFlags.getPlatform() != "Android" || BuildFlags.getSdkVersion() >= 24
				val maxWH = maxOf(BuildFlags.getScreenWidth(), BuildFlags.getScreenHeight())
				if (maxWH >= 1400) {
					val performance = DeviceProfile.getCurrent()
					if (performance != null && performance.getScore() < 3f) {
						result = false
					}
				}
				return result
			}
	}
}
