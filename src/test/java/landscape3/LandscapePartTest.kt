/*
 * Builds a three-level part tree under a bare Landscape and checks that a leaf part's ground y,
 * read through resolveGroundY, follows a scale change made on its top ancestor after the tree was
 * built.
 */
package landscape3

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LandscapePartTest {
    /**
     * Leaf only wraps resolveGroundY so the test can read it.
     */
    private class Leaf(landscape: Landscape) : LandscapePart(landscape, "leaf") {
        fun groundY() = resolveGroundY()
    }

    @Test
    fun aGrandchildFollowsItsAncestorsNewScale() {
        val landscape = object : Landscape() {
            override fun doInit() {}
        }
        val top = LandscapePart(landscape, "top")
        val middle = LandscapePart(landscape, "middle")
        val leaf = Leaf(landscape)
        landscape.rootPart.addChild2(top)
        top.addChild2(middle)
        middle.addChild2(leaf)
        top.scale = 1f
        assertEquals(1f, leaf.groundY())

        // Changing top's scale from 1 to 2 moves the leaf's result from 1 to 2, two levels down.
        // So the leaf does not keep the value from its first read.
        top.scale = 2f
        assertEquals(2f, leaf.groundY())
    }
}
