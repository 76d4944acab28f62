/*
 * Carries two mutable flags and an optional landscape id, defaulting to false and null.
 */
package valdero

data class ValdeRoResult(
    @JvmField var newLandscape: Boolean = false,
    @JvmField var landscapeUpdated: Boolean = false,
    @JvmField var landscapeId: String? = null
)
