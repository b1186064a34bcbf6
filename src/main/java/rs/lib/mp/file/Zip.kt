/*
 * Finds one named entry in a zip archive, read from a file or from a content URL, and returns its
 * UTF-8 text or an RsError; both entry points share one sequential scan.
 */
package rs.lib.mp.file

import android.net.Uri
import core.AppContextProvider
import rs.lib.mp.RsError
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Reads one text file out of a zip archive.
 */
object Zip {
    /**
     * The text of a file, or the error that stopped the read.
     */
    class TextResult(@JvmField val text: String?, @JvmField val error: RsError?)

    @JvmStatic
    fun loadTextFile(file: FsFile, name: String): TextResult = try {
        file.toFile().inputStream().use { read(it, name, file.path) }
    } catch (e: IOException) {
        TextResult(null, RsError("error", "Zip read error", "path=${file.path}, $e"))
    }

    @JvmStatic
    fun loadTextFileAtContentUrl(url: String, name: String): TextResult = try {
        // A null stream from the resolver becomes an IOException, so it is reported like any other
        // read error.
        val stream = AppContextProvider.getContext().contentResolver.openInputStream(Uri.parse(url))
            ?: throw IOException("no stream")
        stream.use { read(it, name, url) }
    } catch (e: IOException) {
        TextResult(null, RsError("error", "Zip read error", "url=$url, $e"))
    }

    private fun read(stream: InputStream, name: String, where: String): TextResult {
        val zip = ZipInputStream(stream)
        while (true) {
            val entry = zip.nextEntry ?: break
            // Names must match exactly, including the folder path inside the archive, e.g.
            // "data/a.json"; the first match wins.
            if (entry.name == name) {
                // readBytes here reads only to the end of the current entry.
                return TextResult(zip.readBytes().toString(Charsets.UTF_8), null)
            }
        }
        return TextResult(null, RsError("fileNotFound", "File not found", "$name not in $where"))
    }
}
