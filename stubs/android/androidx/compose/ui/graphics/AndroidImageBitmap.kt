// Stand-in for androidx.compose.ui.graphics.asImageBitmap() on android.graphics.Bitmap (Android-only Compose):
// copies the bitmap's ARGB pixels into a Skia-backed ImageBitmap.
package androidx.compose.ui.graphics

import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ImageInfo

fun android.graphics.Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    val bytes = java.nio.ByteBuffer.allocate(pixels.size * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    pixels.forEach { bytes.putInt(it) }
    val skia = org.jetbrains.skia.Bitmap()
    skia.allocPixels(ImageInfo.makeN32(width, height, ColorAlphaType.UNPREMUL))
    skia.installPixels(bytes.array())
    return skia.asComposeImageBitmap()
}
