package landscape.storage

/**
 * Checks the grant results of a permission request, one value per permission asked.
 */
abstract class ArrayPermissionCheck {
    abstract fun check(values: IntArray): Boolean
}
