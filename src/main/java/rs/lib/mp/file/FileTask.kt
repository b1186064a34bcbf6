/*
 * The result file stays null until a subclass sets it.
 */
package rs.lib.mp.file

import rs.lib.mp.task.Task

/**
 * A task that gives a file.
 */
abstract class FileTask : Task() {
    var resultFile: FsFile? = null
        protected set
}
