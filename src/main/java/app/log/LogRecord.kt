/*
 * A mutable log entry that can hold child entries, with an activity flag derived from count and a
 * hash built from only part of its fields.
 */
package app.log

import user.Author
import org.apache.commons.lang3.builder.HashCodeBuilder

class LogRecord {
    var timestamp: Long = 0
    var count = 0
    var source: String? = null
    var flagged: Boolean = false
    var message: CharSequence = ""
    var author = Author("Vasja Pupkin")
    var items: List<LogRecord> = emptyList()
    var title = ""
    var level = 1
    /**
     * True only for a positive count, so zero or a negative count gives false.
     */
    val isActive: Boolean
        get() = count > 0

    fun addItem(item: LogRecord) {
        val items = items
        if (items is MutableList<LogRecord>) {
            items.add(item)
        } else {
            // Read-only list: replace it with a mutable copy that holds the new item
            this.items = ArrayList<LogRecord>(items.size + 1).apply {
                addAll(items)
                add(item)
            }
        }
    }

    /**
     * Only title, author and message feed the hash, so records that differ just in timestamp,
     * level, count or items hash alike.
     */
    override fun hashCode(): Int {
        return HashCodeBuilder()
            .append(title)
            .append(author)
            .append(message)
            .build().toInt()
    }

    override fun toString(): String {
        return "lvl=" + level + ", msg=" + message
    }

    companion object
}
