package com.quameria.businessstarter.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The workspace header a screen hands its title/detail and back action to,
 * rather than drawing its own header. A route that does not call
 * [HeaderContent] shows no header.
 */
class WorkspaceHeader {
    private var owner: Any? by mutableStateOf(null)
    var title: String by mutableStateOf("")
        private set
    var detail: String by mutableStateOf("")
        private set
    var back: (() -> Unit)? by mutableStateOf(null)
        private set

    private var backSource: (() -> Any?)? = null

    // The back action is wrapped only when a different one arrives, so republishing the same route changes nothing.
    fun set(owner: Any, title: String, detail: String, onBack: (() -> Any?)?) {
        this.owner = owner; this.title = title; this.detail = detail
        if (onBack !== backSource) { backSource = onBack; back = onBack?.let { action -> { action(); Unit } } }
    }

    // Only the entry that set the header clears it, so a route leaving after the next one arrived keeps the new header.
    fun clear(owner: Any) {
        if (this.owner === owner) { this.owner = null; title = ""; detail = ""; backSource = null; back = null }
    }
}

internal val LocalWorkspaceHeader = staticCompositionLocalOf<WorkspaceHeader?> { null }

/**
 * Supplies the shared header for the current route. Pass [onBack] to let the
 * header show its back action; omit it on a route that has nowhere to return to.
 *
 * The [WorkspaceHeader] calls are guarded rather than force-unwrapped: when
 * nothing supplies the header, this stays inert instead of crashing.
 */
@Composable
internal fun HeaderContent(title: String, detail: String, onBack: (() -> Unit)? = null) {
    val header = LocalWorkspaceHeader.current
    val token = remember { Any() }
    val latestBack by rememberUpdatedState(onBack)
    // Remembered once per token, so the header gets the same lambda on every recomposition while
    // it still calls the latest onBack.
    val stableBack = remember(token) { { latestBack?.invoke() } }

    // Publish after each successful composition; the token identifies this route's entry.
    SideEffect {
        // Null when onBack is omitted, so the header can hide its back action.
        header?.set(owner = token, title = title, detail = detail, onBack = onBack?.let { stableBack })
    }
    // Runs on leaving composition or when the header changes, passing the token so only this entry
    // is cleared.
    DisposableEffect(header, token) { onDispose { header?.clear(token) } }
}
