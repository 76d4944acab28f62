package yo.host.ui.landscape

import androidx.lifecycle.ViewModelProvider

/**
 * Makes the landscape organizer's view models.
 */
object OrganizerViewModelFactory {
    fun create(): ViewModelProvider.Factory = ViewModelProvider.NewInstanceFactory()
}
