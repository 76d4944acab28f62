/*
 * Wraps a SavedStateRegistryController for one owner, exposing its registry as controller and
 * forwarding restore and save to it. attach may only run while the owner's lifecycle is still
 * INITIALIZED. restoreState attaches first if needed, so the first restore has the same limit, and
 * any restore is refused once the owner is STARTED.
 */
package app.restarter

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

class Restarter private constructor(private val owner: SavedStateRegistryOwner) {
    private var isAttached: Boolean = false

    private val registryController = SavedStateRegistryController.create(owner)

    val controller: SavedStateRegistry = registryController.savedStateRegistry

    /**
     * Throws IllegalStateException if the owner has moved past INITIALIZED.
     */
    fun attach() {
        val lifecycle = owner.lifecycle
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) {
            ("Restarter must be created only during owner's initialization stage")
        }
        isAttached = true
    }

    fun restoreState(savedState: Bundle?) {
        if (!isAttached) {
            attach()
        }
        val lifecycle = owner.lifecycle
        // Restoring after the owner reaches STARTED throws IllegalStateException.
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            ("performRestore cannot be called when owner is ${lifecycle.currentState}")
        }
        registryController.performRestore(savedState)
    }

    fun saveState(outBundle: Bundle) {
        registryController.performSave(outBundle)
    }

    companion object {
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): Restarter {
            return Restarter(owner)
        }
    }
}
