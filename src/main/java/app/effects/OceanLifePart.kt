/*
 * Runs the ocean's moving life: it downloads a sprite tree, then keeps ships and sea animals
 * appearing on the water on randomized timers. The preload task must succeed before onAttached,
 * which fills nextSpawnTimes, computes timeScale, places the first vessels and only then hooks
 * tick30 to the stage ticker. tick30 compares ticker time with nextSpawnTimes and calls
 * spawnVessel2 or spawnAnimalWithRepeats; each spawn writes that object's next due time back into
 * the map. Delays come from the info tables, adjusted for sun elevation and wind, and scaled so
 * that the regular vessels together keep a set on-screen share. Play-state changes and a
 * twice-weekly Titanic event reset or add to this flow.
 */
package app.effects

import core.DebugFlags
import core.Log
import math.MathUtils
import math.Range
import core.Platform
import geo.SunRiseSet
import kotlinx.serialization.json.JsonObject
import landscape3.LandscapePart
import landscape3.SpriteTreeDownloadTask
import math.Constants
import geom.Vector2
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.TextureBinding
import rs.lib.mp.task.Task2
import script.Script
import app.services.CrashlyticsFacade
import time.TimeUtils
import water.WaterLayer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import app.effects.OceanAnimal.Companion.AnimalInfo
import yo.nativeland.ocean.vessel.CargoVessel
import yo.nativeland.ocean.vessel.SailingVessel
import yo.nativeland.ocean.vessel.SpeedboatVessel
import yo.nativeland.ocean.vessel.Titanic
import yo.nativeland.ocean.vessel.VesselBase
import yo.nativeland.ocean.vessel.VesselBase.Companion.VesselInfo
import yo.nativeland.ocean.vessel.WarShipVessel
import yo.nativeland.ocean.vessel.YellowSubmarineVessel
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

class OceanLifePart(val water: WaterLayer): LandscapePart("life") {
	override fun createPreloadTask(): Task2 {

		val defaultLandscapeRootUrl = AppdataServer.LANDSCAPE_ROOT_URL
		val landscapePath = "ocean"
		val landscapeRootUrl = "$defaultLandscapeRootUrl/$landscapePath"
		val appdataLandscapeRootFolder = "appdata/landscape/ocean"

		// Asks the appdata repository to mark the sprites folder as used, with a keep period of 7
		// days in milliseconds (604,800,000).
		YoModel.appdataRepo.markFileUsage(AppdataServer.buildRelativePathForLandscapeResource("${landscapePath}/sprites"), 7L * 24 * 60 * 60 * 1000)

		val serverTask = SpriteTreeDownloadTask(landscape, "sprites", 0, landscapeRootUrl, appdataLandscapeRootFolder)
		serverTask.setUrlQueryVersion(2)
		serverTask.fileVersion = 12
		// The task registers itself with the landscape only when it starts, so the landscape
		// tracks it from then on.
		serverTask.onStartSignal.once {
			landscape.addTask(serverTask)
		}
		serverTask.setOnFinishCallbackFun {
			Log.i("OceanLifePart.serverTask finish")
			// On cancel or error spriteTree stays uninitialized; onAttached checks for that case
			// and then spawns nothing.
			if (serverTask.isCancelled || serverTask.error != null) {
				Log.i("serverTask failed, cancelled=${serverTask.isCancelled}, error=${serverTask.error}")
				return@setOnFinishCallbackFun
			}

			this.spriteTree = checkNotNull(serverTask.spriteTree)
		}

		return serverTask;
	}

	/**
	 * Assigned only by a successful preload; onDispose and onAttached test isInitialized before
	 * using it.
	 */
	lateinit var spriteTree: TextureBinding
	/**
	 * Wall-clock time of the last pause; 0 means no pause has been recorded yet.
	 */
	private var pauseTime = 0L
	/**
	 * Divisor set in onAttached and used by scaleByTimeScale to stretch or shrink the gaps between
	 * vessels.
	 */
	private var timeScale = 1f

