/*
 * Keeps listener entries in the order they were added and hands each dispatched value to them,
 * through onEvent for EventListeners and by invocation for functions. Adding appends to the live
 * list, while removing flags the entry and swaps in a copy without it, so a dispatch walking its
 * snapshot skips dropped entries and misses new ones. Every add and remove verb leads to addEntry
 * or removeEntry.
 */
package rs.lib.mp.event

/**
 * Dispatches values to its listeners in the order they were added. A listener is an
 * [EventListener] or a function of one argument; callers use several verbs for the same acts
 * (add, addListener, addEventListener, subscribe). A listener added during a dispatch is first
 * called by the next dispatch; one removed during a dispatch is not called after its removal.
 */
open class EventDispatcher() {
    /**
     * The removed flag lets a dispatch that already took its snapshot skip this entry; once marks
     * an entry to drop just before its first call.
     */
    private class Entry(val listener: Any, val once: Boolean) {
        var removed = false
    }

    private var entries = ArrayList<Entry>()

    /**
     * The defaults form of the constructor, with its mask and marker arguments, that
     * DispatchEvent calls; it takes no options.
     */
    constructor(unused: Boolean, defaultsMask: Int, marker: Any?) : this()

    private fun addEntry(listener: Any, once: Boolean) {
        entries.add(Entry(listener, once))
    }

    private fun removeEntry(listener: Any?) {
        // Matches by equals on the first entry only, so a listener added twice is still listed
        // once after one removal; a lambda must be the same instance that was added, and an
        // unknown listener is ignored.
        val index = entries.indexOfFirst { it.listener == listener }
        if (index == -1) return
        entries[index].removed = true
        // A new list, so that a dispatch in progress keeps walking its own copy.
        entries = ArrayList(entries).also { it.removeAt(index) }
    }

    fun add(listener: EventListener<Nothing>) = addEntry(listener, false)
    fun add(listener: (Nothing) -> Unit) = addEntry(listener, false)
    fun remove(listener: EventListener<Nothing>?) = removeEntry(listener)
    fun remove(listener: (Nothing) -> Unit) = removeEntry(listener)

    fun addOnce(listener: EventListener<Nothing>) = addEntry(listener, true)
    fun addOnce(listener: (Nothing) -> Unit) = addEntry(listener, true)

    fun addListener(listener: EventListener<Nothing>) = add(listener)
    fun addListener(listener: (Nothing) -> Unit) = add(listener)
    fun removeListener(listener: EventListener<Nothing>?) = remove(listener)
    fun removeListener(listener: (Nothing) -> Unit) = remove(listener)

    fun addEventListener(listener: EventListener<Nothing>) = add(listener)
    fun addEventListener(listener: (Nothing) -> Unit) = add(listener)
    fun removeEventListener(listener: EventListener<Nothing>?) = remove(listener)
    fun removeEventListener(listener: (Nothing) -> Unit) = remove(listener)

    fun listen(listener: EventListener<Nothing>) = add(listener)
    fun listen(listener: (Nothing) -> Unit) = add(listener)

    fun subscribe(listener: EventListener<Nothing>) = add(listener)
    fun subscribe(listener: (Nothing) -> Unit) = add(listener)
    fun unsubscribe(listener: EventListener<Nothing>?) = remove(listener)
    fun unsubscribe(listener: (Nothing) -> Unit) = remove(listener)

    fun has(listener: Any?): Boolean = entries.any { it.listener == listener }

    fun removeAllListeners() {
        // Flagging every entry stops a running dispatch from calling any further listener, not
        // only later dispatches.
        entries.forEach { it.removed = true }
        entries = ArrayList()
    }

    @Suppress("UNCHECKED_CAST")
    @JvmOverloads
    fun dispatch(value: Any? = null) {
        val current = entries
        if (current.isEmpty()) return
        // The array snapshot matters because add appends to the very list held in current; without
        // it a listener added mid-dispatch would be called now.
        for (entry in current.toTypedArray()) {
            if (entry.removed) continue
            // Removing before the call means a listener that dispatches again from inside, or
            // throws, is gone all the same.
            if (entry.once) removeEntry(entry.listener)
            when (val listener = entry.listener) {
                is EventListener<*> -> (listener as EventListener<Any?>).onEvent(value)
                else -> (listener as (Any?) -> Unit).invoke(value)
            }
        }
    }

    fun dispatchEvent(value: Any?) = dispatch(value)
}
