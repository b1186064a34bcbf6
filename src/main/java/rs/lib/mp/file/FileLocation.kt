package rs.lib.mp.file

/**
 * A folder or file: its path under a base URL (a file:// URL or a plain path).
 */
class FileLocation(val baseUrl: String, val relativePath: String) {
    fun getPath(): String = FsFile.stripScheme(baseUrl).trimEnd('/') + "/" + relativePath

    override fun toString(): String = getPath()
}
