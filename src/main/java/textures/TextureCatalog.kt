/*
 * Returns one constant skin name; defaultSkin reads no state and takes no input.
 */
package textures

/**
 * The skins that symbols are drawn with.
 */
object TextureCatalog {
    fun defaultSkin(): String = "default"
}
