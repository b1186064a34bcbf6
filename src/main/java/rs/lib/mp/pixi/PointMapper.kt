package rs.lib.mp.pixi

import j6.Position

/**
 * Maps coordinates within a frame rectangle of a texture. The one-argument constructor sizes the
 * frame to the whole texture.
 */
class PointMapper constructor(
	@get:JvmName("textureProperty") val texture: MpTexture,
	@get:JvmName("frameProperty") val frame: Rectangle
) {


	constructor(texture: MpTexture) : this(texture, Rectangle()) {
		this.frame.setWidth(texture.getWidth().toFloat())
		this.frame.setHeight(texture.getHeight().toFloat())
	}

	fun getFrame(): Rectangle = frame

	fun getTexture(): MpTexture = texture

	fun texture(): MpTexture = texture

	/**
	 * The frame rectangle, under the names other callers use.
	 */
	val rect: Rectangle get() = frame

	fun rect(): Rectangle = frame

	fun map(uv: Position): Position = transformUv(uv)


	// maps a uv inside the frame to a uv of the whole texture
	fun transformUv(uv: Position): Position {
		val recipTextureSize = Position(
			1.0f / texture.getWidth().toFloat(),
			1.0f / texture.getHeight().toFloat()
		)
		val frameStart = Position(frame.getX(), frame.getY())
		val size = Position(frame.getWidth(), frame.getHeight())
		// Example: texture 256x128, frame at (64, 0) sized 32x32, uv (0.5, 0.5) gives (80/256,
		// 16/128) = (0.3125, 0.125).
		return  frameStart.add(size.multiply(uv)).multiply(recipTextureSize)
	}

}
