package valdero

abstract class EnumIdLookup {
    companion object {
        /** Finds the [IdEnum] member whose id matches [id]. Throws if not found. */
        @JvmStatic
        fun fromId(id: String): IdEnum {
            // checkNotNull throws IllegalStateException when no member has this id.
            return checkNotNull(IdEnum.values().firstOrNull { it.id == id })
        }
    }
}
