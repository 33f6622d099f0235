/*
 * Forces the finance period back to THIS_MONTH whenever a summary-style section is open with
 * another period selected.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.finance.FinanceState

// Summary-style sections always show the current month.
@Composable
internal fun PeriodResetEffect(state: FinanceState, controller: FinanceController, section: MutableState<String>) {
    // Keying on both section and period reruns the check when another period is picked while a
    // summary section is open, so the reset applies again.
    LaunchedEffect(section.value, state.period) {
        if (
            section.value in setOf(
                "SUMMARY",
                "RESULTS",
                "BALANCE",
                "INCOME_DETAIL",
                "BALANCE_DETAIL",
            ) &&
            state.period != "THIS_MONTH"
        ) controller.selectPeriod("THIS_MONTH")
    }
}
