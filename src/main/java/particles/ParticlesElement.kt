package particles

import landscape3.LandscapePart

/**
 * The particles in the air of the picture ("particles_mc"), shown while the landscape plays.
 */
class ParticlesElement : LandscapePart("particles_mc") {
    override fun onAttachDob() {
        dob?.isVisible = isPlaying()
    }

    override fun onVisibilityChanged(value: Boolean) {
        dob?.isVisible = isPlaying()
    }
}
