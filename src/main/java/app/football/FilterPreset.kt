/*
 * Holds six image adjustment values (exposure, brightness, contrast, shadows, highlights, gamma).
 * They can only be changed by picking a numbered preset. Construction applies preset 1, so the NaN
 * gamma is never seen from outside.
 */
package app.football

class FilterPreset {
    var presetId = -1
        private set
    var gamma = Float.NaN
        private set

    var brightness = 0f
        private set
    var contrast = 0f
        private set
    var shadows = 0f
        private set
    var exposure = 0f
        private set
    var highlights = 0f
        private set

    /**
     * Every call first resets all six values, so nothing carries over from an earlier preset. The
     * checks below then stack: preset 5 ends with contrast 2, shadows 0.2, brightness 1.2 and
     * gamma 2, while 0 or negative ids keep the reset values.
     */
    fun applyPreset(preset: Int) {
        presetId = preset
        exposure = 1f
        brightness = 1f
        contrast = 1f
        shadows = 0.2f
        highlights = 1.2f
        gamma = 1f

        if (presetId == 1) {
            brightness = 0.9f
            shadows = 0f
        }
        if (presetId == 2) {
            contrast = 1f
            shadows = 0.2f
        }
        if (presetId >= 3) {
            contrast = 2f
            shadows = 0.2f
        }
        if (presetId >= 4) {
            brightness = 1.2f
        }
        if (presetId == 5) {
            gamma = 2f
        }
        if (presetId == 6) {
            brightness = 1f
            contrast = 1f
            gamma = 0.5f
        }
        if (presetId == 7) {
            brightness = 0.75f
            gamma = 1f
        }
        if (presetId == 8) {
            brightness = 1.5f
            shadows = 0.4f
        }
    }

    init {
        applyPreset(1)
    }

    companion object
}
