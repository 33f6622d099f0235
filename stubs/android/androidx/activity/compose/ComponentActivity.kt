// Stand-in for androidx.activity.compose.setContent (androidx.activity AAR): there is no screen here, so the
// activity's content is hosted off-screen in a Compose scene (ImageComposeScene, a phone of 360x800 dp at
// density 2) with LocalContext, LocalLifecycleOwner and LocalViewModelStoreOwner set to the activity, and it runs
// from the moment setContent is called. The host renders the current frame with renderFrame()/writePng().
// A test that drives the UI with the desktop Compose UI test API sets ActivityContent.attach to its own
// setContent before the activity is created: the content is then hosted there instead of in the scene.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

object ActivityContent {
    /** Where setContent hands the activity's content instead of the scene (a test's own host); null: the scene. */
    var attach: ((@Composable () -> Unit) -> Unit)? = null
}

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val hosted: @Composable () -> Unit = {
        CompositionLocalProvider(
            LocalContext provides this,
            LocalLifecycleOwner provides this,
            LocalViewModelStoreOwner provides this,
            content = content,
        )
    }
    val attach = ActivityContent.attach
    scene?.close()
    scene = if (attach != null) null.also { attach(hosted) } else ImageComposeScene(720, 1600, Density(2f), content = hosted)
}

/** Recomposes, lays out and draws the scene's current frame. */
fun ComponentActivity.renderFrame(): Image = checkNotNull(scene) { "No content hosted in the scene" }.render(System.nanoTime())

/** Writes the current frame to [file] as a PNG. */
fun ComponentActivity.writePng(file: File) {
    file.parentFile?.mkdirs()
    file.writeBytes(checkNotNull(renderFrame().encodeToData(EncodedImageFormat.PNG)).bytes)
}
