/*
 * Shows a feature dialog that can open a URL from remote config. The primary action marks the
 * feature seen only when the checkbox is checked, the secondary action opens the URL if one is
 * set, and the tertiary action finishes the guide.
 */
package app.guide2

import app.services.AnalyticsFacade
import build.BuildFlags
import i18n.Localizer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class SberPublishGuide(host: GuideHost) : FeatureTutorial(host) {

    init {
        dialog.setTitle("Сбер версия")
        dialog.setText("Качайте YoWindow для Сбер Бокс и Сбер Портал! Бесплатно и без рекламы.")
        dialog.setButtonText("OK")
        dialog.setBackgroundName("sber_gradient")
        dialog.setImageUrl("https://${YoModel.rootDomain}/img/forever/sber_publish", "ru")
        // Replaces the "OK" set above with "Open" when remote config supplies a URL.
        dialog.setButtonText(Localizer.get(if (publishUrl != null) "Open" else "OK"))
    }

    override fun onSecondaryAction() {
        val url = this.publishUrl ?: return
        BuildFlags.openUrl(url)
    }

    override fun onTertiaryAction() {
        // The active check keeps finish() from taking its exception-recording skip path.
        if (!active) return
        finish()
    }

    override fun onPrimaryAction() {
        if (!dialog.isChecked()) return
        GeneralOptions.markFeatureSeen("sberPublish")
        AnalyticsFacade.logEvent("sber_publish_seen", null)
    }

    val publishUrl: String?
        get() = YoModel.remoteConfig.getString("sber_publish_url")
}
