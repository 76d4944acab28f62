package yo.lib.mp.gl.sound;

import math.MathUtils2;

public final class SoundLevelMapper {
    public static final SoundLevelMapper INSTANCE = new SoundLevelMapper();

    /**
     * Maps a sound level to a volume.
     *
     * @param db the sound level in decibels
     * @return the volume, or NaN if the level is NaN or above 10 dB
     */
    public final float toVolume(double db) {
        if (Double.isNaN(db)) {
            return Float.NaN;
        }
        if (db > 10) {
            return Float.NaN;
        }
        // Levels in (0, 10] map linearly from 10 dB to volume 0 and 0 dB to 1, so 5 dB gives 0.5.
        // Levels at or below 0 map from 0 dB to 1 and -10 dB to 0, so -5 dB gives 0.5.
        return db > 0 ? MathUtils2.map((float) db, 10.0f, 0.0f, 0.0f, 1.0f)
                : MathUtils2.map((float) db, 0.0f, -10.0f, 1.0f, 0.0f);
    }

    private SoundLevelMapper() {
    }
}
