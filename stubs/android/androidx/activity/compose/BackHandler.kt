// Stand-in for androidx.activity.compose.BackHandler (no OnBackPressedDispatcher here): enabled handlers
// register with BackPress; BackPress.press() (the host's back key, or a test) runs the newest enabled one.
package androidx.activity.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState

object BackPress {
    private val handlers = mutableListOf<() -> Unit>()
    internal fun add(h: () -> Unit) { handlers += h }
    internal fun remove(h: () -> Unit) { handlers.remove(h) }
    fun press(): Boolean { val h = handlers.lastOrNull() ?: return false; h(); return true }
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val current = rememberUpdatedState(onBack)
    DisposableEffect(enabled) {
        val h: () -> Unit = { current.value() }
        if (enabled) BackPress.add(h)
        onDispose { BackPress.remove(h) }
    }
}
