package landscape.wheel

import landscape.actor.PassengerScript
import landscape.street.Spawner
import random.RandomGenerator

/**
 * Now and then a walker comes out at a spawn point of the station's street and walks to a door or
 * off the street.
 */
class StationSpawner(private val station: WheelLandscape) : Spawner(station, 8000L, 20000L) {
    override fun spawn() {
        val walkers = station.welriVex() ?: return
        val points = station.spawnPoints
        if (points.isEmpty()) return
        val start = points[RandomGenerator.instance.nextInt(points.size)].randomLocation()
        val man = walkers.createActor()
        man.runScript(PassengerScript(man, walkers.pathFinder().path(start, station.randomDestination())))
    }
}