	// Updated by the timer and the next spawn times per object
	private val nextSpawnTimes = HashMap<String, Long>()

	init {
		setTimeout(2000)
	}

	fun removeAllChildren2() {
		getContainer().removeChildren()
	}

	/**
	 * Only the "day" track places the preset yacht and container ship, and neither is started.
	 */
	fun onTrackStart(trackId: String) {
		if (trackId != "day") return
		spawnYacht(500f, false)
		spawnContainerShip(2000f, false)
	}

	fun onVesselSpawned(vessel: VesselBase) {
	}

	override fun onDetach() {
		// Unhooks the same function references that onAttached added, so no spawning happens while
		// detached.
		context2.stage.ticker.onTick.remove(::tick30)
		landscape.playChanged.remove(::onLandscapePlayChange)
		getContainer().removeChildren()
	}

	override fun onDispose() {
		if (this::spriteTree.isInitialized) {
			spriteTree.dispose()
		}
	}

	override fun onInit() {
		super.onInit()
		if (context2.eggHunt.isEnabled()) {
			addChild2(OceanEggPart())
		}
	}

	/**
	 * Returns true only for the three known debug commands, so the caller can try other handlers
	 * for anything else.
	 */
	fun onCommand(command: String?): Boolean {
		when (command) {
			"titanic" -> spawnTitanic(false)
			"q" -> spawnRandomAnimal()
			"yellowSubmarine" -> spawnYellowSubmarine()
			else -> return false
		}
		return true
	}

	override fun onAttached() {
		// Every exit before the ticker hook leaves tick30 unregistered, so nothing spawns in test
		// mode or without sprites.
		if (DebugFlags.isTestMode) return
		if (!this::spriteTree.isInitialized) {
			CrashlyticsFacade.recordException(IllegalStateException("spriteTree is not initialized, see the log and remove this error if spriteTree load failed"))
			return
		}

		// tick30 reads these entries with checkNotNull, so every vessel and animal needs a key
		// before the ticker is hooked; 0 makes each one due at once.
		for ((vesselName, _) in vesselInfos) {
			nextSpawnTimes += vesselName to 0L
		}
		for ((animalName, _) in animalInfos) {
			nextSpawnTimes += animalName to 0L
		}

		// Normalize spawn delays by the summed on-screen share of the regular vessels
		var visibleShare = 0f
		for ((vesselName, info) in vesselInfos) {
			if (isSpecialVessel(vesselName)) continue
			val travelTime = VesselBase.calcTravelTime(getModelChecked(), info)
			// Share of time a vessel is on screen: travel / (delay + travel). With travel 60 s and
			// delay 240 s the share is 0.2.
			visibleShare += travelTime / (getVesselDelay(vesselName, info) + travelTime)
		}
		// Since scaleByTimeScale multiplies each share by timeScale, the scaled shares of the
		// regular vessels add up to 0.319 × 7 ≈ 2.23. For example a summed share of 3.19 gives
		// timeScale 0.319 / 0.456 = 0.7.
		timeScale = 0.319f / (visibleShare / 7f)

		val now = Platform.currentTimeMillis()
		spawnDueVessels(now)
		scheduleTitanic()
		// The preset yacht is added and started only while the landscape has been opened at most
		// twice.
		if (landscape.requiredInfo.openCounter <= 2) {
			spawnYacht(800f, true)
		}

		for ((animalName, info) in animalInfos) {
			val delay = getAnimalDelay(animalName, info)
			val rn = Random.nextFloat()
			// Spreads the first sightings evenly over [now, now + delay seconds), so not every
			// animal shows up at once.
			nextSpawnTimes[animalName] = (delay * 1000 * rn).toLong() + now
		}

		context2.stage.ticker.onTick.add(::tick30)
		landscape.playChanged.add(::onLandscapePlayChange)
	}

