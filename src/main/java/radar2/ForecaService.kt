package radar2

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The radar provider's web API: the access token, and the map tiles of one radar image.
 */
interface ForecaService {
    @GET("authorize/token")
    fun authenticate(@Query("user") login: String, @Query("password") password: String): Call<ResponseBody>

    @GET("api/v1/image/tile/{zoom}/{x}/{y}/{time}/{tileId}")
    fun getTile(
        @Path("zoom") zoom: Int,
        @Path("x") x: Int,
        @Path("y") y: Int,
        @Path("time") time: String,
        @Path("tileId") tileId: Int,
        @Header("Authorization") authHeaderValue: String
    ): Call<ResponseBody>
}
