/*
 * Holds a fixed set of badges in a horizontal flow and shows only the badges that report ready.
 * doInit creates the badges. start() starts each badge, subscribes to its stateEvent and adds it
 * if it is already ready, and later BadgeEvents attach or detach the badge to match isReady.
 * doDispose unsubscribes and disposes each badge, then cancels the layout if it is running.
 */
package app.base2

import app.ui.scheme.LandscapeGlView
import layout.HorizontalLayout
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.FlowContainerLayout
import rs.lib.mp.ui.FlowContainer
import java.util.ArrayList

class BadgeContainer(private val view: LandscapeGlView) : FlowContainer(BadgeContainer.createLayout()) {
    private var badges = ArrayList<BaseScreen>()

    private var badgeLayout: FlowContainerLayout = FlowContainerLayout(this)

    /**
     * One listener is shared by every badge; each state change attaches or detaches the sending
     * badge according to its current readiness.
     */
    private val badgeEventListener = ObjectEventListener<Any?> {
        val badge = (it as BadgeEvent).let { it.badge }
        DisplayUtil.setChildAttached(this, it.badge, badge.isReady())
    }

    fun refreshBadges(isLoading: Boolean) {
        val location = this.view.getScreen()
        this.setX(0f)
        this.badgeLayout.setScreen(location)
        // Mode 1 is used while loading and mode 2 otherwise; the layout is restarted on every
        // call.
        this.badgeLayout.setMode(if (isLoading) 1 else 2)
        this.badgeLayout.start()
    }

    override fun doDispose() {
        for (i in 0 until this.badges.size) {
            val badge = this.badges[i]
            badge.stateEvent.remove(this.badgeEventListener)
            if (!badge.isDisposed) badge.dispose()
        }
        this.badges.clear()
        this.badgeLayout.let {
            if (it.isRunning()) it.cancel()
        }
        super.doDispose()
    }

    override fun doInit() {
        super.doInit()
        this.badges.add(HolidayBadge(this.view))
        this.badges.add(EggHuntBadge(this.view))
        this.badges.add(FootballWidget(this.view))
    }

    /**
     * Relies on doInit having filled the list; called earlier, it starts and adds nothing.
     */
    fun start() {
        this.badges.forEach {
            it.start()
            it.stateEvent.add(this.badgeEventListener)
            if (it.isReady()) {
                this.addChild(it)
            }
        }
    }

    companion object {
        private fun createLayout(): HorizontalLayout {
            val layout = HorizontalLayout()
            return layout
        }
    }
}
