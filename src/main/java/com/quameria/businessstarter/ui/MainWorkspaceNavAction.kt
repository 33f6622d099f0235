/*
 * Turns nav into a one-argument callback: the chosen target goes in as d, while administrator, the
 * current destination and four shared MutableState holders are captured. administrator and
 * destination keep their construction-time values, so only the holders reflect later changes.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState

private class MainWorkspaceNavAction(
    private val administrator: Boolean,
    private val destination: AppDestination,
    private val restricted: MutableState<Boolean>,
    private val routeHistory: MutableState<List<String>>,
    private val destinationName: MutableState<String>,
    private val venderComposing: MutableState<Boolean>,
) : (AppDestination) -> Unit {
    override fun invoke(target: AppDestination) {
        nav(
            administrator = administrator,
            destination = destination,
            restricted = restricted,
            routeHistory = routeHistory,
            destinationName = destinationName,
            venderComposing = venderComposing,
            d = target,
        )
    }
}
