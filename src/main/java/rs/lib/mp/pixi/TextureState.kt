package rs.lib.mp.pixi

/**
 * A texture's cached state; it holds nothing yet.
 */
class TextureState
