/*
 * Keeps the starter screen fresh with a 45-second loop. It turns vender alert listening on first,
 * and turns it and finance activity off in finally when the coroutine is cancelled or fails.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun businessStarterPolling(vm: BusinessStarterViewModel, state: State<BusinessStarterUiState>) {
    vm.vender.listenForAlerts(true)
    try {
        var tick = 0
        if (state.value.account?.workspace != null) {
            vm.billing.refresh()
            vm.food.refresh()
        }
        while (true) {
            // While the profile is blocked, only branches refresh, every 30 seconds, and tick does
            // not advance.
            val profileBlocked = vm.branches.state.value.context?.profileBlocked == true
            if (profileBlocked) {
                delay(30_000L)
                vm.branches.refresh()
                continue
            }
            if (tick % 2 == 0) vm.pulse()
            vm.vender.refresh()
            tick += 1
            // tick is incremented before these checks, so session and branches run on ticks 3, 6,
            // 9, and workspace data runs on every tenth pass, about 450 seconds apart.
            if (tick % 3 == 0) {
                vm.checkSession()
                vm.branches.refresh()
            }
            if (tick % 10 == 0 && state.value.account?.workspace != null) {
                vm.billing.refresh()
                vm.food.refresh()
            }
            delay(45_000L)
        }
    } finally {
        vm.finance.setActive(false)
        vm.vender.listenForAlerts(false)
    }
}
