/*
 * Tests EggHuntModel without Robolectric: a found egg survives a round trip through writeJson and
 * the JSON-string constructor, the next missing egg is picked, and restart hides every egg again.
 */
package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.json.JsonHelper

class EggHuntModelTest {
    @Test
    fun aFoundEggStaysFoundInTheSavedHunt() {
        val model = EggHuntModel(null)
        var changes = 0
        // The counter has to end at exactly one, for the one egg marked found.
        model.onChange.add { changes++ }
        model.getEgg(5).isFound = true
        val map = LinkedHashMap<String, JsonElement>()
        model.writeJson(map)

        val restored = EggHuntModel(JsonHelper.encodeToString(JsonObject(map)))
        assertTrue(changes == 1 && restored.getEgg(5).isFound)
        assertFalse(restored.getEgg(11).isFound)
    }

    @Test
    fun theNextEggIsLookedForHereFirstAndARestartHidesThemAll() {
        val model = EggHuntModel(null)
        model.getEgg(5).isFound = true
        // With egg 5 found, the hunt in this landscape gives index 15, while the hunt from the
        // second landscape leads to a different landscape.
        assertTrue(model.findNextMissingEgg("com.yowindow.ocean")?.index == 15)
        assertTrue(model.findNextMissingEgg("com.yowindow.valley")?.landscapeId == "com.yowindow.americana")
        // Four eggs in all with one found leaves three; restart brings the count back to four.
        assertTrue(model.findMissingEggsCount() == 3)
        model.restart()
        assertTrue(model.findMissingEggsCount() == 4)
    }
}
