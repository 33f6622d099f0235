/*
 * Adapts the view model's reloadGeo call into a plain no-argument callback.
 */
package com.quameria.businessstarter.ui

private class ReloadGeoAction(private val vm: BusinessStarterViewModel) : () -> Unit {
    override fun invoke() {
        vm.reloadGeo()
    }
}
