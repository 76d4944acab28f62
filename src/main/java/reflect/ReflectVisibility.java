package reflect;

import enums.EnumEntries;
import enums.EnumEntriesFactory;

/**
 * The order of the constants is the order of the entries.
 */
public enum ReflectVisibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    private static final EnumEntries ENTRIES = EnumEntriesFactory.create(values());
}
