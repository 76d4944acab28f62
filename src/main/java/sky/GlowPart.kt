/*
 * Creates a SunGlow for the landscape view when attached, adds it to the container, and disposes
 * it on detach.
 */
package sky

import landscape3.LandscapePart

class GlowPart() : LandscapePart() {
    private lateinit var box: SunGlow

    override fun onDetach() {
        box.dispose()
    }

    override fun onAttachDob() {
        val glowBox = SunGlow(landscapeView)
        getContainer().addChild(glowBox)
        box = glowBox
    }
}
