/*
 * Runs a grandpa bench-and-coffee scene through a command queue and mode numbers from 2000 to
 * 2002. updateVisibility either puts the actor straight at route node 34 or queues the walk there,
 * then queues a sit and one ACTION and starts listening for "rain" on the timeline. refillCommands
 * keeps adding ACTION commands with a random idle until rain arrives or more than 180 seconds have
 * passed, then queues GETUP and the leaving commands. setState2 plays the bench animations for its
 * own modes and swaps the hand-held cup, while a separately loaded cup skeleton fades its walk
 * overlay with horizontal speed. onReset disposes that skeleton and stops listening.
 */
package grandpa

import landscape.actor.SpineLandscapeActor
import geom.Vector2
import events.EventBus
import rs.lib.mp.spine.SpineObject
import yo.mood.MoodIndicatorController
import core.DebugFlags
import core.Log
import kotlin.math.exp

/**
 * Grandpa sits on the bench with a cup of coffee and plays random bench idles until it starts
 * to rain or the scene has run for too long, then gets up and leaves.
 */
class GrandpaCoffeeActivity(
    controller: VillageHorseBehavior,
    actor: SpineLandscapeActor,
    private val mood: MoodIndicatorController,
    startMode: Int = 0,
) : GrandpaScene("grandpa_coffee", controller, actor, startMode), EventBus.EventListener {

  private var spineActor: SpineLandscapeActor? = null
  private var cupOfCoffee = false
  private var rainTriggered = false

  /**
   * Speed factor for every entry in animations, for example speedScale 2 gives 0.5.
   */
  private val scale: Float = 1f / speedScale

  /**
   * Index 0 is the sit pose used by SIT and GETUP, and indexes 1 to 3 are the idles chosen through
   * subState in ACTION.
   */
  private val animations = arrayOf(
      "bench/bench_sit",
      "coffee/idle",
      "coffee/idle2",
      "coffee/idle_sniff",
  )

  init {
    directionMode = 1
    gravityOn = false
    speedMul = 0.65f
    neighbors.add(villageLandscape.grandmaActor)
  }

  private fun getSpineObject(): SpineObject? = spineActor?.spineObject

  private fun setCupVisible(visible: Boolean) {
    // Returning early keeps the cup from being attached twice or removed when it is absent.
    if (visible == cupOfCoffee) return
    cupOfCoffee = visible
    if (visible) {
      attachItemToHand2(
          1,
          0,
          "cup_of_coffee",
          null,
          1f,
          1f,
          Vector2(10f, 0f),
          Vector2(0f),
          0f,
          0f,
      )
    } else {
      removeItem("cup_of_coffee")
    }
  }

  override fun getFlipAnimation(walkAnim: String, flip: Boolean): String? {
    // The sit pose either turns with "rotation/0" or, unflipped, has no flip animation.
    return if (walkAnim == animations[0]) {
      if (flip) "rotation/0" else null
    } else {
      super.getFlipAnimation(walkAnim, flip)
    }
  }

  override fun getTransitionDuration(cur: String, next: String): Float {
    // Repeating the sit pose blends over 0.1 seconds, and switching to the sit pose or idle_sniff
    // cuts at once.
    return if (cur == next && cur == animations[0]) 0.1f
    else if (listOf(animations[0], animations[3]).contains(next)) 0f
    else super.getTransitionDuration(cur, next)
  }

  override fun refillCommands() {
    if (!rainTriggered && !(elapsedTime > 180f)) {
      // The upper bound is exclusive, so t is 1, 2 or 3 and never picks the sit pose.
      val t = lazyRandom.nextInt(1, 4)
      addCmd(2002, t)
    } else {
      addCmd(2001)
      addCmd(14, 2)
      addCmd(18)
      addCmd(500)
      addCmd(5)
    }
  }

  override fun modeName(mode: Int): String =
      when (mode) {
        2000 -> "SIT"
        2001 -> "GETUP"
        2002 -> "ACTION"
        else -> super.modeName(mode)
      }

  override fun onReset() {
    // Disposing the cup skeleton, hiding the hand item and unsubscribing here undoes onSetup and
    // updateVisibility, so the next run starts clean.
    spineActor?.dispose()
    setCupVisible(false)
    rainTriggered = false
    timeline.removeListener(this)
    super.onReset()
  }

  override fun updateVisibility() {
    // The 2000 and 2002 entries below are queued after this walk-in, so the sit only follows the
    // arrival.
    addCmd(1001, 0)
    addCmd(1002, 0)
    val offset = villageLandscape.seatOffsets.getActorOffset(actor)
    if (hasFlag(1)) {
      val node = routeGraph.getNode(34).point
      actor.worldX = node.values[0] + offset
      actor.worldZ = node.values[1]
    } else {
      addCmd(18)
      addCmd(501)
      if (mood.tryGrandpaStretch() && !hasAnyHandItem()) {
        addCmd(1009, 0)
      }
      addCmd(12, offset)
      addCmd(11, 34)
    }
    addCmd(2000, 0)
    // A subState of 3 makes the first ACTION play idle_sniff.
    addCmd(2002, 3)
    setCupVisible(true)
    super.updateVisibility()
    // This subscription is undone in onReset.
    timeline.addListener("rain", this)
  }

  override fun updateAnimation(dt: Long) {
    super.updateAnimation(dt)
    val dtSec = dt / 1000f
    when (mode) {
      2000, 2001, 2002 -> {
        simpleStateUpdate(0, dtSec)
        separateFromNeighbors(dtSec)
        actor.worldZ = routeGraph.closestPoint(position).values[1] + 1.0f
        // Ease worldY towards -10 while sitting and back to 0 while getting up.
        when (mode) {
          // Exponential easing, for example with dtSec 0.1 a worldY of 0 becomes (0 + 10) × 0.819
          // − 10 ≈ −1.81.
          2000 -> actor.worldY = (actor.worldY - -10f) * exp(-dtSec * 2f) + -10f
          2001 -> actor.worldY = (actor.worldY - 0f) * exp(-dtSec * 2f) + 0f
          else -> actor.worldY = -10f
        }
      }
    }
    // The cup's walking overlay fades in with the actor's speed.
    val track = getSpineObject()?.state?.getCurrent(1)
    if (track != null) {
      // For example a horizontal velocity of 0.75 gives an alpha of 0.5, and 1.5 or faster gives
      // full alpha.
      val alpha = Math.min(Math.max(Math.abs(velocityValue.values[0]) / 1.5f, 0f), 1f)
      track.setAlpha(alpha)
    }
  }

  override fun onEvent(event: Any) {
    onEvent(event as EventBus.Event)
  }

  fun onEvent(event: EventBus.Event) {
    if (event.type == "rain") {
      rainTriggered = true
      // Dropping the queued ACTION entries ends the idling early, and with rainTriggered set,
      // later refills take the leaving branch.
      removeCmd { it.first == 2002 }
      addCmd(9)
    }
  }

  override fun getSpeedFactor(mode: Int, name: String): Float =
      if (name in animations) scale else super.getSpeedFactor(mode, name)

  override fun onSetup() {
    super.onSetup()
    spineActor = loadSkeleton("cup_of_coffee", "idle", 1.0f) {
      getSpineObject()?.setDefaultMix(0.5f)
      getSpineObject()?.setAnimation(0, "idle", true)
      // The overlay starts invisible, and updateAnimation raises its alpha from speed.
      val overlay = getSpineObject()?.setAnimation(1, "idle_walk", true)
      overlay?.setAlpha(0f)
    }
  }

  override fun setState2(mode: Int, subState: Int) {
    if (DebugFlags.enabled && isDebug()) {
      Log.i("===" + actor.name + ".setState(" + modeName(mode) + ", " + subState + ")")
    }
    // Modes below 2000 are left to the base scene.
    if (mode < 2000) {
      super.setState2(mode, subState)
      return
    }
    this.mode = mode
    this.subState = subState

    when (mode) {
      2000 -> setAnimation(0, animations[0], false)
      2001 -> {
        setCupVisible(true)
        setAnimation(0, animations[0], false, forcePlay = false, resetTime = true)
      }
      2002 -> {
        setCupVisible(false)
        // subState is used directly as an index into animations.
        setAnimation(0, animations[this.subState], false)
      }
    }
  }
}