	companion object {
		/**
		 * Pirate ships count as sailing vessels here, so they get the sailing delay adjustment and
		 * the night penalty.
		 */
		private fun isSailingVessel(name: String): Boolean {
			return name.startsWith("Yacht", true) || name.startsWith("Sailing", true) || name.startsWith("Pirate", true)
		}

		/**
		 * Special vessels are left out of regular spawning and of the timeScale sum; they appear
		 * only through spawnTitanic or spawnYellowSubmarine. Submarine1 is special because
		 * isWarShip accepts it.
		 */
		private fun isSpecialVessel(name: String): Boolean {
			return name == "Titanic" || name == "Iceberg" || name == "YellowSubmarine" || isWarShip(name)
		}

		private fun isSpeedboat(name: String): Boolean {
			return name.startsWith("Speedboat", true)
		}

		private fun isWarShip(name: String): Boolean {
			return name.startsWith("WarShip", true) || name == "Submarine1"
		}

		/**
		 * Shared, mutable info objects: spawnVessel2 and spawnTitanic change delays on these
		 * instances, and the change holds for later spawns.
		 */
		private val vesselInfos = hashMapOf(
			"Speedboat1" to FastSpeedboatInfo(9, -0.100f),
			"Speedboat2" to SpeedboatInfo(15, -0.100f),
			"Speedboat3" to SpeedboatInfo(12, -0.100f),
			"Speedboat4" to FastSpeedboatInfo(8, -0.100f),
			"Speedboat5" to SpeedboatInfo(12, -0.030f),
			"Speedboat6" to SpeedboatInfo(14, -0.200f),
			"Speedboat7" to FastSpeedboatInfo(9, -0.100f),
			"Speedboat8" to SpeedboatInfo(15, -0.150f),
			"Speedboat9" to FastSpeedboatInfo(9, -0.150f),
			"Yacht1" to YachtInfo(14, -0.020f),
			"Yacht2" to YachtInfo(15, -0.050f),
			"Yacht3" to YachtInfo(10, -0.060f),
			"Yacht4" to YachtInfo(15, -0.050f),
			"Yacht5" to YachtInfo(14, -0.090f),
			"Yacht6" to YachtInfo(14, 0f),
			"Yacht7" to YachtInfo(14, -0.020f),
			"SailingShip1" to YachtInfo(38, -0.050f),
			"SailingShip2" to YachtInfo(35, -0.050f),
			"PirateShip1" to VesselInfo(10200f, 24f, Range(400f, 1000f), 0f, 35, 0, -0.050f),
			"Boat1" to BoatInfo(240f, 60f, 18, -0.050f),
			"Boat2" to BoatInfo(240f, 62f, 19, -0.050f),
			"Boat3" to BoatInfo(240f, 64f, 20, -0.050f),
			"Tugboat1" to BoatInfo(240f, 64f, 23, -0.0f),

			"YellowSubmarine" to VesselInfo(0f, 150 * 1f, Range(200f, 200f), 0f, 16, 50, -0.2f),
			"Carrier1" to CargoShipInfo(360 * 1f, 100f, 100, -0.03f),
			"Carrier2" to CargoShipInfo(360 * 1f, 100f, 100, -0.01f),
			"Carrier3" to CargoShipInfo(360 * 1f, 100f, 100, -0.02f),
			"Carrier4" to CargoShipInfo(360 * 1f, 100f, 100, -0.15f),
			"Carrier5" to CargoShipInfo(360 * 1f, -100f, 100, -0.13f),
			"Carrier6" to CargoShipInfo(360 * 1f, 100f, 100, -0.14f),
			"Carrier7" to CargoShipInfo(360 * 1f, 100f, 100, -0.02f),
			"Carrier8" to CargoShipInfo(360 * 1f, 100f, 100, -0.06f),
			"ContainerShip1" to CargoShipInfo(360 * 1f, 100f, 100),
			"ContainerShip2" to CargoShipInfo(360 * 1f, 100f, 85),
			"ContainerShip3" to CargoShipInfo(360 * 1f, 100f, 80, -0.010f),
			"MotorVessel" to CargoShipInfo(360 * 1f, 100f, 100),
			"Titanic" to VesselInfo(900f, 720f, Range(750f, 750f), 0f, 150, 10000, -0.180f),
			"Iceberg" to VesselInfo(900f, 360f, Range(750.1f, 750.1f), 0f, 50, 10000, 0f),
			"Ferry1" to CargoShipInfo(360f, 100f, 75, -0.060f),
			"Ferry2" to CargoShipInfo(360f, 100f, 85, -0.120f),
			"WarShip1" to WarShipInfo(45, 450f, -0.160f),
			"WarShip2" to WarShipInfo(55, 350f, -0.160f),
			"WarShip3" to WarShipInfo(65, 300f, -0.160f),
			"WarShip4" to WarShipInfo(85, 250f, -0.160f),
			"Submarine1" to WarShipInfo(85, 300f, -0.200f),
		)

		private val animalInfos = hashMapOf(
			"Dolphin" to AnimalInfo(120f, Range(50f, 300f), 6, 0.75f, 1.0f, 1.8f, Range(0.5f, 1.6f), 0.6f, 1.0f),
			"KillerWhale" to AnimalInfo(360f, Range(50f, 300f), 8, 0.8f, 1.0f, 1.8f, Range(0.3f, 1.2f), 0.5f, 1.75f),
			"WhaleTail" to AnimalInfo(720f, Range(50f, 300f), 8, 2.0f, 0f, 0.5f, Range(0.7f, 1.0f), 1.0f, 0.5f),
			"WhaleProfile" to AnimalInfo(960f, Range(50f, 300f), 20, 2.5f, -0.5f, -1.5f, Range(0.8f, 1.1f), 1.0f, -2.6f)
		)

		/**
		 * These subclasses fill in the VesselInfo arguments that a vessel family has in common, so
		 * each table entry gives only what differs.
		 */
		class CargoShipInfo(minSpeed: Float, maxSpeed: Float, scale: Int, depth: Float = 0f): VesselInfo(minSpeed, maxSpeed, Range(1500f, 4400f), -0.6f, scale, 10000, depth)

		class BoatInfo(minSpeed: Float, maxSpeed: Float, scale: Int, depth: Float): VesselInfo(minSpeed, maxSpeed, Range(400f, 1000f), 0f, scale, 50, depth)

		class SpeedboatInfo(scale: Int, depth: Float): VesselInfo(60f, 150f, Range(300f, 500f), -0.5f, scale, 0, depth)

		class YachtInfo(scale: Int, depth: Float): VesselInfo(360 * 1f, 24f, Range(400f, 1000f), 0f, scale, 0, depth)

		class FastSpeedboatInfo(scale: Int, depth: Float): VesselInfo(60f, 300f, Range(150f, 500f), -0.5f, scale, 0, depth)

		class WarShipInfo(scale: Int, set: Float, depth: Float): VesselInfo(0f, set, Range(400f, 750f), 0f, scale, 99, depth)
	}

