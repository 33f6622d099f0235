// Stand-in for androidx.compose.ui.platform.LocalContext (Android-only Compose, not served for desktop).
// The host (setContent) or a test provides the Context; without one, the running application is used.
package androidx.compose.ui.platform

import android.app.ActivityThread
import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> {
    ActivityThread.currentApplication() ?: error("CompositionLocal LocalContext not present")
}
