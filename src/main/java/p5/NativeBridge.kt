package p5

/**
 * The native side of the renderer, handed to the sprite batch renderer; it calls nothing on it yet.
 */
interface NativeBridge
