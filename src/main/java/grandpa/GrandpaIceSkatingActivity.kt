/*
 * Runs a grandpa skating scene as mode 2000, whose subState picks an entry of skateAnimations.
 * updateVisibility puts the actor at route node 18 or queues moves there, then starts with
 * "skates/start". refillCommands queues from two to five skating moves at random until more than
 * 180 seconds have passed, then queues "skates/finish" and the leaving commands. Playback speed of
 * the skate animations scales with the mood's intensity.
 */
package grandpa

import landscape.actor.SpineLandscapeActor
import yo.mood.MoodIndicatorController
import core.DebugFlags
import core.Log

/**
 * Grandpa skates on the ice, playing random skate animations until the scene has run for too
 * long, then leaves.
 */
class GrandpaIceSkatingActivity(
    controller: VillageHorseBehavior,
    actor: SpineLandscapeActor,
    private val mood: MoodIndicatorController,
    startMode: Int = 0,
) : GrandpaScene("grandpa_ice_skating", controller, actor, startMode) {

  private var rainTriggered = false

  private val skateAnimations = arrayOf(
      "skates/start",
      "skates/finish",
      "skates/skating",
      "skates/skating2",
      "skates/toe_loop",
      "skates/lastochka",
  )

  init {
    directionMode = 1
  }

  /** Skating speed grows with the mood's intensity. */
  private fun computeSkateSpeed(): Float = (0.20000005f * mood.getIntensityScale() + 1.0f) / speedScale

  override fun refillCommands() {
    if (!rainTriggered && !(elapsedTime > 180f)) {
      // The upper bound is exclusive, so range is 2 to 5, skipping start and finish.
      val range = lazyRandom.nextInt(2, 6)
      addCmd(2000, range)
    } else {
      // subState 1 plays "skates/finish" before leaving.
      addCmd(2000, 1)
      addCmd(1, 2)
      addCmd(18)
      addCmd(500)
      addCmd(5)
    }
  }

  override fun updateVisibility() {
    addCmd(1001)
    addCmd(1002)
    if (hasFlag(1)) {
      val node = routeGraph.getNode(18).point
      actor.worldX = node.values[0]
      actor.worldZ = node.values[1]
    } else {
      addCmd(18)
      addCmd(501)
      addCmd(1, 3)
      addCmd(1, 18)
    }
    addCmd(2000, 0)
    super.updateVisibility()
  }

  override fun updateAnimation(dt: Long) {
    super.updateAnimation(dt)
    val dtSec = dt * 0.001f
    if (mode == 2000) {
      simpleStateUpdate(0, dtSec)
    }
  }

  override fun getSpeedFactor(mode: Int, name: String): Float =
      if (name in skateAnimations) computeSkateSpeed() else super.getSpeedFactor(mode, name)

  public override fun setState2(mode: Int, subState: Int) {
    if (DebugFlags.enabled && isDebug()) {
      Log.i("===" + actor.name + ".setState(" + modeName(mode) + ", " + subState + ")")
    }
    // Culling is switched on for every state and switched off only while a skate animation is set
    // below.
    spine.useCulling = true
    if (mode < 2000) {
      super.setState2(mode, subState)
      return
    }
    this.mode = mode
    this.subState = subState
    if (mode == 2000) {
      // subState indexes skateAnimations directly, then the actor is faced in direction 1.
      setAnimation(0, skateAnimations[this.subState], false)
      spine.useCulling = false
      setFacing(1)
      updateDirection(false)
    }
  }
}
