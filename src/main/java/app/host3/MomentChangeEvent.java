/*
 * An Event that carries a widget id and a Moment, dispatched under the type string passed to the
 * Event constructor.
 */
package app.host3;

import rs.lib.mp.event.Event;
import rs.lib.mp.time.Moment;

public class MomentChangeEvent extends Event {
    public Moment moment;
    public String widgetId;

    public MomentChangeEvent(String widgetId, Moment moment) {
        super("wigetMomentChange");
        this.widgetId = widgetId;
        this.moment = moment;
    }
}
