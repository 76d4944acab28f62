/*
 * Two app editions, exposed as a Kotlin EnumEntries list that is built once from values().
 */
package yo.lib.mp.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Edition {
    UNLIMITED,
    FREE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
