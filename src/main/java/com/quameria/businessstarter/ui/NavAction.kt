/*
 * Turns a navigation request into a call to nav, carrying the administrator flag, the current
 * destination and four Compose states captured when the action was built. The MutableState holders
 * are passed by reference, so any change nav makes to them is seen by every holder of the same
 * states.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * destination is a val, so an action built earlier keeps passing that earlier destination until a
 * new NavAction is created.
 */
private class NavAction(
    private val administrator: Boolean,
    private val destination: AppDestination,
    private val restricted: MutableState<Boolean>,
    private val routeHistory: MutableState<List<String>>,
    private val destinationName: MutableState<String>,
    private val venderComposing: MutableState<Boolean>
) : (AppDestination) -> Any?, FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "nav",
    "MainWorkspace\$nav(ZLcom/quameria/businessstarter/ui/AppDestination;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcom/quameria/businessstarter/ui/AppDestination;)V",
    0
) {
    override fun invoke(target: AppDestination) {
        // The requested target goes last. The destination field is a separate captured value,
        // not this argument.
        nav(
            administrator,
            destination,
            restricted,
            routeHistory,
            destinationName,
            venderComposing,
            target
        )
    }
}
