package landscape.wheel

import landscape.actor.PassengerScript
import landscape.street.Spawner
import random.RandomGenerator

/**
 * Now and then a walker comes in at an end of the station's street and walks to a door or a place on
 * the street.
 */
class StationSpawner(private val station: WheelLandscape) : Spawner(station, 8000L, 20000L) {
    override fun spawn() {
        val walkers = station.welriVex() ?: return
        val start = walkers.streetExit(station.streetList[0], 1 + RandomGenerator.instance.nextInt(2))
        val man = walkers.createActor()
        man.runScript(PassengerScript(man, walkers.pathFinder().path(start, station.randomDestination())))
    }
}
