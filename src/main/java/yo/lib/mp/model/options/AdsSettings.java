/*
 * A singleton that stores and reads two timestamps as text in the app settings: one for when the
 * PSI was last displayed and one for when unlimited was bought. Each timestamp* method writes the
 * current time, and each get* method parses the stored text back into milliseconds.
 */
package yo.lib.mp.model.options;

import time.TimeUtils;

import yo.lib.mp.model.YoModel;

public final class AdsSettings {
   public static final AdsSettings INSTANCE = new AdsSettings();

    private AdsSettings() {
    }

    public final long getPsiBuyUnlimitedTimestamp() {
        return TimeUtils.parseMillis(YoModel.getSettings().getString("psiBuyUnlimitedTimestamp"));
    }

    public final long getPsiDisplayTimestamp() {
        String timestampText = YoModel.getSettings().getString("psiDisplayTimestamp");
        return TimeUtils.parseMillis(timestampText);
    }

    public final void timestampPsiBuyUnlimited() {
        // The current time is formatted to text before it is stored, because the settings store
        // strings. A null result throws IllegalStateException instead of putting null.
        String timestampText = TimeUtils.format(TimeUtils.now());
        if (timestampText == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        YoModel.getSettings().put("psiBuyUnlimitedTimestamp", timestampText);
    }

    public final void timestampPsiDisplay() {
        String timestampText = TimeUtils.format(TimeUtils.now());
        if (timestampText == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        YoModel.getSettings().put("psiDisplayTimestamp", timestampText);
    }
}
