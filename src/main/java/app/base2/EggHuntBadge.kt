/*
 * Shows how many Easter eggs are still missing, as an egg icon with a count label and an animated
 * presenter sprite on top. Readiness follows whether the egg hunt model is enabled, and each
 * change is reported to the container with a BadgeEvent. Model subscriptions exist only while the
 * badge is on stage. Every change in the missing count restarts an idle timer that switches the
 * animation on when it ticks. Taps and found eggs lead to hints, a completion dialog or a restart
 * offer, with the UI work posted to other queues.
 */
package app.base2

import landscape2.LandscapeStage
import app.services.AnalyticsFacade
import app.ui.scheme.LandscapeGlView
import core.Threads
import dialog.HintButton
import build.BuildFlags
import header.HeaderPanel
import i18n.Localizer
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Sprite2
import graphics.sprite.TextLabelFactory
import app.time.GuideTimer
import app.color.ColorTransform
import ui.widgets.TapListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

class EggHuntBadge(private val view: LandscapeGlView) : BaseScreen() {
    private var ready: Boolean = false
    /**
     * Cached count of eggs still to find. It is refreshed on stage add and in modelChangeListener,
     * and 0 hides the label and turns a tap into a restart offer.
     */
    private var missingCount = 0

    /**
     * First created by the init block's addChild, so the view's screen and landscape controller
     * must already exist then.
     */
    val presenter: EggHuntPresenter by lazy {
        val context = this.view.getScreen().getLandscapeController().context
        EggHuntPresenter(context.renderer)
    }

    private val touchController = TapListener()
    private val touchListener = object : TapListener.Handler2 {
        // With eggs left, a tap shows a header hint when the next missing egg lies in another
        // landscape, otherwise an idea dialog.
        override fun handle(e: RsEvent) {
            if (missingCount == 0) {
                Threads.getMain().enqueue { showPlayAgainMessage() }
                return
            }
            val landscapeId = view.getScreen().getLandscape().requiredInfo.id
            val egg = eggHuntModel().findNextMissingEgg(landscapeId)
            if (egg != null && egg.landscapeId != landscapeId) {
                scheduleHintLookup()
            } else {
                scheduleHintDisplay()
            }
        }
    }

    private val dayChangeListener = ObjectEventListener<Any?> { updateState() }
    private val enabledListener = ObjectEventListener<Any?> { updateState() }
    /**
     * Each timer tick switches animation on; modelChangeListener switches it off again on every
     * count change.
     */
    private val stageListener = ObjectEventListener<GuideTimer> {
        this.presenter.setAnimating(true)
    }

    init {
        // Minimum size grows with UI scale: 48 at scale 1, 96 at scale 2.
        val minSize = BuildFlags.getUiScale() * 48.0f
        minHeight = minSize
        minWidth = minSize
    }

    private val eggIcon = Sprite2(LandscapeStage.getInstance().getAtlas().getTexture("egg"))
        .also {
            val facetWidth = this.view.getStage().getUiManager().getDensity()
            // Icon scale is density times 0.34 on HD builds and 0.2 otherwise; density 2 gives
            // 0.68 or 0.4.
            val k = if (BuildFlags.isHd()) 0.34f else 0.2f
            it.setScaleX(k * facetWidth)
            it.setScaleY(k * facetWidth)
        }

    private val label = TextLabelFactory.create(this.view.getStage().getUiManager().requireRootControl().mediumFontStyle).also {
        it.setText("?")
        it.color = 0
        val shadow = ColorTransform(0x888888, 0.8f)
        shadow.offsetY = 2f
        shadow.offsetX = 2f
        it.setShadow(shadow)
    }

    /**
     * startTimer replaces the delay before every start.
     */
    private val timer = GuideTimer(16L, 1)