	fun spawnYellowSubmarine() {
		val vesselName = "YellowSubmarine"
		val info = checkNotNull(vesselInfos[vesselName])
		// Passes excludeSpecial = false because this vessel is special and would otherwise be
		// refused.
		spawnVessel2(vesselName, info, VesselBase.Companion.SpawnMode.OFFSCREEN_INSTANT, context2.stage.ticker.time, false, true)
	}

	fun spawnDolphinIntro() {
		val vesselName = "Dolphin"
		val info = animalInfos[vesselName] as AnimalInfo
		val animal = OceanAnimal(this, vesselName, info)
		// Spot at 70% of the stage width in stage coordinates; globalToLocal turns it into the
		// container's x below.
		val pos = Vector2(0.7f * context2.stage.width, 0f)
		animal.direction = 1
		animal.worldZ = 50f
		animal.screenX = getContainer().globalToLocal(pos, pos).toArray()[0]
		animal.jumpFactor = 1.5f

		getContainer().addChild(animal)
		val renderer: MpPixiRenderer = getRenderer2()

		animal.isPlaySimulation = true
		val script: Script = OceanAnimal.JumpScript(animal)
		animal.runScript(script)

		// Freezes the water clock so the loop below can move it forward in fixed steps, matched to
		// the script.
		water.timeOverride = Platform.currentTimeMillis()

		// Runs 40 steps of 10 ms, so the jump and the water are already 400 ms along when the
		// first frame shows.
		for (i in 0 until 40) {
			script.tick(10L)
			water.timeOverride += 10
			water.render(renderer, renderer.viewMatrix)
		}
	}

