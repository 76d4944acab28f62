/*
 * Event named "configurationChange" that carries the new Android Configuration to listeners.
 */
package app.main;

import android.content.res.Configuration;

public class ConfigurationEvent extends rs.lib.mp.event.Event {
    public Configuration configuration;

    public ConfigurationEvent(Configuration newConfig) {
        super("configurationChange", null);
        configuration = newConfig;
    }
}
