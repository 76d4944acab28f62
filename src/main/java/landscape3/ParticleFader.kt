/*
 * Keeps the most recent particles at full alpha and fades older ones out. Once more than
 * maxParticles have been added, the oldest moves to a fading list, and a ticker listener lowers
 * its alpha each tick until the particle is removed. Each distinct parent container gets a
 * depth-based color transform from the landscape context, reapplied when the context reports a
 * light change. stop unhooks both listeners and removes every tracked particle.
 */
package landscape3

import color.ColorTransforms
import landscapecontext.FrameDelta
import core.Log
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

class ParticleFader {
    /**
     * Alpha lost per unit of ticker delta. With a delta of 16 per tick, a particle at alpha 1
     * takes about 63 ticks to vanish.
     */
    var fadeRate: Float = 0.001f
        private set
    /**
     * One color transform object is recomputed and assigned to each container in turn.
     */
    private val colorTransform = ColorTransforms.create()
    private val containers = ArrayList<DisplayContainer>()
    private val recentParticles = ArrayList<DisplayObject>()
    private val fadingParticles = ArrayList<DisplayObject>()
    /**
     * Set while fadeTicker is on the ticker, so it is added only once.
     */
    private var fadeActive = false
    // number of recent particles kept before the oldest one starts fading
    private var maxParticles = 50
    private val landscapeView: LandscapeView
    
    constructor(landscapeView: LandscapeView) {
        this.landscapeView = landscapeView
        // The constructor body runs after all property initializers, so alphaListener, declared
        // below, is already set here.
        landscapeView.context.onChange.add(alphaListener)
    }
    
    /**
     * The particle must already have a parent, or checkNotNull throws.
     */
    fun addParticle(dob: DisplayObject) {
        recentParticles.add(dob)
        val container = checkNotNull(dob.parent)
        if (containers.indexOf(container) == -1) {
            containers.add(container)
            applyTint(container)
        }
        // The 51st particle pushes the first one into the fading list.
        if (recentParticles.size > maxParticles) {
            fadingParticles.add(recentParticles.removeAt(0))
            if (!fadeActive) {
                this.landscapeView.context.stage.ticker.onTick.add(
                    fadeTicker
                )
                fadeActive = true
            }
        }
    }

    /**
     * Removes every recent and fading particle from its parent; the containers list is left as it
     * is.
     */
    fun clearParticles() {
        var i: Int
        val n = recentParticles.size
        i = 0
        while (i < n) {
            val p = recentParticles[i]
            val parent = p.parent
            if (parent != null) {
                parent.removeChild(p)
                Log.debug("particle, removed, p=" + p.name)
            }
            else {
                Log.debug("particle, no parent, p=" + p.name)
            }
            i++
        }
        recentParticles.clear()
        val fn = fadingParticles.size
        i = 0
        while (i < fn) {
            val p = fadingParticles[i]
            val parent = p.parent
            parent?.removeChild(p)
            i++
        }
        fadingParticles.clear()
    }
    
    fun stop() {
        landscapeView.context.onChange.remove(alphaListener)
        if (fadeActive) {
            landscapeView?.context?.stage?.ticker?.onTick?.remove(fadeTicker)
            fadeActive = false
        }
        clearParticles()
    }
    
    private fun applyTint(displayObject: DisplayObject) {
        // Depth scale, for example pseudoZ 500 over focalLength 1000 gives 0.5.
        val scale = displayObject.pseudoZ / landscapeView.projector.focalLength
        landscapeView.context.computeColorTransform(
            colorTransform,
            scale
        )
        displayObject.colorTransform = colorTransform
    }
    
    private fun applyTintToContainers() {
        val n = containers.size
        for (i in 0 until n) {
            val container = containers[i]
            applyTint(container)
        }
    }
    
    private val alphaListener = ObjectEventListener<DeltaEvent> { event ->
            val delta = event.data as FrameDelta
            if (delta.all || delta.light) applyTintToContainers()
        }
    
    private val fadeTicker = ObjectEventListener { event: Long ->
            updateFade(event)
        }

    private fun updateFade(deltaMs: Long) {
        // The step comes from the ticker's delta.
        val delta = landscapeView.context.stage.ticker.delta
        var i = 0
        var n = fadingParticles.size
        while (i < n) {
            var p =
                fadingParticles[i]
            var a = p.alpha
            a -= this.fadeRate * delta
            // After removeAt(i), stepping i back keeps the loop on the element that moved into
            // slot i.
            if (a <= 0) {
                fadingParticles.removeAt(i)
                i--
                n--
                a = 0f
                val parent = p.parent
                if (parent != null) {
                    parent.removeChild(p)
                    // A container named particleContainer that becomes empty is removed from its
                    // own parent and dropped from containers.
                    if (parent.children.size == 0 && parent.name === "particleContainer") {
                        val index = containers.indexOf(parent)
                        if (index == -1) {
                            Log.debug("container not found")
                        }
                        checkNotNull(parent.parent).removeChild(parent)
                        containers.removeAt(index)
                    }
                }
            }
            p.alpha = a
            i++
        }
        // The ticker listener is unhooked once nothing is left to fade.
        if (fadingParticles.size == 0) {
            landscapeView?.context?.stage?.ticker?.onTick?.remove(
                fadeTicker
            )
            fadeActive = false
        }
    }
}
