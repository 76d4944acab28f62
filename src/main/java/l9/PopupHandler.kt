package l9

import androidx.fragment.app.Fragment
import rd.SkyMaskView

/**
 * The sky mask view of the Android photo wizard, shown in its host fragment.
 */
class PopupHandler(val fragment: Fragment, skyIds: String?, theme: String?, sunrisePhase: Int) : SkyMaskView(skyIds, theme, sunrisePhase)