	fun spawnRandomAnimal() {
		val i = Random.nextInt(4)
		val vesselName = arrayOf("Dolphin", "KillerWhale", "WhaleTail", "WhaleProfile")[i]
		val info = checkNotNull(animalInfos[vesselName])
		spawnAnimalWithRepeats(vesselName, info);
	}

	private fun spawnAnimalWithRepeats(name: String, info: AnimalInfo) {
		val wind = context2.weather.wind
		// Strong wind stops dolphins (above 13) and whale tails (above 16); tick30 still sets
		// their next due time.
		if (wind.speed.value > 13f && name == "Dolphin")  return
		if (wind.speed.value > 16f && name == "WhaleTail")  return

		var animal = OceanAnimal(this, name, info);
		animal.updateScreenPosition()
		getContainer().addChild(animal)
		animal.startJump()

		if (name == "Dolphin") {
			// Repeat dolphins
			val direction = animal.direction
			val worldZ = animal.worldZ
			val x = animal.screenX
			var time = 0L
			for (i in 1..2) {
				// Delays add up: the first follower comes 400–1399 ms after the leader and the
				// second 400–1399 ms after that.
				time += 400 + Random.nextLong(1000L)
				landscape.threadController.postDelayed({
					// The callback can run after this part is disposed or detached, so it checks
					// both before adding a child.
					if (isDisposed) return@postDelayed
					if (parent == null) {
						CrashlyticsFacade.setBoolean("isAttached", isAttached)
						CrashlyticsFacade.recordException(IllegalStateException("parent is null"))
						return@postDelayed
					}
					val repeatAnimal = OceanAnimal(this, name, info)
					repeatAnimal.direction = direction
					repeatAnimal.placeInWater(x, worldZ, 0.2f)
					getContainer().addChild(repeatAnimal)
					repeatAnimal.startJump()
				}, time)
			}
		}
	}

	fun spawnInitialObjects() {
		spawnYacht(500f, false)
		spawnContainerShip(2000f, false)
		spawnDolphinIntro()
	}

	/**
	 * Rebuilds a plausible scene at a given moment: each regular vessel shows with a chance equal
	 * to its scaled on-screen share, and otherwise gets a due time within one scaled delay.
	 * Returns how many were spawned.
	 */
	fun spawnDueVessels(time: Long): Int {
		var count = 0
		for ((vesselName, info) in vesselInfos) {
			if (isSpecialVessel(vesselName)) continue
			val rawTravelTime = VesselBase.calcTravelTime(getModelChecked(), info)
			val delay = getVesselDelay(vesselName, info)
			val realDelay = scaleByTimeScale(delay, rawTravelTime)
			// Capped at 1. With travel 60 s and a scaled delay of 240 s, status is 60 / 300 = 0.2,
			// a 20% chance.
			val status = min(rawTravelTime / (rawTravelTime + realDelay), 1f)
			val rn = Random.nextFloat()
			when {
				status > 1f -> {
					val toSpawnWand = status.roundToInt()
					repeat(toSpawnWand, {
						spawnVessel2(vesselName, info, VesselBase.Companion.SpawnMode.LANDSCAPE, time)
						count++
					})
				}
				// A spawned vessel gets its next due time from spawnVessel2, since LANDSCAPE mode
				// takes the branch that counts travel time.
				Random.nextFloat() < status -> {
					spawnVessel2(vesselName, info, VesselBase.Companion.SpawnMode.LANDSCAPE, time)
					count++
				}
				else -> nextSpawnTimes[vesselName] = time + (realDelay * 1000 * rn).toLong()
			}
		}
		return count
	}

