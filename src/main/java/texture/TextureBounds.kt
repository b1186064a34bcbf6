package texture

/**
 * What a texture load is told about the texture's layout.
 */
interface TextureBounds
