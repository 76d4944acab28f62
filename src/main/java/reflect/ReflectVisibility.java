/*
 * Lists four visibility levels, with Kotlin enum entries built once from values() when the class
 * loads.
 */
package reflect;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ReflectVisibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