	private fun getVesselDelay(vesselName: String, info: VesselInfo): Float {
		// Base delay from the info object; for speedboats it is the value spawnVessel2 last wrote.
		var delay = info.delay
		if (isSailingVessel(vesselName)) {
			delay = SailingVessel.adjustDelay(getModelChecked().context, delay)
		}
		var alpha = getModelChecked().context.astro.sunMoonState.sun.elevation.toFloat()
		var sunH = sin(alpha * Constants.DEG2RAD)
		// sin(elevation) < 0 means the sun is below the horizon; sailing vessels and speedboats
		// then wait four times as long.
		if (sunH < 0 && (isSailingVessel(vesselName) || isSpeedboat(vesselName))) {
			delay *= 4f
		}
		return delay
	}

	fun tick30(timeMs: Long) {
		// Due times keep passing while paused, so any overdue objects spawn on the first tick
		// after play resumes.
		if (!isPlaying()) return

		val space = context2.stage.ticker
		for ((vesselName, info) in vesselInfos) {
			val now = space.time
			if (now >= checkNotNull(nextSpawnTimes[vesselName])) {
				spawnVessel2(vesselName, info, VesselBase.Companion.SpawnMode.OFFSCREEN_INSTANT, space.time)
			}
		}
		for ((animalName, info) in animalInfos) {
			val now = space.time
			if (now >= checkNotNull(nextSpawnTimes[animalName])) {
				spawnAnimalWithRepeats(animalName, info)
				val delay = getAnimalDelay(animalName, info)
				// Jitter factor in [0.75, 1.25), so a 120 s delay gives a next appearance 90–150 s
				// later.
				val nextExtra = 1f + 0.25f * 2 * (Random.nextFloat() - 0.5f)
				nextSpawnTimes[animalName] = space.time + (delay * 1000 * nextExtra).toLong()
			}
		}
	}

	private fun onLandscapePlayChange(o: Any?) {
		if (landscape.isPlay()) {
			val realTime = Platform.currentTimeMillis()
			// After a pause longer than 10 minutes the old vessels would be out of place, so all
			// are removed and spawnDueVessels draws a new set.
			if (pauseTime != 0L && realTime - pauseTime > 10 * 60 * 1000) {
				// Vessels are collected first and removed afterwards, so the child list does not
				// change while it is being iterated.
				val vessels = ArrayList<DisplayObject>()
				for (child in getContainer().children) {
					if (child is VesselBase) vessels.add(child)
				}
				for (vessel in vessels) {
					getContainer().removeChild(vessel)
				}
				spawnDueVessels(realTime)
			}
		} else {
			pauseTime = Platform.currentTimeMillis()
		}
	}

	/**
	 * Returns a delay for which travel / (travel + result) equals timeScale × travel / (travel +
	 * delay). Example: delay 100, travel 50, timeScale 0.5 gives (100 + 50 − 25) / 0.5 = 250, and
	 * 50 / 300 = 0.167 is half of 50 / 150.
	 */
	private fun scaleByTimeScale(n1: Float, n2: Float): Float {
		return (n1 + n2 - n2 * timeScale) / timeScale
	}

