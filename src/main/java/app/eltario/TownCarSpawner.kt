/*
 * Supplies traffic with randomly chosen town vehicles. Each spawner builds a table of weighted
 * builders once. Each createCar call picks one entry through RandomUtils.pick, casts the result to
 * VehicleSymbol and calls prepare on it before returning it. Some builders adjust the new vehicle,
 * two of them on a 50% roll of the shared RandomGenerator, and the last two builders hand off to
 * the CarFactory base class.
 */
package app.eltario

import car.Bus
import app.street.vehicle.VehicleSymbol
import car.Coupe
import car.Sedan
import car.Taxi
import car.Truck
import car.Van
import car.Wagon
import random.WeightedChoice
import util.RandomUtils
import collections.CollectionUtils
import random.RandomGenerator
import street.CarFactory
import street.StreetLife

class TownCarSpawner(
    welriVex: StreetLife
) : CarFactory(
    welriVex
) {
    /**
     * The weights add up to 0.9. Sedan, taxi and wagon carry 0.2 each, while truck, scooter and
     * plain car carry 0.01 each, a twentieth of a sedan's weight.
     */
    private val cars: List<WeightedChoice> = CollectionUtils.of(
        WeightedChoice(0.2f, { createSedan(welriVex) }),
        WeightedChoice(0.2f, { createTaxi(welriVex) }),
        WeightedChoice(0.1f, { createVan(welriVex) }),
        WeightedChoice(0.1f, { createBus(welriVex) }),
        WeightedChoice(0.2f, { createWagon(welriVex) }),
        WeightedChoice(0.05f, { createCoupe(welriVex) }),
        WeightedChoice(0.01f, { createTruck(welriVex) }),
        WeightedChoice(0.01f, { createScooter(welriVex) }),
        WeightedChoice(0.01f, { createPlainCar() }),
        WeightedChoice(0.02f, { createSpecialCar() })
    )

    private fun createSedan(welriVex: StreetLife): VehicleSymbol {
        return Sedan(welriVex)
    }

    private fun createTaxi(welriVex: StreetLife): VehicleSymbol {
        return Taxi(welriVex)
    }

    private fun createVan(welriVex: StreetLife): VehicleSymbol {
        return Van(welriVex)
    }

    private fun createBus(welriVex: StreetLife): VehicleSymbol {
        return Bus(welriVex).apply {
            this.taxiActive = true
        }
    }

    private fun createWagon(welriVex: StreetLife): VehicleSymbol {
        return Wagon(welriVex)
    }

    private fun createCoupe(welriVex: StreetLife): VehicleSymbol {
        return Coupe(welriVex).apply {
            // A nextDouble below 0.5 sets the alternate flag on about half of all coupes; the
            // truck builder uses the same roll for isVariant.
            if (RandomGenerator.shared.nextDouble() < 0.5) setAlternate(true)
        }
    }

    private fun createTruck(welriVex: StreetLife): VehicleSymbol {
        return Truck(welriVex).apply {
            if (RandomGenerator.shared.nextDouble() < 0.5) isVariant = true
        }
    }

    private fun createScooter(welriVex: StreetLife): VehicleSymbol {
        // Builds a Taxi with the alternate and customized flags set and its range narrowed to 0.15
        // to 0.2.
        return Taxi(welriVex).apply {
            setAlternate(true)
            setCustomized(true)
            this.range.set(0.15f, 0.2f)
        }
    }

    private fun createPlainCar(): VehicleSymbol {
        return createDefaultCar()
    }

    private fun createSpecialCar(): VehicleSymbol {
        return createAlternativeCar()
    }

    override fun createCar(): VehicleSymbol {
        // The cast throws ClassCastException if pick returns anything other than a VehicleSymbol.
        return (RandomUtils.pick(cars) as VehicleSymbol).apply {
            prepare()
        }
    }
}