    init {
        addChild(this.eggIcon)
        addChild(this.label)
        addChild(this.presenter.getSprite())
        val scale = this.eggIcon.getScale()
        // The presenter sprite copies the icon's scale so that it overlays the egg at the same
        // size.
        this.presenter.getSprite().setScaleX(scale)
        this.presenter.getSprite().setScaleY(scale)
        this.presenter.setAnimating(false)

        this.timer.onTick.add(this.stageListener)

        this.isInteractive = true
        this.touchController.attach(this, this.touchListener)

        // Day and enabled changes rerun updateState. These two subscriptions last from
        // construction to doDispose, unlike the model subscriptions made in doStageAdded.
        this.view.locationHolder.momentModel.day.onChange.add(this.dayChangeListener)

        eggHuntModel().onEnabledChange.add(this.enabledListener)
    }

    /**
     * Acts only when the missing count differs from the cached one. It restarts the timer while
     * eggs remain and stops animation. A count of 15 logs the first-egg event. Reaching 0 resets
     * the trial start, shows the completion dialog and logs completion, all posted to
     * Threads.getMain().
     */
    private val modelChangeListener = ObjectEventListener<Any?> {
        val count = eggHuntModel().findMissingEggsCount()
        if (this.missingCount == count) return@ObjectEventListener
        this.missingCount = count
        this.timer.stop()
        if (count != 0) {
            this.startTimer()
        }
        this.presenter.setAnimating(false)
        if (count != 0) {
            if (count == 15) {
                Threads.getMain().post {
                    AnalyticsFacade.logEvent("eggHunt", hashMapOf("action" to "firstEggFound"))
                }
            }
        } else {
            Threads.getMain().post {
                YoModel.licenseManager.resetTrialStart()
                this.showCompletionMessage()
                AnalyticsFacade.logEvent("eggHunt", hashMapOf("action" to "complete"))
            }
        }
        this.updateState()
    }

    /**
     * After a find, a header hint is shown only when the next missing egg lies in another
     * landscape; otherwise nothing happens.
     */
    private val eggFoundListener = ObjectEventListener<Any?> {
        val landscapeId = this.view.getScreen().getLandscape().requiredInfo.id
        val egg = eggHuntModel().findNextMissingEgg(landscapeId)
        if (egg != null && egg.landscapeId != landscapeId) {
            this.scheduleHintLookup()
        }
    }

    override fun isReady(): Boolean = this.ready

    override fun doDispose() {
        this.view.locationHolder.momentModel.day.onChange.remove(this.dayChangeListener)
        eggHuntModel().onEnabledChange.remove(this.enabledListener)
        this.touchController.detach()
        super.doDispose()
    }

    override fun doStageAdded() {
        eggHuntModel().let {
            it.onChange.add(this.modelChangeListener)
            it.onEggFound.add(this.eggFoundListener)
            // Re-read here because changes made while off stage reached no listener.
            this.missingCount = it.findMissingEggsCount()
            if (this.missingCount != 0) {
                this.startTimer()
            }
        }

        this.updateState()
    }

    override fun doStageRemoved() {
        eggHuntModel().onChange.remove(this.modelChangeListener)
        eggHuntModel().onEggFound.remove(this.eggFoundListener)
        this.presenter.setAnimating(false)
        this.timer.stop()
    }

    /**
     * The icon is raised by 2.5 density units, and the label and presenter are centred vertically
     * on it. For example, an icon height of 40 and a label height of 20 put the label 10 below the
     * icon's top.
     */
    override fun updateLayout() {
        val facetWidth = this.requireStage().getUiManager().getDensity()
        this.eggIcon.setX(0f)
        this.eggIcon.setY(-2.5f * facetWidth)

        val gut = facetWidth * 0
        this.label.setX(this.eggIcon.width + gut)
        this.label.setY(this.eggIcon.getY() + this.eggIcon.height / 2.0f - this.label.height / 2.0f)

        val presenter = this.presenter.getSprite()
        presenter.setX(this.eggIcon.getX())
        presenter.setY(this.eggIcon.getY() + this.eggIcon.height / 2.0f - presenter.height / 2.0f)

        this.setSize(this.eggIcon.width + gut + this.label.width, this.eggIcon.height)
        super.updateLayout()
    }

    override fun start() {
        this.updateState()
    }

    private fun startTimer() {
        // Resetting first makes each call start the wait from zero.
        this.timer.reset()
        this.timer.setDelay(30000L)
        this.timer.start()
    }

