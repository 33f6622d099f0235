// Stand-in for androidx.compose.ui.platform.LocalView (Android-only Compose): the desktop host has no Android view
// tree, so the local gives a detached View of the composition's context whose window focus is the host window's.
package androidx.compose.ui.platform

import android.view.View
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalWithComputedDefaultOf

val LocalView: ProvidableCompositionLocal<View> = compositionLocalWithComputedDefaultOf {
    val window = LocalWindowInfo.currentValue
    object : View(LocalContext.currentValue) {
        override fun hasWindowFocus(): Boolean = window.isWindowFocused
    }
}
