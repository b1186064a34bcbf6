package rs.lib.mp.pixi

/**
 * Loads the textures of a kite and its tails: the atlas at the path (<path>.png with <path>.bin).
 */
class KiteLoader(renderer: MpPixiRenderer, path: String, priority: Int) : TextureAtlasLoadTask(renderer, path, priority) {
    /**
     * The loaded atlas; only once the task succeeded.
     */
    fun getSpriteSheet(): TextureAtlas = checkNotNull(atlas) { "kite atlas not loaded, path=$path" }
}
