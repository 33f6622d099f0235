// Stand-in for androidx.compose.ui.viewinterop.AndroidView (Android-only Compose, not served for desktop): there is no
// Android view hierarchy under the desktop Compose host, so the view is built with the factory, updated, measured at the
// available width, drawn into a bitmap and shown as an image. It shows the view; it takes no touch input.
package androidx.compose.ui.viewinterop

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (android.content.Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val view = remember(context) { factory(context) }
    BoxWithConstraints(modifier) {
        update(view)
        val width = constraints.maxWidth.takeIf { it in 1 until Int.MAX_VALUE } ?: 1
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight.coerceAtLeast(1))
        val bitmap = Bitmap.createBitmap(view.measuredWidth.coerceAtLeast(1), view.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        Image(bitmap.asImageBitmap(), null)
    }
}
