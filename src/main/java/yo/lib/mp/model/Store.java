/*
 * Enumerates the stores the app can be distributed through, exposed as a Kotlin EnumEntries list
 * that is built once from values().
 */
package yo.lib.mp.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Store {
    PLAY_STORE,
    APPSTORE,
    BETA,
    SAMSUNG_APPS,
    AMAZON,
    APPLAND,
    HUAWEI,
    XIAOMI,
    NASHSTORE,
    RUSTORE,
    RUSTORE_TV,
    RUMARKET,
    APPBAZAR,
    SBER,
    SBER_PORTAL;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