	private fun scheduleTitanic() {
		val info = checkNotNull(context2.location.info)
		val landscapeInfo = landscape.requiredInfo
		val customJson = landscapeInfo.customJson
		val timestamp = JsonHelper.getLong(customJson, "titanicTimestamp", 0L)
		val now = TimeUtils.now(info.timeZone)

		// A stored timestamp younger than two days (172,800,000 ms) skips the check, so the event
		// fires at most once in that span.
		if (timestamp > 0 && now - timestamp < 1000 * 60 * 60 * 24 * 2) {
			return
		}

		var map = JsonHelper.toMap(customJson)
		// The new timestamp is only saved in the branches that spawn, so a check that misses is
		// retried on the next attach.
		JsonHelper.putLong(map, "titanicTimestamp", now)

		val start = TimeUtils.startOfDay(now)
		val local = TimeUtils.toGmt(start, info.timeZone)
		var day = TimeUtils.dayOfWeek(start)
		// Day 2 qualifies from the start of the day until sunrise.
		if (day == 2) {
			val sunRiseSet = SunRiseSet(info.earthPosition, local, info.timeZone, "sunRiseSet")
			if (now < start + sunRiseSet.getRiseTime()) {
				if (context2.isPlay) spawnTitanic(true)
				landscapeInfo.customJson = JsonObject(map)
				landscapeInfo.apply()
				return
			}
		}

		// Days forward to the next dayOfWeek 1: for day 5 that is (8 − 5) % 7 = 3 days, for day 1
		// it is 0, so end is today.
		val end = start + ((8 - day) % 7) * 24 * 60 * 60 * 1000
		val endLocal = TimeUtils.toGmt(end, info.timeZone)
		val sunRiseSet = SunRiseSet(info.earthPosition, endLocal, info.timeZone, "sunRiseSet")
		// Only end on the current day can already be past its sunset plus 30 minutes, so in effect
		// this fires on the evening of dayOfWeek 1.
		if (now > end + sunRiseSet.getSetTime() + 30 * 60 * 1000) {
			// The timestamp is saved even when not playing, and then that window passes without a
			// Titanic.
			if (context2.isPlay) spawnTitanic(true)
			landscapeInfo.customJson = JsonObject(map)
			landscapeInfo.apply()
		}
	}

	private fun spawnContainerShip(worldZ: Float, start: Boolean) {
		val vesselName = "ContainerShip3"
		val info = vesselInfos[vesselName] as VesselInfo
		val vessel = CargoVessel(this, vesselName, info)
		vessel.direction = 1
		vessel.worldZ = worldZ
		// Preset placement at 89% of the stage width, moving in direction 1; the yacht below uses
		// 39% and direction 2.
		val pos = Vector2(0.89f * context2.stage.width, 0f)
		vessel.screenX = getContainer().globalToLocal(pos, pos).toArray()[0]
		getContainer().addChild(vessel)

		if (start) {
			vessel.start()
		}
	}

	private fun spawnYacht(worldZ: Float, start: Boolean) {
		val vesselName = "Yacht4"
		val info = vesselInfos[vesselName] as VesselInfo
		val vessel = SailingVessel(this, vesselName, info)
		vessel.direction = 2
		vessel.worldZ = worldZ

		val pos = Vector2(0.39f * context2.stage.width, 0f)
		vessel.screenX = getContainer().globalToLocal(pos, pos).toArray()[0]
		getContainer().addChild(vessel)

		if (start) {
			vessel.start()
		}
	}

	fun spawnTitanic(fast: Boolean) {
		val iceBergInfo = checkNotNull(vesselInfos["Iceberg"])
		val titanicInfo = checkNotNull(vesselInfos["Titanic"])
		if (fast) {
			// The fast variant gives both vessels a delay range of about 1800 s in place of about
			// 750 s; the iceberg's range stays 0.1 above the Titanic's.
			iceBergInfo.setDelayRange(Range(60f * 30 + 0.1f, 60f * 30 +  0.1f))
			iceBergInfo.setDelay(300f)
			titanicInfo.setDelayRange(Range(60f * 30, 60f * 30))
			titanicInfo.setDelay(600f)
		} else {
			iceBergInfo.setDelayRange(Range(750.1f, 750.1f))
			iceBergInfo.setDelay(300f)
			titanicInfo.setDelayRange(Range(750f, 750f))
			titanicInfo.setDelay(600f)
		}

		val category = VesselBase.Companion.SpawnMode.OFFSCREEN_INSTANT
		// start = false skips nextSpawnTimes, so both special vessels are placed, linked and then
		// started by hand.
		val iceberg = checkNotNull(spawnVessel2("Iceberg", iceBergInfo, category, context2.stage.ticker.time, false, false))
		val titanic = checkNotNull(spawnVessel2("Titanic", titanicInfo, category, context2.stage.ticker.time, false, false))
		val titanicVessel = titanic as Titanic

		// The iceberg moves against the Titanic's direction; both are made non-respawnable so each
		// runs once.
		iceberg.direction = MathUtils.oppositeDirection(titanicVessel.direction)
		iceberg.setSpawnMode(category)

		titanicVessel.iceberg = iceberg
		iceberg.setRespawnable(false)
		titanicVessel.setRespawnable(false)

		iceberg.start()
		titanicVessel.start()
	}


