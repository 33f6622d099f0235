/*
 * Checks nav's access and history rules on plain MutableState values, with no composition. Every
 * test starts on SUPPLIERS with history [TODAY], composing true and restricted false.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationRulesTest {
    private val restricted = mutableStateOf(false)
    private val history = mutableStateOf(listOf("TODAY"))
    private val current = mutableStateOf(AppDestination.SUPPLIERS.name)
    private val composing = mutableStateOf(true)

    /**
     * Each call navigates from whatever current holds, so consecutive calls continue from where
     * the previous one left.
     */
    private fun go(admin: Boolean, target: AppDestination) =
        nav(admin, AppDestination.valueOf(current.value), restricted, history, current, composing, target)

    @Test
    fun collaboratorIsRefusedAdminOnlyDestinationsAndStaysWhereItWas() {
        // restricted is reset before each target, so every refusal is checked alone, with current
        // and history left untouched.
        for (target in listOf(AppDestination.FINANCE, AppDestination.CASH, AppDestination.TEAM, AppDestination.BILLING, AppDestination.INTEGRATIONS)) {
            restricted.value = false
            go(admin = false, target)
            assertTrue(target.name, restricted.value)
            assertEquals("SUPPLIERS", current.value)
            assertEquals(listOf("TODAY"), history.value)
        }
        go(admin = false, AppDestination.CUSTOMERS)
        assertEquals("CUSTOMERS", current.value)
        assertEquals(listOf("TODAY", "SUPPLIERS"), history.value)
    }

    @Test
    fun adminReachesThemAndMainTabsClearTheHistory() {
        go(admin = true, AppDestination.FINANCE)
        assertFalse(restricted.value)
        assertFalse(composing.value)
        // Reaching FINANCE pushes SUPPLIERS onto the history and clears composing.
        assertEquals(listOf("TODAY", "SUPPLIERS"), history.value)
        routeBack(history, current)
        assertEquals("SUPPLIERS", current.value)
        // SALES empties the history instead of pushing onto it.
        go(admin = true, AppDestination.SALES)
        assertEquals("SALES", current.value)
        assertEquals(emptyList<String>(), history.value)
    }
}
