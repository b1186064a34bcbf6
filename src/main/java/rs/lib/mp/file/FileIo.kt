/*
 * Builds tasks that write text to a file path when started, ending with done or with an RsError
 * that carries the path.
 */
package rs.lib.mp.file

import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import java.io.File
import java.io.IOException

/**
 * File writes as tasks.
 */
object FileIo {
    /**
     * A task that writes the text to the file when started (through a temporary file, so that a
     * reader never sees half of it), and finishes with an RsError when it can't.
     */
    @JvmStatic
    fun write(path: String, text: String): Task = object : Task() {
        override fun doStart() {
            val file = File(FsFile.stripScheme(path))
            try {
                // The mkdirs result is left to the write below, which throws IOException when the
                // folder is missing.
                file.parentFile?.mkdirs()
                // The temporary file sits beside the target, e.g. a.json.tmp next to a.json, so
                // the rename stays within one folder.
                val tmp = File(file.path + ".tmp")
                tmp.writeText(text)
                if (!tmp.renameTo(file)) throw IOException("rename failed")
                done()
            } catch (e: IOException) {
                errorFinish(RsError("writeError", "File write error", "path=$path, $e"))
            }
        }
    }
}
