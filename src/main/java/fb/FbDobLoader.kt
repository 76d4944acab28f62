package fb

import file.FilePath
import xml.XmlLocator

/**
 * Makes the tasks that read .bin display trees; rootTypeName names the file's root table.
 */
object FbDobLoader {
    fun createTask(path: FilePath, rootTypeName: String): DobTreeLoadTask {
        return DobTreeLoadTask(path, rootTypeName)
    }

    fun createTask(locator: XmlLocator, rootTypeName: String): DobTreeLoadTask {
        return DobTreeLoadTask(locator, rootTypeName)
    }
}
