package welrivex

import car.BenchSymbol
import car.FlowerBedSymbol
import car.ItemSymbol
import car.MusicPlayerSymbol
import app.street.vehicle.MustangSymbol
import car.PedestrianSymbol
import app.street.vehicle.PobedaSymbol
import app.street.vehicle.SchoolBusSymbol
import car.StreetSignSymbol
import app.street.vehicle.TaxiSymbol
import app.street.vehicle.VehicleSymbol
import app.street.vehicle.WvBugSymbol
import random.RandomGenerator
import util.RandomUtils
import random.WeightedChoice as WeightedItem
import street.StreetLife
import street.CarFactory as StreetItemsBase

/**
 * Supplies the next street item by weighted random choice among the creators below.
 */
class RandomStreetItems(welriVex: StreetLife) : StreetItemsBase(welriVex) {
    /**
     * Weights sum to 1.45. Go by each creator's body for the symbol it builds; for example,
     * createStreetCrowd makes a PobedaSymbol.
     */
    private val items: List<WeightedItem> = arrayListOf(
        WeightedItem(0.2f) { createStreetCrowd(welriVex) },
        WeightedItem(0.2f) { createRandomCarGroup(welriVex) },
        WeightedItem(0.1f) { createPedestrianFlow(welriVex) },
        WeightedItem(0.1f) { createBicycleRack(welriVex) },
        WeightedItem(0.1f) { createLampPost(welriVex) },
        WeightedItem(0.1f) { createNewspaperStand(welriVex) },
        WeightedItem(0.05f) { createBusStop(welriVex) },
        WeightedItem(0.05f) { createStreetSign(welriVex) },
        WeightedItem(0.2f) { createParkedCar(welriVex) },
        WeightedItem(0.05f) { createFlowerBed(welriVex) },
        WeightedItem(0.05f) { createBench(welriVex) },
        WeightedItem(0.01f) { createMusicPlayer(welriVex) },
        WeightedItem(0.1f) { createTrafficLight(welriVex) },
        WeightedItem(0.03f) { createRunner(welriVex) },
        WeightedItem(0.01f) { createFirstOption(this) },
        WeightedItem(0.1f) { createSecondOption(this) },
    )

    private fun createRunner(welriVex: StreetLife): VehicleSymbol {
        val k = PedestrianSymbol(welriVex)
        k.isRunner = true
        k.isMoving = true
        k.range.set(0.15f, 0.2f)
        return k
    }

    /**
     * Both option creators delegate to the owner's default and alternative cars.
     */
    private fun createFirstOption(owner: RandomStreetItems): VehicleSymbol {
        return owner.createDefaultCar()
    }

    private fun createSecondOption(owner: RandomStreetItems): VehicleSymbol {
        return owner.createAlternativeCar()
    }

    private fun createPedestrianFlow(welriVex: StreetLife): VehicleSymbol {
        return PedestrianSymbol(welriVex)
    }

    private fun createBicycleRack(welriVex: StreetLife): VehicleSymbol {
        return ItemSymbol(welriVex)
    }

    private fun createLampPost(welriVex: StreetLife): VehicleSymbol {
        val q = ItemSymbol(welriVex)
        q.kind = 2
        return q
    }

    private fun createNewspaperStand(welriVex: StreetLife): VehicleSymbol {
        val v = TaxiSymbol(welriVex)
        // Same TaxiSymbol as createParkedCar, differing only in isParked.
        v.isParked = false
        return v
    }

    private fun createBusStop(welriVex: StreetLife): VehicleSymbol {
        return WvBugSymbol(welriVex)
    }

    private fun createStreetSign(welriVex: StreetLife): VehicleSymbol {
        return StreetSignSymbol(welriVex)
    }

    private fun createParkedCar(welriVex: StreetLife): VehicleSymbol {
        val v = TaxiSymbol(welriVex)
        v.isParked = true
        return v
    }

    private fun createFlowerBed(welriVex: StreetLife): VehicleSymbol {
        val o = FlowerBedSymbol(welriVex)
        o.params[FlowerBedSymbol.SCALE_INDEX] = 0.6f
        return o
    }

    private fun pickRandomItem(): VehicleSymbol {
        val pick = this.canCreateSpecial() && RandomGenerator.nextFloat() < 0.1f
        if (pick) {
            val o = ItemSymbol(welriVex)
            o.kind = 1
            return o
        }
        return RandomUtils.pickWeighted(items) as VehicleSymbol
    }

    private fun createStreetCrowd(welriVex: StreetLife): VehicleSymbol {
        return PobedaSymbol(welriVex)
    }

    private fun createRandomCarGroup(welriVex: StreetLife): VehicleSymbol {
        val r = MustangSymbol(welriVex)
        // The variant is 1 or 0, as chosen by pickOne.
        r.variant = RandomUtils.pickOne(intArrayOf(1, 0))
        r.range.set(0.1f, 0.3f)
        return r
    }

    private fun createBench(welriVex: StreetLife): VehicleSymbol {
        return BenchSymbol(welriVex)
    }

    private fun createMusicPlayer(welriVex: StreetLife): VehicleSymbol {
        val m = MusicPlayerSymbol(welriVex)
        // About half of the music players start out playing.
        if (RandomGenerator.nextFloat() < 0.5f) {
            m.isPlaying = true
        }
        return m
    }

    private fun createTrafficLight(welriVex: StreetLife): VehicleSymbol {
        return SchoolBusSymbol(welriVex)
    }

    /**
     * Every returned item has had prepare() called, so callers need not call it.
     */
    override fun createCar(): VehicleSymbol {
        val item = this.pickRandomItem()
        item.prepare()
        return item
    }
}
