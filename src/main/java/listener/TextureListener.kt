package listener

/**
 * Listens to a texture; the texture holds one, and no events are sent to it yet.
 */
interface TextureListener