    private fun updateState() {
        val isReady = this.view.getScreen().getLandscapeController().context.eggHuntModel.isEnabled()
        // A BadgeEvent is dispatched only on a real readiness change, so the container is not told
        // twice.
        if (this.ready != isReady) {
            this.ready = isReady
            this.stateEvent.dispatch(BadgeEvent(this))
        }

        val hasEggsToFind = this.missingCount != 0
        this.label.setVisible(hasEggsToFind)
        if (hasEggsToFind) {
            this.label.setText("" + this.missingCount)
        }

        invalidate()
    }

    private fun eggHuntModel(): EggHuntModel = this.view.getScreen().getLandscapeController().context.eggHuntModel

    /**
     * Returns null when the model reports no missing egg.
     */
    private fun findNextEggLandscape(): String? {
        val myLandscapeId = this.view.getScreen().getLandscape().requiredInfo.id
        val egg = eggHuntModel().findNextMissingEgg(myLandscapeId)
        return egg?.landscapeId
    }

    private fun showIdeaMessage(text: String) {
        val location = this.view.getHost().createDialog()
        location.setTitle(Localizer.get("Idea"))
        location.setMessage(text)
        location.show()
    }

    private fun getEggHintText(landscapeId: String): String? {
        // Returns null for an id unknown to LandscapeInfoCollection; a known landscape without a
        // manifest name makes checkNotNull throw.
        val nextLandscape = LandscapeInfoCollection.getOrNull(landscapeId) ?: return null
        val name = checkNotNull(nextLandscape.manifest.name)
        return Localizer.format("Look for eggs in {0} landscape", Localizer.get(name))
    }

    private fun showPlayAgainMessage() {
        val location = this.view.getHost().createDialog()
        location.setTitle(Localizer.get("Easter egg hunt"))
        location.setMessage(Localizer.get("Play again?"))
        location.addButton(HintButton(Localizer.get("Yes")) {
            AnalyticsFacade.logEvent("eggHunt", hashMapOf("action" to "restart"))
            // The restart runs after a threadController post and is skipped if the view is
            // disposing by then.
            threadController.post {
                if (this.view.isDisposing()) return@post
                this.view.getScreen().getLandscapeController().context.eggHuntModel.restart()
            }
        })
        location.show()
    }

    private fun scheduleHintLookup() {
        // Throws when no missing egg remains. The text is built in a post to Threads.getMain(),
        // and the panel is shown in a further threadController post; ":(" stands in when the
        // landscape is unknown.
        val landscapeId = this.findNextEggLandscape() ?: throw IllegalStateException("Required value was null.")
        Threads.getMain().post {
            val hint = getEggHintText(landscapeId) ?: ":("
            threadController.post {
                val location = this.view.getScreen()
                HeaderPanel(location.getOverlay()).also {
                    it.setText(hint)
                    it.show()
                }
            }
        }
    }

    private fun scheduleHintDisplay() {
        // Same lookup and throw as scheduleHintLookup, but the hint appears in an idea dialog.
        val landscapeId = this.findNextEggLandscape() ?: throw IllegalStateException("Required value was null.")
        Threads.getMain().post {
            val hint = getEggHintText(landscapeId)
            showIdeaMessage(hint ?: ":(")
        }
    }

    private fun showCompletionMessage() {
        var hint = """
            ${Localizer.get("Good job.")}
            
            """.trimIndent()
        // The reward line is appended only for free licenses when ads are available.
        if (YoModel.licenseManager.isFree() && YoModel.isAdsAvailable) {
            val rewardTitle = Localizer.get("Your reward")
            val adFreeDaysText = Localizer.format("No advertising for {0} days", "7")
            val reward = "$rewardTitle - $adFreeDaysText"
            hint += "\n$reward"
        }
        val welcome = this.view.getHost().createPromoDialog().also {
            it.setTitle(Localizer.get("You have found all the eggs!"))
            it.setMessage(hint)
            it.setImageName("egg_hunt_welcome")
        }
        welcome.show()
    }

    companion object {
    }
}
