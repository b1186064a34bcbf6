package picker

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import image.ImageData
import p5.Platform
import java.io.ByteArrayOutputStream

/**
 * Stand-in for the native sky cut-out, where the user marks the sky of a photo (the native
 * segmentation library and its screen are not part of this program). It marks the sky itself:
 * in each column, the run of sky-coloured pixels (bright, or blue over red) from the top edge.
 * A mask given back is kept as it is. It answers on the main thread, as the native screen does.
 */
object SkyCutout {
    fun cutOut(photo: ByteArray, mask: ImageData?, callback: (CustomDrawable.Action, ImageData?) -> Unit) {
        val result = mask ?: BitmapFactory.decodeByteArray(photo, 0, photo.size)?.let { ImageData(findSky(it)) }
        Platform.getMainThreadController().post { callback(CustomDrawable.Action.DONE, result) }
    }

    private fun isSky(c: Int): Boolean {
        val r = Color.red(c)
        val g = Color.green(c)
        val b = Color.blue(c)
        return r + g + b > 600 || (b > r + 20 && b + 40 > g)
    }

    private fun findSky(photo: Bitmap): ByteArray {
        val w = photo.width
        val h = photo.height
        val mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        mask.eraseColor(Color.BLACK)
        for (x in 0 until w) {
            var y = 0
            while (y < h && isSky(photo.getPixel(x, y))) mask.setPixel(x, y++, Color.WHITE)
        }
        val out = ByteArrayOutputStream()
        mask.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }
}
