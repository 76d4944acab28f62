/*
 * Maps landscape identifiers to builder functions in a LandscapeContext's builder registry, and
 * registers a separate builder for landscapes given by URL. Each builder is a lambda that calls a
 * constructor, so every invocation yields a new landscape instance. The two village identifiers
 * both produce a HouseLandscape.
 */
package app.providers

import app.landscape.bridge.BridgeLandscape
import app.photo.PhotoLandscape
import landscape.wheel.StationLandscape
import landscapecontext.LandscapeContext
import landscape3.Landscape
import app.effects.OceanLandscape
import scenery.ValleyLandscape
import town.TownLandscape
import app.landscape2.HouseLandscape
import app.street.vehicle.AirportLandscape
import sky.SkyLandscape
import smalltown.SmallTownLandscape
import seaside.SeasideLandscape

object ProviderRegistrar {
    /**
     * Every identifier gets its own lambda; the builders are handed to the registry here and are
     * not invoked by this method.
     */
    fun registerProviders(context: LandscapeContext) {
        val registry = context.getBuilderRegistry()
        registry.putBuilder("com.yowindow.village") { createVillageProvider() }
        registry.putBuilder("com.yowindow.village2") { createVillage2Provider() }
        registry.putBuilder("com.yowindow.sky") { createSkyProvider() }
        registry.putBuilder("com.yowindow.town") { createTownProvider() }
        registry.putBuilder("com.yowindow.seaside") { createSeasideProvider() }
        registry.putBuilder("com.yowindow.airport") { createAirportProvider() }
        registry.putBuilder("com.yowindow.oriental") { createOrientalProvider() }
        registry.putBuilder("com.yowindow.valley") { createValleyProvider() }
        registry.putBuilder("com.yowindow.americana") { createAmericanaProvider() }
        registry.putBuilder("com.yowindow.station") { createStationProvider() }
        registry.putBuilder("com.yowindow.ocean") { createOceanProvider() }
        // URL-based landscapes bypass the identifier registry: the builder receives the URL string
        // and wraps it in a PhotoLandscape.
        context.registerUrlBuilder { url -> createUrlProvider(url) }
    }

    /**
     * Each factory below returns a fresh instance with no arguments, so no state is shared between
     * built landscapes.
     */
    private fun createVillageProvider(): Landscape = HouseLandscape()

    private fun createVillage2Provider(): Landscape = HouseLandscape()

    private fun createOceanProvider(): Landscape = OceanLandscape()

    private fun createUrlProvider(url: String): PhotoLandscape = PhotoLandscape(url)

    private fun createSkyProvider(): Landscape = SkyLandscape()

    private fun createTownProvider(): Landscape = SmallTownLandscape()

    private fun createSeasideProvider(): Landscape = SeasideLandscape()

    private fun createAirportProvider(): Landscape = AirportLandscape()

    private fun createOrientalProvider(): Landscape = BridgeLandscape()

    private fun createValleyProvider(): Landscape = ValleyLandscape()

    private fun createAmericanaProvider(): Landscape = TownLandscape()

    private fun createStationProvider(): Landscape = StationLandscape()
}
