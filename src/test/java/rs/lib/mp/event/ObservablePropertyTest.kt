/*
 * Checks that observe delivers the current value at once, that setting an equal value is not
 * delivered, and that nothing is delivered after dispose.
 */
package rs.lib.mp.event

import org.junit.Assert.assertEquals
import org.junit.Test

class ObservablePropertyTest {
    @Test
    fun observerGetsTheCurrentValueThenOnlyChanges() {
        val property = ObservableProperty("a")
        val seen = ArrayList<String>()

        property.observe { seen.add(it) }
        property.setValue("a")
        property.setValue("b")
        property.dispose()
        property.setValue("c")

        assertEquals(listOf("a", "b"), seen)
    }
}
