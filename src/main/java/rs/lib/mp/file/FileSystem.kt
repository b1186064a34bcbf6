package rs.lib.mp.file

import core.AppContextProvider
import java.io.File
import java.io.IOException

/**
 * The name under which the landscape loader uses [FsFile].
 */
typealias TextureState = FsFile

/**
 * Reads files by path: a file path or file:// URL, or an assets:// URL of the program's assets.
 */
object FileSystem {
    const val ASSETS_SCHEME = "assets://"

    /**
     * The text of the file, or null when it can't be read.
     */
    @JvmStatic
    fun readText(path: String): String? = try {
        if (path.startsWith(ASSETS_SCHEME)) {
            AppContextProvider.getContext().assets.open(path.substring(ASSETS_SCHEME.length)).use { it.readBytes().toString(Charsets.UTF_8) }
        } else {
            File(FsFile.stripScheme(path)).readText()
        }
    } catch (e: IOException) {
        // Only IOException is caught; a missing file or asset gives null.
        null
    }

    @JvmStatic
    fun exists(path: String): Boolean {
        if (!path.startsWith(ASSETS_SCHEME)) return FsFile(path).exists()
        return try {
            // Opening and closing the asset is the existence test; a failure to open means absent.
            AppContextProvider.getContext().assets.open(path.substring(ASSETS_SCHEME.length)).close()
            true
        } catch (e: IOException) {
            false
        }
    }

    @JvmField
    val instance = this
}
