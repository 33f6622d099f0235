// Stand-in for androidx.core.graphics.drawable.toBitmap (androidx.core-ktx AAR not reachable here).
package androidx.core.graphics.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable

/**
 * This always draws into a new bitmap; androidx returns a BitmapDrawable's own bitmap when the
 * size and config match.
 */
fun Drawable.toBitmap(
    width: Int = intrinsicWidth,
    height: Int = intrinsicHeight,
    config: Bitmap.Config? = null,
): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, config ?: Bitmap.Config.ARGB_8888)
    val old = copyBounds()
    setBounds(0, 0, width, height)
    draw(Canvas(bitmap))
    bounds = old
    return bitmap
}
