package app.guide2

import i18n.Localizer
import rs.lib.mp.event.MotionSignal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * Opens one landscape on the main screen and shows a card with its name under the given title.
 */
class LandscapeInfoGuide(host: GuideHost) : FeatureTutorial(host) {
    private var landscapeId: String? = null

    init {
        dialog.primaryText = Localizer.localize("OK")
    }

    fun setTitle(title: String) {
        dialog.title = title
    }

    fun setLandscapeId(landscapeId: String?) {
        this.landscapeId = landscapeId
    }

    /**
     * Only a new landscape carries the "New" tag.
     */
    fun setNewLandscape(isNew: Boolean) {
        dialog.tag = if (isNew) Localizer.localize("New") else null
    }

    fun getOnFinishSignal(): MotionSignal<GuideBase> = finishedEvent

    /**
     * Without a landscape there is nothing to show, so the guide finishes at once.
     */
    override fun doLaunch() {
        val id = landscapeId
        if (id == null) {
            finish()
            return
        }
        val info = LandscapeInfoCollection.get(id)
        // A showcase landscape's manifest comes with its download, which selecting it starts;
        // until then its name is the one the showcase gives.
        val name = if (info.hasManifest) info.manifest.name else YoModel.showcaseRepo.showcaseModel.groups
            .flatMap { it.serverModel.landscapes }
            .find { LandscapeServer.resolvePhotoLandscapeId(it.id.toString()) == id }?.name
        dialog.message = if (name != null) Localizer.localize(name) else null
        window.selectLandscape(id, true)
        super.doLaunch()
    }

    /**
     * The card's button only closes it; closing finishes the guide.
     */
    override fun onPrimaryAction() {
    }

    override fun onSecondaryAction() {
    }

    override fun onTertiaryAction() {
        if (!isLaunched) return
        finish()
    }
}
