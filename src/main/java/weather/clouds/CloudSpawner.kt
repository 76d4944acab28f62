/*
 * Turns clouds supplied by the host into animated clip sprites built from the loaded atlas.
 * spawnNext attaches one sprite to a random well-placed cloud that has none yet, falling back to
 * the first cloud. scheduleSpawns posts one delayed spawn per free cloud through the host's thread
 * controller, each with a frame index from a random sequence, so atlas must be set before any
 * spawn runs.
 */
package weather.clouds

import random.RandomGenerator
import sampling.RandomSequence
import util.RandomUtils
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.SubTextureAnimation
import kotlin.math.abs

class CloudSpawner(private val host: CloudHost) {
    lateinit var atlas: Atlas

    companion object {
        private val cloudNames = arrayOf("cat_00", "dog_small", "sheep_00", "teddy_drunk", "zyxel")
    }

    private fun pickRandomCloud(): SkyCloud? {
        val hostHeight = host.height
        val hostWidth = host.width
        val list = ArrayList<SkyCloud>()
        for (cloud in host.clouds) {
            val speed = cloud.speed()
            val sprite = cloud.sprite
            val x = cloud.x
            val y = cloud.y
            val w = sprite.width
            val h = sprite.height
            val x0 = x + w
            // Slow clouds qualify when fully within the host width; fast forward clouds only in
            // the left half and fast backward ones only in the right half, e.g. with width 1000 a
            // cloud at speed 20 qualifies only while x > -w and x + w < 500.
            val visible = if (abs(speed) < 15f) {
                if (speed >= 0) x > 0 && x0 < hostWidth else x > w && x0 < w + hostWidth
            } else {
                if (speed >= 0) x > -w && x0 < hostWidth / 2 else x > hostWidth / 2 && x0 < w + hostWidth
            }
            // Clouds higher than the host height plus a quarter of their own height above the top
            // are never chosen.
            if (y < -hostHeight - h / 4) continue

            if (visible && cloud.currentSprite() == null) {
                list.add(cloud)
            }
        }

        if (list.size == 0) return null
        // Picks among the candidates by scaling a random float by the list size.
        return list[(list.size * RandomGenerator.nextFloat()).toInt()]
    }

    private fun spawnLater(cloud: SkyCloud, delay: Long, kind: Int) {
        host.threadController.postDelayed({ spawnCloud(cloud, kind) }, delay)
    }

    fun reset() {
    }

    fun spawnCloud(cloud: SkyCloud, i: Int) {
        // A cloud carries at most one clip sprite, so a second spawn on it, including a delayed
        // one arriving late, does nothing.
        if (cloud.currentSprite() != null) {
            return
        }

        var i: Int = i
        // -1 picks a random frame
        if (i == -1) {
            i = RandomUtils.randomInt(0, cloudNames.size - 1)
        }

        val frames = atlas.createTextures("amelie")
        val clipSet = SubTextureAnimation(frames)
        clipSet.isVisible = false
        clipSet.gotoFrame(i)

        val sprite = CloudSprite(cloud, clipSet)
        cloud.addChild(sprite)

        val cloudSprite = cloud.sprite
        val st = sprite.clipSet.subTextures[i]
        // Stretches the chosen frame to the cloud sprite's size, e.g. a 100-wide frame on a
        // 250-wide cloud gives scaleX 2.5.
        sprite.scaleX = cloudSprite.width / st.frame.width
        sprite.scaleY = cloudSprite.height / st.frame.height
        if (RandomGenerator.nextFloat() < 0.5) {
            sprite.flipX = true
        }

        cloud.attachSprite(sprite)
    }

    fun spawnNext() {
        var cloud = pickRandomCloud()
        if (cloud == null) {
            val cloudArray = host.clouds
            if (cloudArray.size == 0) {
                return
            }
            // When no cloud qualifies, the first cloud is used unless it already has a sprite.
            cloud = cloudArray[0]
            if (cloud.currentSprite() != null) {
                return
            }
        }
        spawnCloud(cloud, -1)
    }

    fun scheduleSpawns() {
        var skip: Int
        val delay: Long
        val clouds = host.clouds
        val weights = RandomSequence(cloudNames.size, 3)
        skip = clouds.size
        delay = 400L
        for (i in clouds.indices) {
            val cloud = clouds[i]
            if (cloud.currentSprite() != null) {
                skip++
                continue
            }
            if (i == skip) {
                break
            }
            // Spawns are staggered by 400 ms per index, so the cloud at index 3 spawns after 1200
            // ms; occupied clouds are skipped without shifting the others' delays.
            spawnLater(cloud, i * delay, weights.next())
        }
    }
}
