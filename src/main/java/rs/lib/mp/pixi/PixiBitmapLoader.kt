package rs.lib.mp.pixi

import rs.lib.android.bitmap.AndroidBitmap
import rs.lib.mp.RsError
import graphics.Bitmap

/**
 * Helper to decode Android bitmaps from byte arrays.
 */
object PixiBitmapLoader {
    /**
     * Loads the provided encoded payload into a bitmap instance.
     */
    @Throws(RsError::class)
    fun loadBitmap(fileData: ByteArray, inSampleSize: Int = 1): Bitmap {
        val bitmap = AndroidBitmap()
        bitmap.load(fileData, inSampleSize)
        return bitmap
    }
}
