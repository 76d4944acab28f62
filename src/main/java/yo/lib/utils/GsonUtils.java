/*
 * Parses JSON into objects with a new Gson instance on each call. Any exception is logged and null
 * is returned, so a caller must check for null.
 */
package yo.lib.utils;

import app.log.Logger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class GsonUtils {
   public static <T> T fromJson(String json, Class <T> type) {
        T result = null;
        try {
            Gson gson = new Gson();
             result = gson.fromJson(json, type);
        }
        catch (Exception e) {
            Logger.logException(e);
        }
        return result;
    }

    public static <T> T fromJson(String json, TypeToken<T> type) {
        T result = null;
        try {
            Gson gson = new Gson();
            // The TypeToken form keeps generic type arguments, such as a List element type, that a
            // plain Class cannot express.
            result = gson.fromJson(json, type.getType());
        }
        catch (Exception e) {
            Logger.logException(e);
        }
        return result;
    }
}
