package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.auth.AccountRecord
import com.quameria.businessstarter.auth.TeamMemberInput
import com.quameria.businessstarter.auth.WorkspaceMember
import com.quameria.businessstarter.organization.OrganizationContext

/**
 * New personal profile inside the business. onCreate answers null when the member was added, or
 * the message to show; only then does onDone close the screen.
 */
@Composable
fun TeamCreateScreen(
    account: AccountRecord?,
    members: List<WorkspaceMember>,
    context: OrganizationContext?,
    onBack: () -> Unit,
    onCreate: (TeamMemberInput, (String?) -> Unit) -> Unit,
    onDone: () -> Unit,
) {
    var fullName by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var jobTitle by rememberSaveable { mutableStateOf("") }
    var homeAddress by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var role by rememberSaveable { mutableStateOf("STANDARD") }
    val branches = context?.branches?.filter { it.active }.orEmpty()
    var branchId by rememberSaveable { mutableStateOf(context?.operationalBranchId.orEmpty()) }
    var busy by remember { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    val workspace = account?.workspace
    Page("Agregar persona", "${members.count { it.active }} perfiles activos en ${workspace?.name.orEmpty()}", onBack = onBack) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            LabeledTextField("Nombre completo", fullName, { fullName = it.take(160) })
            LabeledTextField("Correo", email, { email = it.trim().take(160) })
            LabeledTextField("Teléfono", phone, { phone = it.take(40) })
            LabeledTextField("Cargo", jobTitle, { jobTitle = it.take(80) })
            LabeledTextField("Dirección de residencia", homeAddress, { homeAddress = it.take(300) })
            LabeledTextField("Contraseña temporal", password, { password = it.take(80) }, helper = "La persona la cambiará por una personal al primer ingreso.")
            SimpleDropdown("Rol", role, listOf("STANDARD", "ADMIN"), { if (it == "ADMIN") "Administrador" else "Colaborador" }) { role = it }
            if (branches.isNotEmpty()) SimpleDropdown("Sucursal", branchId, branches.map { it.id }, { id -> branches.firstOrNull { it.id == id }?.name.orEmpty() }) { branchId = it }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                busy = true
                error = null
                onCreate(TeamMemberInput(fullName.trim(), email, phone, jobTitle, homeAddress, password, role, branchId)) { message ->
                    busy = false
                    if (message == null) onDone() else error = message
                }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
            enabled = !busy && fullName.isNotBlank() && email.isNotBlank(),
            shape = RoundedCornerShape(16.dp),
        ) { Text(if (busy) "Guardando..." else "Agregar al equipo") }
        Spacer(Modifier.height(24.dp))
    }
}
