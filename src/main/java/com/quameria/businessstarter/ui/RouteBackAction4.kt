/*
 * Wraps routeBack as a no-argument function value over a route history and a destination name held
 * in shared Compose states. Because the states are shared, any change routeBack makes to them is
 * visible to the composition holding them.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

private class RouteBackAction4(
    private val routeHistory: MutableState<List<String>>,
    private val destinationName: MutableState<String>
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "routeBack",
    "MainWorkspace\$routeBack(Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V",
    0
), () -> Any? {
    override fun invoke() {
        // Arguments follow routeBack's declared order, history first and then name.
        routeBack(
            routeHistory,
            destinationName
        )
    }
}
