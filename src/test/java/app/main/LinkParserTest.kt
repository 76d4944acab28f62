/*
 * Checks LinkParser.parse on landscape links. The landscape id is the link cut before its query
 * and anchor, so ?ref=share is dropped. The comment is the number after the commento- anchor, and
 * an empty string when there is no anchor.
 */
package app.main

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LinkParserTest {
    @Test
    fun landscapeLinkGivesLandscapeAndComment() {
        val parsed = LinkParser.parse("http://landscape.localhost/l/634?ref=share#commento-42")
        assertEquals("http://landscape.localhost/l/634", parsed.landscapeId)
        assertEquals("42", parsed.comment)
    }

    @Test
    fun linkWithoutAnchorGivesTheLandscapeAlone() {
        val parsed = LinkParser.parse("http://landscape.localhost/l/634")
        assertEquals("http://landscape.localhost/l/634", parsed.landscapeId)
        assertEquals("", parsed.comment)
    }
}
