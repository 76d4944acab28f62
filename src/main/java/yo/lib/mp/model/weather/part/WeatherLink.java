/*
 * Holds a weather source link (url, text and a short text) and converts it to and from a JSON
 * object with the same three string keys. readJson fills all three fields from the object, and
 * toJsonObject writes them back in the order url, text, shortText.
 */
package yo.lib.mp.model.weather.part;

import java.util.LinkedHashMap;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonHelper;

public final class WeatherLink {
    private String shortText;
    private String text;
    private String url;

    public final String getText() {
        return this.text;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void readJson(JsonObject object) {
        if (object == null) {
            this.url = null;
            this.text = null;
            this.shortText = null;
        }
        // Each field is read by JsonHelper.getString under its own key, so shortText is stored
        // even though it has no getter or setter.
        this.url = JsonHelper.getString(object, "url");
        this.text = JsonHelper.getString(object, "text");
        this.shortText = JsonHelper.getString(object, "shortText");
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final JsonObject toJsonObject() {
        // The LinkedHashMap keeps the keys in insertion order in the resulting JsonObject.
        LinkedHashMap result = new LinkedHashMap();
        JsonHelper.putString(result, "url", this.url);
        JsonHelper.putString(result, "text", this.text);
        JsonHelper.putString(result, "shortText", this.shortText);
        return new JsonObject(result);
    }

    @Override
    public String toString() {
        return "url=\"" + this.url + "\", text=\"" + this.text + "\", shortText=\"" + this.shortText + "\"";
    }
}
