/*
 * Marks finance active until the calling coroutine is cancelled, then clears the flag in finally.
 */
package com.quameria.businessstarter.ui

import kotlinx.coroutines.awaitCancellation

private suspend fun holdFinanceActive(vm: BusinessStarterViewModel) {
    vm.finance.setActive(true)
    try {
        awaitCancellation()
    } finally {
        vm.finance.setActive(false)
    }
}
