package scenery

import landscape.element.SnowGroundBook
import yo.lib.mp.model.options.GeneralOptions

/**
 * The playful extras of the picture ("extra_mc"), shown while the "have fun" option is on.
 */
class ExtraElement : SnowGroundBook("extra_mc", 400f) {
    override fun onAttachDob() {
        super.onAttachDob()
        dob?.isVisible = GeneralOptions.HaveFun.isEnabled
    }
}