	private fun spawnVessel2(vesselName: String, vesselInfo: VesselInfo, category: VesselBase.Companion.SpawnMode, time: Long, excludeSpecial: Boolean = true, start: Boolean = true): VesselBase? {
		// Returns null only for special names when excludeSpecial is true; the special-vessel
		// callers pass false and call checkNotNull.
		if (excludeSpecial && isSpecialVessel(vesselName)) {
			return null
		}

		Log.i("spawnVessel(), name=${vesselName}")
		var vessel: VesselBase
		// Name checks run in order, so Titanic and YellowSubmarine are matched before the prefix
		// families.
		when {
			vesselName == "Titanic" -> vessel = Titanic(this, vesselName, vesselInfo)
			vesselName == "YellowSubmarine" -> vessel = YellowSubmarineVessel(this, vesselName, vesselInfo)
			isSpeedboat(vesselName) -> {
				val xn = Random.nextFloat()
				val n = 1f + (xn - 0.5f) * 0.4f
				// Writes a new 240–360 delay into the shared speedboat info; getVesselDelay reads
				// it for this spawn's schedule.
				vesselInfo.setDelay(n * 300f)
				vessel = SpeedboatVessel(this, vesselName, vesselInfo)
			}
			isSailingVessel(vesselName) -> vessel = SailingVessel(this, vesselName, vesselInfo)
			isWarShip(vesselName) -> vessel = WarShipVessel(this, vesselName, vesselInfo)
			else -> vessel = CargoVessel(this, vesselName, vesselInfo)
		}

		vessel.setSpawnMode(category)

		getContainer().addChild(vessel)
		if (start) {
			vessel.start()
			// Due times are set only for started vessels, using the travel time the vessel has
			// after start.
			val travelTime = vessel.travelTime

            val nextExtra = 1f + 0.25f * 2 * (Random.nextFloat() - 0.5f)
			when {
				category == VesselBase.Companion.SpawnMode.OFFSCREEN_DELAYED || category == VesselBase.Companion.SpawnMode.OFFSCREEN_LANDSCAPE || category == VesselBase.Companion.SpawnMode.OFFSCREEN_INSTANT -> {
					// invisible spawn, keep both delays
					val realDelay = travelTime + scaleByTimeScale(getVesselDelay(vesselName, vesselInfo), travelTime)
					nextSpawnTimes[vesselName] = time + (realDelay * 1000 * nextExtra).toLong()
				}
				else -> {
					// include the travel time in the delay
					val realDelay = scaleByTimeScale(getVesselDelay(vesselName, vesselInfo), travelTime)
					// Spawns already partway across only need their remaining travel: at progress
					// 0.4 and travel 100 s, 60 s are added.
					val nextTravelTime = travelTime * ((1f) - vessel.progress)
					val fullDelay = realDelay + nextTravelTime
					// This branch counts from wall-clock time, not the passed time.
					nextSpawnTimes[vesselName] = Platform.currentTimeMillis() + (fullDelay * 1000 * nextExtra).toLong()
				}
			}
		}
		return vessel
	}

	private fun getAnimalDelay(animalName: String, info: AnimalInfo): Float {
		var delay = info.delay
		var alpha = getModelChecked().context.astro.sunMoonState.sun.elevation.toFloat()
		var sunH = sin(alpha * Constants.DEG2RAD)
		// Dolphins come twice as often while the sun is low but above the horizon: sin in [0,
		// 0.25) means an elevation from 0 up to about 14.5 degrees.
		if (sunH >= 0f && sunH < 0.25f && animalName == "Dolphin") {
			return delay * 0.5f
		}
		return delay
	}
}
