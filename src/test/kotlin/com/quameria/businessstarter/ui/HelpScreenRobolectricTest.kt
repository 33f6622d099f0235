/*
 * Renders HelpScreen alone and checks its search: a padded query " kardex " still finds the Kardex
 * topic and hides unrelated ones such as Caja, opening a result shows its text, and a query with
 * no match shows Sin resultados.
 */
package com.quameria.businessstarter.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The help manual (HELP), rendered off-screen.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HelpScreenRobolectricTest {
    @Test
    fun searchHelpFiltersTopicsAndOpensOne() = runComposeUiTest {
        setContent { HelpScreen() }
        onNodeWithText("Buscar en la ayuda").performTextInput(" kardex ")
        onNodeWithText("Caja").assertDoesNotExist()
        onNodeWithText("Movimientos").performClick()
        onNodeWithText("El Kardex registra", substring = true).assertExists()
        // performTextInput appends, so the field is cleared before the next query.
        onNodeWithText("Buscar en la ayuda").performTextClearance()
        onNodeWithText("Buscar en la ayuda").performTextInput("zzz")
        onNodeWithText("Sin resultados").assertExists()
    }
}
