/*
 * A ComposeUiTest helper that fills and sends the registration form by its visible labels. Tests
 * in this package call it when signing up through the screen. The two "Elegir" dropdowns are used
 * in order, department first and district second. The district option is matched by the label the
 * form builds from the district and its municipality. Clicks on options also require
 * hasClickAction, so text elsewhere on screen is not matched.
 */
package com.quameria.businessstarter.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.quameria.businessstarter.auth.GeoDepartment

/** Opens the AuthScreen's registration form, fills it (the first department and district of [geo]) and sends it. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.sendRegistration(firstName: String, firstSurname: String, email: String, password: String, geo: List<GeoDepartment>) {
    onNodeWithText("¿No tienes cuenta? Regístrate").performClick()
    onNodeWithText("Primer nombre").performTextInput(firstName)
    onNodeWithText("Primer apellido").performTextInput(firstSurname)
    // Index 0 is the department dropdown, and its option is the first department's name.
    onAllNodesWithContentDescription("Elegir")[0].performClick()
    onNode(hasText(geo.first().name) and hasClickAction()).performClick()
    onAllNodesWithContentDescription("Elegir")[1].performClick()
    val district = geo.first().districts.first()
    // The district entry reads as the district's name followed by its municipality in parentheses.
    onNode(hasText("${district.name} (${district.municipalityName})") and hasClickAction()).performClick()
    onNodeWithText("Correo").performTextInput(email)
    onNodeWithText("Contraseña").performTextInput(password)
    onNodeWithText("Confirma la contraseña").performTextInput(password)
    // The button is scrolled into view before the click, since the form can extend below the
    // window.
    onNodeWithText("Crear cuenta").performScrollTo().performClick()
}
