package rs.lib.mp.file

import android.os.Environment
import core.AppHolder
import java.io.File

/**
 * Where the app keeps its files on the device.
 */
object ServerConfig {
    private val context
        get() = AppHolder.getContext()

    /**
     * The app's private files dir; downloads are stored below it.
     */
    val rootDir: String
        get() = context.filesDir.path

    val storageDir: String
        get() = context.filesDir.path

    val filesPath: String
        get() = context.filesDir.path

    /**
     * The app's dir on external storage, where files are kept that may be loaded again; null when
     * that storage is not available.
     */
    val extraDir: String?
        get() = context.getExternalFilesDir(null)?.path

    val extraStorageDir: String?
        get() = extraDir

    val appStoragePath: String
        get() = extraDir ?: filesPath

    val externalStoragePath: String
        get() = Environment.getExternalStorageDirectory().path

    val sharedDocumentsPath: String?
        get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)?.path

    /**
     * A path starting with "assets://" is looked up in the app's assets.
     */
    fun exists(path: String): Boolean {
        if (path.startsWith(ASSETS_PREFIX)) {
            val assetPath = path.substring(ASSETS_PREFIX.length)
            val dir = assetPath.substringBeforeLast("/", "")
            val name = assetPath.substringAfterLast("/")
            return context.assets.list(dir)?.contains(name) == true
        }
        return File(path).exists()
    }

    private const val ASSETS_PREFIX = "assets://"
}
