/*
 * Base for skeleton actors; its constructor passes three nulls and mode 0 upward.
 */
package app.digging

abstract class AbstractSkeletonActor protected constructor() : GrandpaActor(null, null, null, 0) {
    companion object
}
