/*
 * Checks that a ViewModelProvider returns the same model from its store on every get, and that
 * clearing the store runs the model's onDispose exactly once.
 */
package rs.lib.mp.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ViewModelTest {
    class CountingModel : ViewModel() {
        var disposeCount = 0

        /**
         * Counting the calls lets the test tell one dispose apart from none or several.
         */
        override fun onDispose() {
            disposeCount++
        }
    }

    @Test
    fun modelIsKeptByItsStoreAndDisposedOnceWhenTheStoreClears() {
        val store = ViewModelStore()
        val provider = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())
        val model = provider.get(CountingModel::class.java)

        assertSame(model, provider.get(CountingModel::class.java))
        assertEquals(0, model.disposeCount)
        store.clear()
        assertEquals(1, model.disposeCount)
    }
}
