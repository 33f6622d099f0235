// Stand-in for androidx.compose.ui.graphics.nativeCanvas (Android-only Compose, where the Compose canvas wraps an
// android.graphics.Canvas). Here the Compose canvas is Skia's: this hands out an android.graphics.Canvas over a Bitmap
// (the canvas's clip, at most 2048 px a side: a recording canvas has no bounds), and puts on the Skia canvas a Drawable
// that draws that Bitmap as an ImageBitmap. A recorded frame calls the Drawable when its recording ends, i.e. after
// the caller has drawn; the Bitmap then goes back to a small pool for the next frame.
package androidx.compose.ui.graphics

import androidx.compose.ui.geometry.Offset
import kotlin.math.ceil

private val idle = ArrayDeque<android.graphics.Bitmap>()

val Canvas.nativeCanvas: android.graphics.Canvas
    get() {
        val clip = skiaCanvas.localClipBounds
        val width = ceil(clip.right).toInt().coerceIn(1, 2048)
        val height = ceil(clip.bottom).toInt().coerceIn(1, 2048)
        val bitmap = synchronized(idle) { idle.firstOrNull { it.width == width && it.height == height }?.also(idle::remove) }
            ?.apply { eraseColor(0) } ?: android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
        skiaCanvas.drawDrawable(object : org.jetbrains.skia.Drawable() {
            override fun onDraw(canvas: org.jetbrains.skia.Canvas?) {
                canvas!!.asComposeCanvas().drawImage(bitmap.asImageBitmap(), Offset.Zero, Paint())
                synchronized(idle) { if (idle.size < 4) idle.addLast(bitmap) }
            }
            override fun onGetBounds() = org.jetbrains.skia.Rect.makeWH(width.toFloat(), height.toFloat())
        })
        return android.graphics.Canvas(bitmap)
    }
