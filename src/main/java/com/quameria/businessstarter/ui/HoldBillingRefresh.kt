/*
 * Refreshes billing once, then suspends until cancelled, with no cleanup on exit.
 */
package com.quameria.businessstarter.ui

import kotlinx.coroutines.awaitCancellation

private suspend fun holdBillingRefresh(vm: BusinessStarterViewModel) {
    vm.billing.refresh()
    awaitCancellation()
}
