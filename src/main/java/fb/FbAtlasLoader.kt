package fb

import resource.ResourceLocator

/**
 * Loads the description files that come with textures.
 */
object FbAtlasLoader {
    /**
     * @param rootType "FbTextureAtlas" for an atlas's regions, "FbDisplayObject" for a sprite tree
     */
    @JvmStatic
    fun load(locator: ResourceLocator, rootType: String): FbAtlasLoadTask = FbAtlasLoadTask(locator, rootType)
}
