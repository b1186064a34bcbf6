/*
 * Adds or removes a child according to a flag, and does nothing when the child is already where
 * the flag wants it.
 */
package rs.lib.mp.pixi

/**
 * Adds [child] to [parent] when [attach] is true and it is not there yet; removes it from [parent]
 * when false.
 */
fun attachChild(parent: DisplayObjectContainer, child: DisplayObject, attach: Boolean) = attachChildAt(parent, child, attach, -1)

/**
 * As [attachChild], adding at [index] (-1 at the end).
 */
fun attachChildAt(parent: DisplayObjectContainer, child: DisplayObject, attach: Boolean, index: Int) {
    if (attach) {
        // An index past the end becomes -1, an append: with 3 children, index 7 adds at the end.
        if (child.parent !== parent) parent.addChildAt(child, if (index > parent.children.size) -1 else index)
    } else if (child.parent === parent) {
        parent.removeChild(child)
    }
}
