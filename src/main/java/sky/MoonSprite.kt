/*
 * Builds the moon from three stacked children, each centred on its pivot: a back disc, a body
 * fixed on the last phase region, and a shadow animation over 16 phase regions. updateFrame turns
 * a phase fraction into a shadow frame through PhaseIndex, counting from the end, and hides the
 * shadow when the index is negative. When DebugFlags.interactive is set, the sprite accepts taps,
 * and each tap steps the shown phase forward.
 */
package sky

import util.NameHashes
import ui.widgets.TapListener
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.SubTextureAnimation
import rs.lib.mp.pixi.TextureRegion
import core.DebugFlags

class MoonSprite(atlas: Atlas) : DisplayContainer() {
    private val back: Sprite2
    private val body: Sprite2
    private val shadow: SubTextureAnimation

    init {
        name = "Moon"
        if (DebugFlags.interactive) {
            isInteractive = true
        }
        val regions = ArrayList<TextureRegion>()
        // Loads the 16 phase regions in order; checkNotNull throws if any texture is missing from
        // the atlas.
        for (i in 0..15) {
            val region = atlas.findTexture("moon_phase_" + NameHashes.nameFor(i))
            regions.add(checkNotNull(region))
        }
        this.back = Sprite2(atlas.findTexture("moon_back"))
        this.back.name = "back"
        this.back.pivotX = this.back.width / 2.0f
        this.back.pivotY = this.back.height / 2.0f
        addChild(this.back)
        // The body always shows region 15; only the shadow animates through the phases.
        this.body = Sprite2(regions[15])
        this.body.name = "body"
        this.body.pivotX = this.body.width / 2.0f
        this.body.pivotY = this.body.height / 2.0f
        this.body.setFrameMode(1)
        addChild(this.body)
        this.shadow = SubTextureAnimation(regions.toTypedArray())
        this.shadow.name = "shadow"
        this.shadow.pivotX = this.shadow.width / 2.0f
        this.shadow.pivotY = this.shadow.height / 2.0f
        this.shadow.color = 0xffffff
        // The shadow starts white and 1.1 times larger; applyColor later overrides its colour.
        this.shadow.scale = 1.1f
        addChild(this.shadow)
    }

    private val ticker = TapListener()
    private var phase = 0f

    // Each tap advances the shown phase
    private val tapCallback = object : TapListener.Handler2 {
        override fun handle(e: RsEvent) {
            phase += 0.05f
            // The phase wraps once it passes 1.02: after 20 taps it is about 1.0, and the 21st tap
            // gives 1.05, which resets it to 0.
            if (phase > 1.02) {
                phase = 0f
            }
            updateFrame(phase)
        }
    }

    override fun doAdded() {
        super.doAdded()
        if (DebugFlags.interactive) {
            // The tap listener is attached on add and detached on remove, so it exists only while
            // the sprite is in the tree.
            ticker.attach(this, tapCallback)
        }
    }

    override fun doRemoved() {
        super.doRemoved()
        if (DebugFlags.interactive) {
            ticker.detach()
        }
    }

    fun getBody(): Sprite2 {
        return this.body
    }

    /**
     * Only the back and the shadow take this colour; MoonBox tints the body through its color
     * transform instead.
     */
    fun applyColor(color: Int) {
        this.back.color = color
        this.shadow.color = color
    }

    fun updateFrame(fraction: Float) {
        val phaseIndex = PhaseIndex.indexOf(fraction)
        val visible = phaseIndex >= 0
        this.shadow.isVisible = visible
        if (visible) {
            // Frames run in reverse order, so index 0 shows frame 15 and index 15 shows frame 0.
            this.shadow.gotoFrame(15 - phaseIndex)
        }
    }

    fun setShadowRotation(angle: Float) {
        this.shadow.rotation = angle
    }
}
