package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.auth.AccountRecord
import com.quameria.businessstarter.auth.GeoDepartment
import com.quameria.businessstarter.auth.PersonalProfile
import com.quameria.businessstarter.auth.ProfileInput
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.device.DevicePermissionsPanel
import com.quameria.businessstarter.shared.FiscalProfile
import org.json.JSONObject

@Composable
private fun SettingsSection(title: String, content: @Composable () -> Unit) {
    Text(title, Modifier.padding(top = 18.dp, bottom = 8.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

/**
 * Settings of the person and the business. The authenticator, branding and profile panels come in
 * as slots; the fiscal data goes to onSaveFiscal, which the plan check sits in front of.
 */
@Composable
fun SettingsScreen(
    snapshot: AppSnapshot,
    account: AccountRecord?,
    onSaveFiscal: (FiscalProfile) -> Unit,
    onLegal: () -> Unit,
    onBilling: () -> Unit,
    authenticatorPanel: @Composable () -> Unit,
    brandingPanel: @Composable () -> Unit,
    profilePanel: @Composable () -> Unit,
    nav: (AppDestination) -> Unit,
    onThemeMode: (String) -> Unit,
    onLanguage: (String) -> Unit,
    onLogout: () -> Unit,
) {
    val saved = snapshot.organization?.fiscalProfile
    var legalName by rememberSaveable { mutableStateOf(saved?.legalName ?: snapshot.organization?.name.orEmpty()) }
    var nit by rememberSaveable { mutableStateOf(saved?.nit.orEmpty()) }
    var nrc by rememberSaveable { mutableStateOf(saved?.nrc.orEmpty()) }
    var activityCode by rememberSaveable { mutableStateOf(saved?.economicActivityCode.orEmpty()) }
    var activityName by rememberSaveable { mutableStateOf(saved?.economicActivityName.orEmpty()) }
    var address by rememberSaveable { mutableStateOf(saved?.fiscalAddress.orEmpty()) }
    var department by rememberSaveable { mutableStateOf(saved?.department.orEmpty()) }
    var municipality by rememberSaveable { mutableStateOf(saved?.municipality.orEmpty()) }
    var email by rememberSaveable { mutableStateOf(saved?.email ?: account?.email.orEmpty()) }
    var phone by rememberSaveable { mutableStateOf(saved?.phone.orEmpty()) }
    var theme by rememberSaveable { mutableStateOf("SYSTEM") }
    var language by rememberSaveable { mutableStateOf("es") }
    Page("Configuración", account?.workspace?.name.orEmpty()) {
        SettingsSection("Perfil personal", profilePanel)
        SettingsSection("Datos fiscales") {
            Text(if (saved != null) "Negocio formal" else "Completa los datos para formalizar el negocio.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            LabeledTextField("Nombre legal", legalName, { legalName = it })
            LabeledTextField("NIT", nit, { nit = it })
            LabeledTextField("NRC", nrc, { nrc = it })
            LabeledTextField("Código de actividad económica", activityCode, { activityCode = it })
            LabeledTextField("Actividad económica", activityName, { activityName = it })
            LabeledTextField("Dirección fiscal", address, { address = it })
            LabeledTextField("Departamento", department, { department = it })
            LabeledTextField("Municipio", municipality, { municipality = it })
            LabeledTextField("Correo del negocio", email, { email = it })
            LabeledTextField("Teléfono del negocio", phone, { phone = it })
            Button({ onSaveFiscal(FiscalProfile(legalName, nit, nrc, activityCode, activityName, address, department, municipality, email, phone)) }, Modifier.fillMaxWidth()) { Text("Guardar datos fiscales") }
        }
        SettingsSection("Seguridad", authenticatorPanel)
        SettingsSection("Marca del negocio", brandingPanel)
        SettingsSection("Dispositivo") { DevicePermissionsPanel() }
        SettingsSection("Apariencia") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("SYSTEM" to "Sistema", "LIGHT" to "Claro", "DARK" to "Oscuro").forEach { (mode, label) ->
                    FilterChip(theme == mode, { theme = mode; onThemeMode(mode) }, label = { Text(label) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("es" to "Español", "en" to "English").forEach { (code, label) ->
                    FilterChip(language == code, { language = code; onLanguage(code) }, label = { Text(label) })
                }
            }
        }
        SettingsSection("Cuenta") {
            TextButton(onBilling) { Text("Mi plan") }
            TextButton(onLegal) { Text("Legal y eliminación de cuenta") }
            TextButton({ nav(AppDestination.HELP) }) { Text("Centro de ayuda") }
            OutlinedButton(onLogout, Modifier.fillMaxWidth()) { Text("Cerrar sesión") }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * The personal profile form: names and the place of residence from the geo list. onSave gets the
 * profile and, when one was picked, a new photo.
 */
@Composable
fun ProfileFields(
    geo: List<GeoDepartment>,
    onSave: (ProfileInput, ByteArray?) -> Unit,
    geoLoading: Boolean,
    geoError: String?,
    onLoadGeo: () -> Unit,
    loading: Boolean = false,
    error: String? = null,
    profile: PersonalProfile? = null,
) {
    var firstName by rememberSaveable { mutableStateOf(profile?.firstName.orEmpty()) }
    var secondName by rememberSaveable { mutableStateOf(profile?.secondName.orEmpty()) }
    var firstSurname by rememberSaveable { mutableStateOf(profile?.firstSurname.orEmpty()) }
    var secondSurname by rememberSaveable { mutableStateOf(profile?.secondSurname.orEmpty()) }
    var departmentCode by rememberSaveable { mutableStateOf(profile?.departmentCode.orEmpty()) }
    var districtCode by rememberSaveable { mutableStateOf(profile?.districtCode.orEmpty()) }
    LaunchedEffect(geo.isEmpty()) { if (geo.isEmpty() && !geoLoading) onLoadGeo() }
    LabeledTextField("Primer nombre", firstName, { firstName = it })
    LabeledTextField("Segundo nombre", secondName, { secondName = it })
    LabeledTextField("Primer apellido", firstSurname, { firstSurname = it })
    LabeledTextField("Segundo apellido", secondSurname, { secondSurname = it })
    if (geo.isNotEmpty()) {
        val department = geo.firstOrNull { it.code == departmentCode }
        SimpleDropdown("Departamento", departmentCode, geo.map { it.code }, { code -> geo.firstOrNull { it.code == code }?.name.orEmpty() }) { departmentCode = it; districtCode = "" }
        val districts = department?.districts.orEmpty()
        if (districts.isNotEmpty()) SimpleDropdown("Municipio", districtCode, districts.map { it.code }, { code -> districts.firstOrNull { it.code == code }?.name.orEmpty() }) { districtCode = it }
    } else if (geoLoading) Text("Cargando departamentos...", color = MaterialTheme.colorScheme.onSurfaceVariant)
    geoError?.let { TextButton(onLoadGeo) { Text("$it Reintentar") } }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Button(
        { onSave(ProfileInput(firstName.trim(), secondName.trim(), firstSurname.trim(), secondSurname.trim(), departmentCode, districtCode), null) },
        Modifier.fillMaxWidth(),
        enabled = !loading,
    ) { Text("Guardar perfil") }
}

/** Trade name and slogan shown on receipts, starting from the [current] branding; onSave sends them for the workspace. */
@Composable
fun BusinessBrandingPanel(onSave: (JSONObject, (Result<JSONObject>) -> Unit) -> Unit, current: JSONObject? = null) {
    var tradeName by rememberSaveable(current?.toString()) { mutableStateOf(current?.optString("tradeName").orEmpty()) }
    var slogan by rememberSaveable(current?.toString()) { mutableStateOf(current?.optString("slogan").orEmpty()) }
    var busy by remember { mutableStateOf(false) }
    var result by rememberSaveable { mutableStateOf<String?>(null) }
    LabeledTextField("Nombre comercial", tradeName, { tradeName = it.take(80) })
    LabeledTextField("Lema", slogan, { slogan = it.take(120) })
    result?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    Button(
        {
            busy = true
            onSave(JSONObject().put("tradeName", tradeName.trim()).put("slogan", slogan.trim())) { saved ->
                busy = false
                result = saved.fold({ "Marca guardada." }, { it.message ?: "No se pudo guardar la marca." })
            }
        },
        Modifier.fillMaxWidth(),
        enabled = !busy,
    ) { Text("Guardar marca") }
}
