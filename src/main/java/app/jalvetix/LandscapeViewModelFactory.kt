/*
 * Supplies view models to the Android lifecycle library. The factory builds only the landscape
 * organizer view model, by reflection, and sets its browse flag from the build flags before
 * returning it; every other class fails. One lazily built instance is shared through the
 * companion.
 */
package app.jalvetix

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import build.BuildFlags
import platform.PlatformSettings

import core.AppHolder

import app.landscape.ui.LandscapeOrganizerViewModel

class LandscapeViewModelFactory : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when (modelClass) {
            LandscapeOrganizerViewModel::class.java -> {
                // Requires a public no-argument constructor.
                val viewModel = modelClass.getConstructor().newInstance() as ViewModel
                if (viewModel is LandscapeOrganizerViewModel) {
                    viewModel.isBrowseEnabled = BuildFlags.isEnabled(AppHolder.getApplication(), PlatformSettings.getBrowseFlag())
                }
                viewModel as T
            }

            else -> {
                // This is an Error, not an exception, so ordinary Exception handlers do not catch
                // it.
                throw Error("Not implemented for ${modelClass.name}")
            }
        }
    }

    companion object {
        private val instanceLazy = lazy {
            LandscapeViewModelFactory()
        }

        val instance: ViewModelProvider.Factory
            get() = instanceLazy.value
    }
}
