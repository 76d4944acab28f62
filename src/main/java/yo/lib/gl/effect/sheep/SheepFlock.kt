/*
 * Moves a flock of Sheep over a landscape. A pivot rectangle of 100×100 scaled units drifts toward
 * random points in the area outline, and each sheep wanders to random points inside that
 * rectangle. The ticker listener moves the pivot, and the context listener recolours every sheep
 * when lighting changes. Call populate once, after projector and actorFactory are set: it places
 * the sheep, darkens one, starts the pivot and applies light. dispose disposes the sheep and
 * removes both listeners.
 */
package yo.lib.gl.effect.sheep

import color.ColorTransforms
import p6.Projector
import geom.Vector2
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Rect2
import landscape3.Landscape
import math.MathUtils2
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import kotlin.math.sqrt
import kotlin.random.Random

class SheepFlock(val landscape: Landscape, val container: DisplayContainer, val area: SheepArea) {

  private val v = ColorTransforms.create()
  private val sheeps = ArrayList<Sheep>()
  var projector: Projector? = null
  lateinit var actorFactory: ActorFactory
  /**
   * Kept in scaled screen coordinates and read by each sheep when it picks its next target.
   */
  val pivotRect = Rect2();
  private val targetPoint = Vector2()
  private var speed = 0f
  private var stepDx: Float = 0.0f
  private var stepDy: Float = 0.0f
  private var stepLength: Float = 0.0f
  private var stepProgress = 0.0f
  /**
   * Scales outline bounds into screen coordinates and also scales speeds and the pivot size.
   * Outline tests divide by it again.
   */
  var vectorScale: Float = 1.0f


  private val onLandscapeContextChange = object: ObjectEventListener<Event> {
    override fun onEvent(value: Event) {
      var delta = (value as DeltaEvent).delta as LandscapeContextDelta
      val lt = delta
      // Only full or light changes trigger a recolour.
      if(lt.all || lt.light) {
        reflectLight()
      }
    }
  }

  private val tick = object: ObjectEventListener<Long> {
    override fun onEvent(value: Long) {
      val dt = landscape.context.stage.ticker.deltaMs * speed.toFloat()
      // frac is the share of the step covered this frame, so the pivot moves dt units along the
      // step. With dx 30, dy 40 (length 50) and dt 5, frac is 0.1 and the pivot moves 3 and 4.
      val frac = dt / stepLength
      stepProgress += dt
      if (stepProgress > stepLength) {
        onStepFinish()
      } else {
        pivotRect.x = pivotRect.x + frac * stepDx
        pivotRect.y = pivotRect.y + frac * stepDy
      }
    }

  }

  init {
    landscape.context.onChange.add(onLandscapeContextChange)
    landscape.context.stage.ticker.onTick.add(tick)
  }

  private fun createActor(): Sheep {
    return actorFactory.create()
  }

  private fun onStepFinish() {
      speed = 0f
      stepProgress = 0f
      stepLength = 0f
      startNextStep()
  }


  private fun reflectLight() {
    // Light is sampled at the world z of the pivot's vertical centre. Sun elevation from -5 to 2
    // maps night from 0 to 1.
    val y = pivotRect.y + pivotRect.height / 2
    val projector = checkNotNull(this.projector)
    val z = projector.screenYToWorldZ(y)
    val lightColor = v
    landscape.context.findColorTransform(lightColor, z)
    val night = MathUtils2.mapRange(landscape.context.astro.getSunMoonState().sunPosition.elevation.toFloat(), -5f, 2f, 0f, 1f)
    for (s in sheeps) {
      s.updateLight(lightColor, night)
    }
  }

  private fun startNextStep() {
    val x = pivotRect.x
    val w = pivotRect.width
    val y = pivotRect.y + pivotRect.height / 2
    // The target can be anywhere in the whole scaled area, not just near the pivot. The step runs
    // from the pivot's centre to that target.
    val targetPoint = randomisePointInsideArea(null)
    this.targetPoint.values[0] = targetPoint.values[0]
    this.targetPoint.values[1] = targetPoint.values[1]
    speed = 1e-3f * vectorScale
    var dx = this.targetPoint.values[0] - (x + w / 2)
    var dy = this.targetPoint.values[1] - y
    stepDx = dx
    stepDy = dy
    stepLength = sqrt(stepDx * stepDx + stepDy * stepDy)
    stepProgress = 0f
  }

  fun dispose() {
      for (s in sheeps) {
        s.dispose()
      }
      sheeps.clear()
      landscape.context.onChange.remove(onLandscapeContextChange)
      landscape.context.stage.ticker.onTick.remove(tick)
    }

  fun populate(count: Int) {
      if (!sheeps.isEmpty()) {
        // Throws if sheep already exist, so populate runs once.
        throw Error("Sheep.populate() called for the second time")
      }

    // The pivot is centred on a random area point and may extend past the outline. Sheep points
    // are still tested against the outline.
    val targetPoint = randomisePointInsideArea(null)
      pivotRect.width = 100 * vectorScale
      pivotRect.height = 100 * vectorScale
      pivotRect.x = targetPoint.values[0] - pivotRect.width / 2
      pivotRect.y = targetPoint.values[1] - pivotRect.height / 2
      for (i in 0 until count) {
        val sheep = createActor()
        container.addChild(sheep)
        sheeps.add(sheep)
        val point = randomisePointInsideArea(pivotRect)
        sheep.screenX = point.values[0]
        // Throws if the created sheep has no projector.
        sheep.worldZ = checkNotNull(sheep.projector).screenYToWorldZ(point.values[1])
        sheep.updateZOrder()
        sheep.start()
      }
      // count must be at least 1, since with 0 the list is empty and this index throws.
      val sheepIndexBlack = (sheeps.size * Random.nextFloat()).toInt()
      sheeps[sheepIndexBlack].color = 0x555555
    startNextStep()
    reflectLight()
  }

  /**
   * rect is in scaled coordinates, or null for the whole scaled outline bounds (which then must
   * exist). The method makes up to 10 random tries inside the outline, then falls back to the
   * rect's centre, which may lie outside it.
   */
  fun randomisePointInsideArea(rect: Rect2?): Vector2 {
    val box = area.outline.getBounds()
    val pivot = if (rect != null) rect else {
      val result = Rect2()
      checkNotNull(box)

      result.x = box.x * vectorScale
      result.y = box.y * vectorScale
      result.width = box.width * vectorScale
      result.height = box.height * vectorScale
      result
    }
    var n = 0
    val result = Vector2()
    while (n < 10) {
      result.values[0] = pivot.x + pivot.width * Random.nextFloat()
      result.values[1] = pivot.y + pivot.height * Random.nextFloat()
      if (area.outline.contains(result.values[0] / vectorScale, result.values[1] / vectorScale)) break
      n++
    }
    if (n == 10) {
      result.values[0] = pivot.x + pivot.width / 2
      result.values[1] = pivot.y + pivot.height / 2
    }
    return result
  }

  /**
   * Supplies each new Sheep and must be set before populate.
   */
  interface ActorFactory {
    fun create(): Sheep
  }
}
