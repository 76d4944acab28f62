/*
 * Retrofit interface that posts the map's entries as form fields to v2/weather and returns the
 * response body undecoded.
 */
package app.network.weather;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface WeatherService {

    @POST("v2/weather")
    @FormUrlEncoded
    Call<ResponseBody> fetchWeather(@FieldMap Map<String, String> params);
}
