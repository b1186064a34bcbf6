package rs.lib.mp.file

import core.AppContextProvider

/**
 * The file system the program keeps its files in.
 */
object FileSystemHolder {
    val current: FileSystemHolder get() = this

    /**
     * The program's own files folder.
     */
    fun getBaseUrl(): String = "file://" + AppContextProvider.getContext().filesDir.path

    /**
     * A second place for large files (external storage), where the device has one to spare; none
     * here.
     */
    fun getAlternativeUrl(): String? = null
}
