package street

import app.street.vehicle.RoverSymbol
import app.street.vehicle.TaxiSymbol
import app.street.vehicle.VehicleSymbol

/**
 * Makes the cars of [welriVex]'s traffic, [createCar] one at a time.
 */
abstract class CarFactory(protected val welriVex: StreetLife) {
    abstract fun createCar(): VehicleSymbol

    /** The plainest car of the streets. */
    fun createDefaultCar(): VehicleSymbol = RoverSymbol(welriVex)

    /** A taxi at work. */
    fun createAlternativeCar(): VehicleSymbol = TaxiSymbol(welriVex).also { it.taxiActive = true }

    /** Whether a holiday's special car may come. */
    fun canCreateSpecial(): Boolean = welriVex.context.isHolidayMode()
}
