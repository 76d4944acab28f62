/*
 * Builds the location search URL from the configured location server address, the caller's filter
 * text and the language code of the current locale.
 */
package yo.lib.mp.model.location;

import i18n.Localizer;

import yo.lib.mp.model.server.LocationServer;
import yo.lib.mp.model.server.YoServer;

public final class LocationSuggestionTaskKt {
    static final String buildUrl(String filter) {
        String serverUrl = YoServer.getLocationServerUrl();
        String lang = Localizer.toLanguageCode(Localizer.getLocale());
        // The language comes from the current locale on each call, so a change of locale shows up
        // in the next URL. The fixed 30 and the mode "search" are passed as they stand.
        return LocationServer.composeLocationSearchUrl(serverUrl, filter, lang, 30, "search");
    }
}
