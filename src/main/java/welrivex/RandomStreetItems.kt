/*
 * Supplies the street traffic with randomly chosen items through the CarFactory hook. createCar
 * calls pickRandomItem and prepares the result. When canCreateSpecial allows it, pickRandomItem
 * returns an ItemSymbol of kind 1 one time in ten. Otherwise it hands the weighted table to
 * RandomUtils.pickWeighted. The creators' names often differ from what they build, so the code,
 * not the name, decides the item; for example, createTrafficLight returns a school bus.
 */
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
import random.WeightedChoice
import street.StreetLife
import street.CarFactory

class RandomStreetItems(welriVex: StreetLife) : CarFactory(welriVex) {
    /**
     * Sixteen entries whose weights add up to 1.45. The first fourteen capture the constructor's
     * welriVex, and the last two call back into this factory.
     */
    private val items: List<WeightedChoice> = arrayListOf(
        WeightedChoice(0.2f) { createStreetCrowd(welriVex) },
        WeightedChoice(0.2f) { createRandomCarGroup(welriVex) },
        WeightedChoice(0.1f) { createPedestrianFlow(welriVex) },
        WeightedChoice(0.1f) { createBicycleRack(welriVex) },
        WeightedChoice(0.1f) { createLampPost(welriVex) },
        WeightedChoice(0.1f) { createNewspaperStand(welriVex) },
        WeightedChoice(0.05f) { createBusStop(welriVex) },
        WeightedChoice(0.05f) { createStreetSign(welriVex) },
        WeightedChoice(0.2f) { createParkedCar(welriVex) },
        WeightedChoice(0.05f) { createFlowerBed(welriVex) },
        WeightedChoice(0.05f) { createBench(welriVex) },
        WeightedChoice(0.01f) { createMusicPlayer(welriVex) },
        WeightedChoice(0.1f) { createTrafficLight(welriVex) },
        WeightedChoice(0.03f) { createRunner(welriVex) },
        WeightedChoice(0.01f) { createFirstOption(this) },
        WeightedChoice(0.1f) { createSecondOption(this) },
    )

    /**
     * A pedestrian marked as both running and moving, with its range set to 0.15 to 0.2.
     */
    private fun createRunner(welriVex: StreetLife): VehicleSymbol {
        val runner = PedestrianSymbol(welriVex)
        runner.isRunner = true
        runner.isMoving = true
        runner.range.set(0.15f, 0.2f)
        return runner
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

    /**
     * ItemSymbol kinds in this factory: default from createBicycleRack, 2 here, and 1 from the
     * special case in pickRandomItem.
     */
    private fun createLampPost(welriVex: StreetLife): VehicleSymbol {
        val item = ItemSymbol(welriVex)
        item.kind = 2
        return item
    }

    /**
     * Builds a taxi with isParked false. createParkedCar builds the same symbol with isParked
     * true.
     */
    private fun createNewspaperStand(welriVex: StreetLife): VehicleSymbol {
        val taxi = TaxiSymbol(welriVex)
        taxi.isParked = false
        return taxi
    }

    private fun createBusStop(welriVex: StreetLife): VehicleSymbol {
        return WvBugSymbol(welriVex)
    }

    private fun createStreetSign(welriVex: StreetLife): VehicleSymbol {
        return StreetSignSymbol(welriVex)
    }

    private fun createParkedCar(welriVex: StreetLife): VehicleSymbol {
        val taxi = TaxiSymbol(welriVex)
        taxi.isParked = true
        return taxi
    }

    /**
     * Sets only the scale entry of the flower bed's params, to 0.6.
     */
    private fun createFlowerBed(welriVex: StreetLife): VehicleSymbol {
        val flowerBed = FlowerBedSymbol(welriVex)
        flowerBed.params[FlowerBedSymbol.SCALE_INDEX] = 0.6f
        return flowerBed
    }

    /**
     * canCreateSpecial is checked first, so the random draw is made only when specials are
     * allowed.
     */
    private fun pickRandomItem(): VehicleSymbol {
        val pick = this.canCreateSpecial() && RandomGenerator.nextFloat() < 0.1f
        if (pick) {
            val item = ItemSymbol(welriVex)
            item.kind = 1
            return item
        }
        return RandomUtils.pickWeighted(items) as VehicleSymbol
    }

    private fun createStreetCrowd(welriVex: StreetLife): VehicleSymbol {
        return PobedaSymbol(welriVex)
    }

    /**
     * Picks variant 1 or 0 and sets the range to 0.1 to 0.3.
     */
    private fun createRandomCarGroup(welriVex: StreetLife): VehicleSymbol {
        val mustang = MustangSymbol(welriVex)
        mustang.variant = RandomUtils.pickOne(intArrayOf(1, 0))
        mustang.range.set(0.1f, 0.3f)
        return mustang
    }

    private fun createBench(welriVex: StreetLife): VehicleSymbol {
        return BenchSymbol(welriVex)
    }

    /**
     * isPlaying is set to true half the time. Otherwise it keeps the symbol's default.
     */
    private fun createMusicPlayer(welriVex: StreetLife): VehicleSymbol {
        val player = MusicPlayerSymbol(welriVex)
        if (RandomGenerator.nextFloat() < 0.5f) {
            player.isPlaying = true
        }
        return player
    }

    private fun createTrafficLight(welriVex: StreetLife): VehicleSymbol {
        return SchoolBusSymbol(welriVex)
    }

    /**
     * prepare() runs on every item before it is returned, whichever branch produced it.
     */
    override fun createCar(): VehicleSymbol {
        val item = this.pickRandomItem()
        item.prepare()
        return item
    }
}
