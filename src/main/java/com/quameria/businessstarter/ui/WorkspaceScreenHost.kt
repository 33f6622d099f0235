/*
 * Hosts a workspace screen: it routes system back presses, chooses the top bar's back action, and
 * wraps the content in a bottom bar or side rail with optional pull-to-refresh.
 * WorkspaceScreenHost works out the back behaviour from header.back, hasHistory and hasRootBack.
 * It passes the chosen back action to the caller's topBar and locks WorkspaceNavigationFrame
 * whenever a back action exists or composing is true. The content receives the Scaffold's inner
 * padding.
 */
package com.quameria.businessstarter.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkspaceScreenHost(
    header: WorkspaceHeader,
    hasHistory: Boolean,
    hasRootBack: Boolean,
    composing: Boolean,
    onHistoryBack: () -> Unit,
    onRootBack: () -> Unit,
    useRail: Boolean,
    items: List<NavItem>,
    selected: AppDestination,
    onSelect: (AppDestination) -> Unit,
    refreshing: Boolean,
    enableSwipeRefresh: Boolean = true,
    onRefresh: () -> Unit,
    topBar: @Composable (onBack: (() -> Unit)?) -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    // rememberUpdatedState keeps the latest onHistoryBack, so the lambda remembered below never
    // goes stale even though it is created only once.
    val currentOnHistoryBack by rememberUpdatedState(onHistoryBack)
    // Gives the top bar the same lambda instance across recompositions, while it still calls the
    // current callback.
    val historyBack = remember { { currentOnHistoryBack() } }
    // The header's own back action wins; otherwise history back is offered when there is history.
    val backAction = header.back ?: if (hasHistory) historyBack else null

    // The two handlers never run together: history back needs history, root back needs none. Both
    // are disabled while header.back is set.
    BackHandler(enabled = hasHistory && header.back == null, onBack = remember(onHistoryBack) { { onHistoryBack() } })
    BackHandler(
        enabled = !hasHistory && hasRootBack && header.back == null,
        onBack = remember(onRootBack) { { onRootBack() } },
    )

    // Example: with header.back null, no history and composing false, backAction is null and the
    // items are enabled; once there is history, they lock.
    WorkspaceNavigationFrame(
        enabled = backAction == null && !composing,
        useRail = useRail,
        items = items,
        selected = selected,
        onSelect = onSelect,
    ) {
        Scaffold(topBar = { topBar(backAction) }) { contentPadding ->
            if (enableSwipeRefresh) {
                // The indicator follows refreshing, so the caller must clear refreshing after
                // onRefresh finishes.
                PullToRefreshBox(
                    isRefreshing = refreshing,
                    onRefresh = onRefresh,
                ) { content(contentPadding) }
            } else {
                Box(Modifier.fillMaxSize()) { content(contentPadding) }
            }
        }
    }
}

/** The bottom bar (or side rail on wide screens) around the workspace; [enabled] false locks it while a back action or a sale is open. */
@Composable
fun WorkspaceNavigationFrame(
    enabled: Boolean,
    useRail: Boolean,
    items: List<NavItem>,
    selected: AppDestination,
    onSelect: (AppDestination) -> Unit,
    content: @Composable () -> Unit,
) {
    if (useRail) Row(Modifier.fillMaxSize()) {
        // Each item's icon has a null content description, so its label text carries the meaning.
        NavigationRail { items.forEach { NavigationRailItem(it.destination == selected, { onSelect(it.destination) }, { Icon(it.icon, null) }, enabled = enabled, label = { Text(it.label) }) } }
        // weight(1f) gives the content all the width the rail leaves.
        Box(Modifier.weight(1f)) { content() }
    } else Column(Modifier.fillMaxSize()) {
        // Here the content takes all the height above the bottom bar.
        Box(Modifier.weight(1f)) { content() }
        NavigationBar { items.forEach { NavigationBarItem(it.destination == selected, { onSelect(it.destination) }, { Icon(it.icon, null) }, enabled = enabled, label = { Text(it.label) }) } }
    }
}
