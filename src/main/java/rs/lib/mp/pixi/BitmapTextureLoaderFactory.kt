/*
 * Makes texture load tasks from resource locators; a path is wrapped in a StringResourceLocator,
 * and an optional target texture is set on the task before it is returned.
 */
package rs.lib.mp.pixi

import resource.ResourceLocator
import resource.StringResourceLocator

/**
 * Makes the tasks that load an image resource into a texture.
 */
object BitmapTextureLoaderFactory {
    @JvmStatic
    fun create(renderer: MpPixiRenderer, locator: ResourceLocator): MpBitmapTextureLoadTask = ResourceBitmapTextureLoadTask(renderer, locator)

    /**
     * Loads the asset at path, into the given texture if there is one.
     */
    @JvmStatic
    @JvmOverloads
    fun createLoadTask(renderer: MpPixiRenderer, path: String, texture: MpTexture? = null): MpBitmapTextureLoadTask =
        create(renderer, StringResourceLocator(path)).also { it.setTexture(texture) }
}
