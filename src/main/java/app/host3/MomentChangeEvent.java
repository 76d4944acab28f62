package app.host3;

import rs.lib.mp.event.Event;
import rs.lib.mp.time.Moment;

public class MomentChangeEvent extends Event {
    public Moment moment;
    public String widgetId;

    public MomentChangeEvent(String str, Moment moment) {
        // Listeners match on this exact type string, including its spelling.
        super("wigetMomentChange");
        this.widgetId = str;
        this.moment = moment;
    }
}
