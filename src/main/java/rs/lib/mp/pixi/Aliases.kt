package rs.lib.mp.pixi

// Other names under which callers use the engine's classes.

/**
 * An image of a texture region.
 */
typealias Sprite = TextureImage

/**
 * A region of a texture.
 */
typealias SubTexture = PointMapper

/**
 * A task that loads a sprite tree.
 */
typealias SpriteTreeLoadTask = PixiLoadTask

/**
 * A line segment of a frame border.
 */
typealias Segment = LineObject

/**
 * A task that loads a landscape sprite tree (its texture and display-object tree) from the assets.
 */
typealias LandscapeAtlasTask = SpriteTreeDiskLoadTask

/**
 * The task type of a loaded landscape sprite tree.
 */
typealias LandscapeTask = PixiLoadTask
