package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import rs.lib.mp.json.JsonHelper

/**
 * A manifest's surprise menu is read in manifest order and survives a copy.
 */
class LandscapeSurpriseMenuTest {
    @Test
    fun surpriseMenuReadsInOrderAndCopies() {
        val json = """{"name":"Village","surpriseMenuUi":{"children":[
            {"id":"fireworks","label":"Fireworks","emoji":"🎆"},{"id":"ufo","label":"UFO"}]}}"""
        val manifest = LandscapeManifest()
        manifest.readJson(JsonHelper.parseElement(json) as JsonObject)
        val children = manifest.copy().surpriseMenuUi!!.children
        assertEquals(listOf("fireworks", "ufo"), children.map { it.id })
        assertEquals("Fireworks", children[0].label)
        assertNull(children[1].emoji)
        assertNull(LandscapeManifest().copy().surpriseMenuUi)
    }
}
