/*
 * Bundles the admin flag, the current destination and four shared Compose states, so that callers
 * can reach nav with only a target destination.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState

class NavHandler2(
    private val isAdmin: Boolean,
    private val currentDestination: AppDestination,
    private val restrictedShownState: MutableState<Boolean>,
    private val routeHistoryState: MutableState<List<String>>,
    private val restrictedDestinationState: MutableState<String>,
    private val vendorComposeState: MutableState<Boolean>
) {
    /**
     * The states go to nav as MutableState objects, but the current destination is the value
     * captured at construction, not a live one.
     */
    operator fun invoke(target: AppDestination) =
        nav(
            isAdmin,
            currentDestination,
            restrictedShownState,
            routeHistoryState,
            restrictedDestinationState,
            vendorComposeState,
            target
        )
}
