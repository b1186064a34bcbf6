package rs.lib.mp.file

/**
 * Paths of files.
 */
object FileUtil {
    /**
     * Where [FileSystem] finds the file of a path: a relative path is one of the program's assets.
     */
    @JvmStatic
    fun resolvePath(path: String): String =
        if (path.startsWith("/") || path.contains("://")) path else FileSystem.ASSETS_SCHEME + path
}
