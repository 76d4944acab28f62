package yo.lib.mp.model.landscape

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.lib.mp.model.LocalServerRule
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest

/**
 * A landscape bound to the geo location is kept on the geo location and the city keeps "#global";
 * bound to the location it is stored on the city; with no binding given the one in force stays.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GeoLandscapeBindingTest {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun bindingDecidesWhereTheLandscapeIsStored() {
        YoModel.locationManager.start()
        val id = "gn:2950159"
        val request = LocationInfoRequest(id)
        request.clientItem = "test"
        local.run(LocationInfoLoadTask(request))
        val geoInfo = YoModel.locationManager.getGeoLocationInfo()

        GeoLandscapeBinding.write(id, "com.yowindow.town", GeoLandscapeBinding.GEO)
        assertEquals("#global", LocationInfoCache.get(id).landscapeId)
        assertEquals("com.yowindow.town", geoInfo.landscapeId)
        assertEquals(GeoLandscapeBinding.GEO, GeoLandscapeBinding.read(id))

        GeoLandscapeBinding.write(id, "com.yowindow.valley", null)
        assertEquals("com.yowindow.valley", geoInfo.landscapeId)

        GeoLandscapeBinding.write(id, "com.yowindow.seaside", GeoLandscapeBinding.LOCATION)
        assertEquals("com.yowindow.seaside", LocationInfoCache.get(id).landscapeId)
        assertEquals("com.yowindow.valley", geoInfo.landscapeId)
        assertEquals(GeoLandscapeBinding.LOCATION, GeoLandscapeBinding.read(id))
    }
}
