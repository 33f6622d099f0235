/*
 * Renders a business account's team page with three parts: a header with an add button, a card
 * comparing active members against plan capacity, and one card per member. TeamScreen works out
 * the counts and limits from its inputs and passes each pair to CapacityMetric. Deactivation takes
 * two steps. A member card's button stores that member in the local removing state, which opens a
 * confirmation dialog, and only confirming calls onDeactivate with the member's userId. Creating
 * members and configuring capacity are left to the caller through onCreate and onCapacity.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.auth.AccountRecord
import com.quameria.businessstarter.auth.WorkspaceMember
import com.quameria.businessstarter.organization.OrganizationContext

@Composable
fun TeamScreen(
    account: AccountRecord?,
    members: List<WorkspaceMember>,
    context: OrganizationContext?,
    onCreate: () -> Unit,
    onCapacity: () -> Unit,
    onDeactivate: (String) -> Unit,
) {
    val workspace = account?.workspace
    // Holds the member awaiting confirmation, and null means no dialog is shown. remember keeps it
    // across recompositions but not across configuration changes.
    var removing by remember { mutableStateOf<WorkspaceMember?>(null) }
    // Inactive members still get cards below but are left out of both counts. Any role other than
    // "ADMIN" counts as a collaborator, although the collaborator limit is read from the
    // "STANDARD" capacity entry.
    val activeMembers = members.filter { it.active }
    val admins = activeMembers.count { it.role == "ADMIN" }
    val collaborators = activeMembers.count { it.role != "ADMIN" }
    // Organization capacity first, then the workspace plan limits
    val adminCapacity = context?.organizationCapacity?.get("ADMIN")
    val collaboratorCapacity = context?.organizationCapacity?.get("STANDARD")
    // Falls back from the organization's usable capacity to the workspace plan limit, then to a
    // constant. For example, with no context and maxAdmins = 3 the limit is 3, and with no account
    // either it is 1. Collaborators fall back to 0, which CapacityMetric draws as a full bar.
    val capAdmins = adminCapacity?.usable ?: workspace?.maxAdmins ?: 1
    val capStandard = collaboratorCapacity?.usable ?: workspace?.maxCollaborators ?: 0
    Page("Equipo y acceso", "Perfiles personales dentro de la cuenta del negocio.") {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { Text("Tu equipo", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold); Text("Cada persona entra con su perfil y contraseña personal.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Enabled only when context.owner is true, so a null context leaves the button
            // disabled.
            Button(onCreate, enabled = context?.owner == true, shape = RoundedCornerShape(16.dp)) { Icon(Icons.Default.Add, null); Spacer(Modifier.width(6.dp)); Text("Agregar") }
        }
        Spacer(Modifier.height(16.dp))
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SoftlyIcon(SoftlyAsset.TEAM, modifier = Modifier.size(44.dp))
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // Shows the plan name, or the plan code when the name is blank, and an
                        // empty string when there is no workspace.
                        Text(workspace?.planName?.ifBlank { workspace.planCode } ?: "", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Text("Capacidad del plan", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                HorizontalDivider()
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    CapacityMetric("Administradores", admins, capAdmins, Modifier.weight(1f))
                    CapacityMetric("Colaboradores", collaborators, capStandard, Modifier.weight(1f))
                }
            }
        }
        // Only owners see the capacity settings entry point, matching the owner check on the add
        // button.
        if (context?.owner == true) {
            Spacer(Modifier.height(10.dp))
            OutlinedButton(onCapacity, Modifier.fillMaxWidth()) { Text("Configurar capacidades") }
        }
        Spacer(Modifier.height(18.dp))
        Text("Perfiles del negocio", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // The empty state appears only for an empty list. A list holding only inactive members
        // still renders their cards.
        if (members.isEmpty()) EmptyState("Aún no hay perfiles", "Agrega a la primera persona que trabajará en este negocio.")
        else members.forEach { member -> TeamMemberCard(member, account?.id == member.userId) { removing = member }; Spacer(Modifier.height(10.dp)) }
        Spacer(Modifier.height(24.dp))
    }
    // Confirming calls onDeactivate before clearing removing. Cancel and an outside tap only clear
    // removing, so nothing is deactivated without the confirm button.
    removing?.let { member -> AlertDialog(onDismissRequest = { removing = null }, icon = { Icon(Icons.Default.Block, null, tint = MaterialTheme.colorScheme.error) }, title = { Text("Dar de baja a ${member.shortName.ifBlank { member.displayName }}") }, text = { Text("Perderá acceso a la aplicación. Su perfil y el historial quedarán conservados.") }, confirmButton = { Button(onClick = { onDeactivate(member.userId); removing = null }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text("Dar de baja") } }, dismissButton = { TextButton({ removing = null }) { Text("Cancelar") } }) }
}

@Composable
private fun CapacityMetric(label: String, used: Int, limit: Int, modifier: Modifier) {
    Surface(modifier, shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant); Text("$used / $limit", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold); LinearProgressIndicator(progress = { if (limit == 0) 1f else (used.toFloat() / limit).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth()) }
    }
}

@Composable
private fun TeamMemberCard(member: WorkspaceMember, isCurrent: Boolean, onDeactivate: () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = if (member.active) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surfaceContainerLow)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            ProfileAvatar(member.avatar, member.shortName.ifBlank { member.displayName }, 52)
            Spacer(Modifier.width(13.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(member.shortName.ifBlank { member.displayName }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    if (isCurrent) { Spacer(Modifier.width(7.dp)); AssistChip(onClick = {}, label = { Text("Tú") }, enabled = false) }
                }
                Text(member.jobTitle.ifBlank { if (member.role == "ADMIN") "Administrador" else "Colaborador" }, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(member.email, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The owner prefix is prepended to the branch name, so an owner with a blank
                // branch shows only the prefix.
                Text((if (member.isOwner) "Propietario · " else "") + member.branchName, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                // Flags profiles still marked as needing their personal password to be changed.
                if (member.mustChangePassword) Text("Contraseña personal pendiente", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.tertiary)
                if (!member.active) Text("Baja", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
            }
            // The deactivate button is offered only for active members who are neither the
            // signed-in user nor the owner, so nobody can remove themselves or the owner from this
            // screen.
            if (member.active && !isCurrent && !member.isOwner) IconButton(onDeactivate) { Icon(Icons.Default.PersonOff, "Dar de baja", tint = MaterialTheme.colorScheme.error) }
        }
    }
}
