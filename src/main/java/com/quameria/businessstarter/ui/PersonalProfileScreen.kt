package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.auth.AccountRecord
import com.quameria.businessstarter.auth.GeoDepartment
import com.quameria.businessstarter.auth.PersonalProfile
import com.quameria.businessstarter.auth.ProfileInput

/** The name parts and the department/district a person fills in (sign-up, provider sign-up, personal profile). */
internal class PersonForm(profile: PersonalProfile? = null, suggestedName: String = "") {
    var firstName by mutableStateOf(profile?.firstName ?: suggestedName.substringBefore(' '))
    var secondName by mutableStateOf(profile?.secondName.orEmpty())
    var firstSurname by mutableStateOf(profile?.firstSurname ?: suggestedName.substringAfter(' ', ""))
    var secondSurname by mutableStateOf(profile?.secondSurname.orEmpty())
    var department by mutableStateOf(profile?.departmentCode.orEmpty())
    var district by mutableStateOf(profile?.districtCode.orEmpty())

    fun input() = ProfileInput(firstName.trim(), secondName.trim(), firstSurname.trim(), secondSurname.trim(), department, district)

    /** The first thing missing, in the wording of the sign-up checks. */
    fun error(geo: List<GeoDepartment>): String? = when {
        input().fullName.isBlank() -> "Escribe tu nombre completo."
        geo.isEmpty() -> "Cargá los departamentos y distritos para continuar."
        geo.none { it.code == department } -> "Seleccioná tu departamento."
        geo.first { it.code == department }.districts.none { it.code == district } -> "Seleccioná tu distrito."
        else -> null
    }
}

@Composable
internal fun PersonFields(form: PersonForm, geo: List<GeoDepartment>, geoLoading: Boolean, geoError: String?, onReloadGeo: () -> Unit) {
    // The list is asked for once when the form opens without it.
    LaunchedEffect(Unit) { if (geo.isEmpty() && !geoLoading) onReloadGeo() }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LabeledTextField("Primer nombre", form.firstName, { form.firstName = it })
        LabeledTextField("Segundo nombre (opcional)", form.secondName, { form.secondName = it })
        LabeledTextField("Primer apellido", form.firstSurname, { form.firstSurname = it })
        LabeledTextField("Segundo apellido (opcional)", form.secondSurname, { form.secondSurname = it })
        when {
            geoLoading -> LinearProgressIndicator(Modifier.fillMaxWidth())
            geo.isEmpty() -> {
                GateError(geoError ?: "No se pudo cargar la lista de departamentos.")
                OutlinedButton(onReloadGeo) { Text("Reintentar") }
            }
            else -> {
                val department = geo.firstOrNull { it.code == form.department }
                SimpleDropdown("Departamento", department, geo, { it?.name ?: "Elige tu departamento" }) {
                    form.department = it?.code.orEmpty()
                    form.district = ""
                }
                val districts = department?.districts.orEmpty()
                SimpleDropdown("Distrito", districts.firstOrNull { it.code == form.district }, districts, { d -> d?.let { "${it.name} (${it.municipalityName})" } ?: "Elige tu distrito" }) {
                    form.district = it?.code.orEmpty()
                }
            }
        }
    }
}

@Composable
fun PersonalProfileScreen(
    account: AccountRecord,
    geo: List<GeoDepartment>,
    onSave: (ProfileInput) -> Unit,
    onLogout: () -> Unit,
    geoLoading: Boolean,
    geoError: String?,
    onReloadGeo: () -> Unit,
) {
    val form = remember(account.id) { PersonForm(account.profile, account.name) }
    var error by remember { mutableStateOf<String?>(null) }
    GateScreen(Icons.Outlined.Badge, "Tus datos personales", "Así te verán tu equipo y tus clientes. Puedes cambiarlos después en Ajustes.", onLogout) {
        PersonFields(form, geo, geoLoading, geoError, onReloadGeo)
        GateError(error)
        Button({ error = form.error(geo); if (error == null) onSave(form.input()) }, Modifier.fillMaxWidth()) { Text("Guardar y continuar") }
    }
}
