/*
 * Shows a holiday icon and a day-count label around a target date computed in the location's time
 * zone. refreshVisibility recomputes icon, label and readiness; it runs at construction, on every
 * day change, and on moment changes whose delta has all set. A BadgeEvent is dispatched only when
 * readiness flips. doDispose removes both subscriptions.
 */
package app.base2

import landscape2.LandscapeStage
import app.ui.scheme.LandscapeGlView
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Sprite2
import graphics.sprite.TextLabelFactory
import time.CalendarFactory
import time.TimeUtils
import app.color.ColorTransform
import yo.lib.mp.model.location.moment.MomentModelDelta

class HolidayBadge(private val view: LandscapeGlView) : BaseScreen() {
   private var ready = false

   private val holyIcon = Sprite2(LandscapeStage.getInstance().getAtlas().getTexture("holy"))

   private val label = TextLabelFactory.create(this.view.getScreen().requireStage().getUiManager().requireRootControl().mediumFontStyle).also {
        it.setText("?")
        it.color = 0
        val shadow = ColorTransform(0x888888, 0.8f)
        shadow.offsetY = 2f
        shadow.offsetX = 2f
        it.setShadow(shadow)
   }

   private val momentListener = ObjectEventListener<Event> {
       // Partial moment deltas are ignored.
       if ((it.data as MomentModelDelta).all) {
           refreshVisibility()
       }
   }
   private val dayListener = ObjectEventListener<Any?> { this.refreshVisibility() }

   /**
    * Depends on the label existing first. The icon is scaled so 80% of its height equals this
    * size; a label height of 30 gives 26.7, and an icon height of 100 then gets scale 0.334.
    */
   private val iconSize = this.label.height * 0.89f

   init {
       addChild(this.holyIcon)
       addChild(this.label)
       val s = this.iconSize / (this.holyIcon.height * 0.8f)
       this.holyIcon.setScaleX(s)
       this.holyIcon.setScaleY(s)

       val mm = this.view.locationHolder.momentModel
       mm.onChange.add(this.momentListener)
       mm.day.onChange.add(this.dayListener)
       refreshVisibility()
   }

   override fun isReady(): Boolean {
       return this.ready
   }

    override fun doDispose() {
        this.view.locationHolder.momentModel.let {
            it.day.onChange.remove(this.dayListener)
            it.onChange.remove(this.momentListener)
        }
        super.doDispose()
    }

   override fun updateLayout() {
       this.holyIcon.setX(0f)
       this.holyIcon.setY(0f)
       // A visible icon carries the label near its 45% point; otherwise the badge sizes to the
       // label alone, inset by 4 density units.
       if (this.holyIcon.isVisible()) {
           this.label.setX(this.holyIcon.width * 0.45f - this.label.width / 2)
           this.label.setY(-this.holyIcon.height * 0.2f)
           this.setSize(this.holyIcon.width, this.holyIcon.height)
       }
       else {
           this.label.setX(this.requireStage().getUiManager().getDensity() * 4)
           this.label.setY(0f)
           this.setSize(this.label.width, this.label.height)
       }
   }

   private fun refreshVisibility() {
       val mm = this.view.locationHolder.momentModel
       val tz = mm.moment.timeZone
       val t = TimeUtils.getLocalNow(tz)
       val cal = CalendarFactory.create().also {
           it.clear()
           it.setTimeInMillis(TimeUtils.getLocalNow(tz))
           // Target date: December 24, or December 31 for CIS locations
           it.set(2, 11)
           it.set(5, 24)
           if (mm.location.requireInfo().isCis) {
               it.set(2, 11)
               it.set(5, 31)
           }
       }
       val hd = cal.getTimeInMillis()
       val d = TimeUtils.getDayOfMonth(t)
       // dd is the TimeUtils day delta between the target date and now. For example, dd = 3 shows
       // the icon with label "3", dd = 0 or -1 shows the icon without a label, and dd = 8 hides
       // both unless isChristmas holds.
       val dd = TimeUtils.getDayDelta(hd, t)

       val isChristmas = d == 1 && TimeUtils.getMonth(t) == 0
       val isExpired = dd < -1 || dd > 7

       // On the isChristmas day the badge stays ready with the icon hidden and the year as label
       // text.
       val ready = !isExpired || isChristmas
       if (this.ready != ready) {
           this.ready = ready
           this.stateEvent.dispatch(BadgeEvent(this))
       }
       this.holyIcon.setVisible(!isExpired && !isChristmas)

       this.label.setVisible(dd in 1..7 || isChristmas)
       if (this.label.isVisible()) {
           if (isChristmas) {
               this.label.setText("" + TimeUtils.getYear(t))
           }
           else {
               this.label.setText("" + dd)
           }
       }
       invalidate()
   }

   companion object {
   }
}
