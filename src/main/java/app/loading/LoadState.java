/*
 * Four loading states; allStates holds their entries, built once from values() when the class
 * loads.
 */
package app.loading;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LoadState {
    STATE_DEFAULT,
    STATE_LOADING,
    STATE_LOADED,
    STATE_ERROR;

    private static final EnumEntries allStates = EnumEntriesKt.enumEntries(values());
}
