package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddBusiness
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.shared.BusinessProfileAnswers
import com.quameria.businessstarter.shared.BusinessProfileEngine
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FiscalProfile
import com.quameria.businessstarter.shared.FormalStatus

private val sectorLabels = mapOf(
    BusinessSector.FOOD_AND_BEVERAGE to "Comida y bebidas",
    BusinessSector.RETAIL to "Tienda o reventa",
    BusinessSector.SERVICES to "Servicios",
    BusinessSector.WORKSHOP_REPAIR to "Taller o reparación",
    BusinessSector.DISTRIBUTION to "Distribución",
    BusinessSector.LIGHT_PRODUCTION to "Producción",
)

private val questions = listOf(
    "¿Preparas productos?", "¿Revendes productos?", "¿Vendes al crédito?", "¿Compras al crédito?",
    "¿Tienes empleados?", "¿Recibes pedidos?", "¿Llevas control de existencias?",
)

private val fiscalLabels = listOf(
    "Razón social", "NIT", "NRC", "Código de actividad económica", "Actividad económica",
    "Dirección fiscal", "Departamento", "Municipio", "Correo de facturación", "Teléfono",
)

/** Creates the first business: its name, sector, formal status (with the fiscal data when formal) and the profile answers. */
@Composable
fun OnboardingScreen(onCreate: (BusinessSetupInput) -> Unit, loading: Boolean) {
    var name by remember { mutableStateOf("") }
    var sector by remember { mutableStateOf(BusinessSector.RETAIL) }
    var formal by remember { mutableStateOf(FormalStatus.INFORMAL) }
    val defaults = BusinessProfileAnswers()
    val answers = remember {
        mutableStateListOf(defaults.preparesProducts, defaults.resellsProducts, defaults.givesCredit, defaults.buysOnCredit, defaults.hasEmployees, defaults.takesOrders, defaults.tracksStock)
    }
    val fiscal = remember { mutableStateListOf(*Array(fiscalLabels.size) { "" }) }
    var error by remember { mutableStateOf<String?>(null) }
    val profile = BusinessProfileAnswers(answers[0], answers[1], answers[2], answers[3], answers[4], answers[5], answers[6])
    GateScreen(Icons.Outlined.AddBusiness, "Crea tu negocio", "Con estas respuestas preparamos la app para tu forma de trabajar.", null) {
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        LabeledTextField("Nombre del negocio", name, { name = it })
        SimpleDropdown("Actividad", sector, BusinessSector.entries, { sectorLabels.getValue(it) }) { sector = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            FilterChip(formal == FormalStatus.INFORMAL, { formal = FormalStatus.INFORMAL }, { Text("Informal") })
            FilterChip(formal == FormalStatus.FORMAL, { formal = FormalStatus.FORMAL }, { Text("Formal (con NIT y NRC)") })
        }
        questions.forEachIndexed { index, question ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(question, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                Switch(answers[index], { answers[index] = it })
            }
        }
        if (formal == FormalStatus.FORMAL) {
            SectionTitle("Datos fiscales")
            fiscalLabels.forEachIndexed { index, label -> LabeledTextField(label, fiscal[index], { fiscal[index] = it }) }
        }
        InfoRow("Tu perfil", BusinessProfileEngine.build(sector, profile, formal).summary)
        GateError(error)
        Button(
            {
                val data = fiscal.map { it.trim() }
                error = when {
                    name.isBlank() -> "Escribe el nombre del negocio."
                    formal == FormalStatus.FORMAL && data.take(2).any { it.isBlank() } -> "Escribe la razón social y el NIT."
                    else -> null
                }
                if (error == null) {
                    val fiscalProfile = if (formal == FormalStatus.FORMAL) FiscalProfile(data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7], data[8], data[9]) else null
                    onCreate(BusinessSetupInput(name.trim(), formal, sector, profile, fiscalProfile))
                }
            },
            Modifier.fillMaxWidth(), enabled = !loading,
        ) { Text("Crear mi negocio") }
    }
}
