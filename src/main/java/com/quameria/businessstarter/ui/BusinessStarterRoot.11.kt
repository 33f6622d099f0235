/*
 * Renders the top app bar for the business screens and the branch-switching controls attached to
 * it. The bar has two title layouts. When onBack is given, it shows a back arrow and the header
 * title. Otherwise it shows a two-line business title, and tapping it opens a branch dropdown for
 * owners only. Local Compose state links the pieces: branchMenuOpen drives the branch menu, whose
 * "Crear sucursal" item sets createBranchVisible to show a creation dialog, and menu drives the
 * account dropdown. Navigation, logout, branch selection and branch creation are all passed back
 * to the caller through the lambda parameters.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Payment
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.quameria.businessstarter.auth.AccountRecord
import com.quameria.businessstarter.organization.OrganizationContext

// Top bar of the business screens: the title or branch header, the notifications
// button with its badge, and the account button with its dropdown menu.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BusinessTopBar(
    header: WorkspaceHeader,
    account: AccountRecord?,
    notifications: List<NotificationRecord>,
    badgeStatus: String?,
    onNotifications: () -> Unit,
    onSettings: () -> Unit,
    onPlan: () -> Unit,
    onHelp: () -> Unit,
    onLogout: () -> Unit,
    onBack: (() -> Unit)? = null,
    branchContext: OrganizationContext? = null,
    onBranchSelected: (BranchRecord) -> Unit = {},
    onCreateBranch: (String, String) -> Unit = { _, _ ->},
) {
    // Keyed on the business id, so switching to another business recreates this state as closed.
    // Changing branch within the same business keeps it as is. A null context keys on null.
    var branchMenuOpen by remember(branchContext?.business?.id) { mutableStateOf(false) }
    // Uses the same business-id key, so an open creation dialog is discarded when the business
    // changes.
    var createBranchVisible by remember(branchContext?.business?.id) { mutableStateOf(false) }
    // Not keyed, so the account menu state survives changes of business or branch.
    var menu by remember { mutableStateOf(false) }
    // A notification counts as unread while readAt is null. For example, three notifications with
    // one readAt set give 2.
    val unreadCount = notifications.count { it.readAt == null }
    // Falls back to the fixed app name when there is no branch context or no business in it.
    val branchTitle = branchContext?.business?.name ?: "Business Starter"
    // Precedence is onBack first, then branchContext, then the account plan. For example, no
    // onBack and a branch named Centro give "Sucursal activa · Centro". The label is only drawn in
    // the layout without onBack.
    val planLabel = if (onBack != null) {
        "Workspace compartido"
    } else if (branchContext != null) {
        "Sucursal activa · ${branchContext.branch.name}"
    } else {
        // The local planLabel is not yet in scope inside its own initializer, so this call
        // resolves to a function of that name. It receives the account plan (null when there is no
        // account) and the badge status.
        planLabel(account?.plan, badgeStatus)
    }
    // Opens the branch switcher from the title.
    val onBranch: () -> Unit = { branchMenuOpen = true }

    // The navigation slot and the title layout both switch on whether onBack was supplied.
    TopAppBar(
        navigationIcon = {
            if (onBack != null) {
                // The back arrow exists only when a back handler is given, so screens without one
                // show no navigation icon.
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Atrás", tint = Color.White)
                }
            }
        },
        title = {
            if (onBack != null) {
                // Back-navigable screens show the header title on a single line, ellipsized when
                // too long.
                Text(
                    text = header.title,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleLarge,
                )
            } else {
                // The tap is enabled only when owner is exactly true. A null context or a
                // non-owner leaves the title inert, so only owners can ever open the branch menu.
                Column(
                    modifier = Modifier.clickable(enabled = branchContext?.owner == true, onClick = onBranch),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The business name, or the fallback, is kept to one line so a long name
                    // cannot push the actions off the bar.
                    Text(
                        text = branchTitle,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The "▾" hint uses the same owner check as the clickable modifier, so the
                    // arrow appears only when tapping actually opens the switcher.
                    Text(
                        text = if (branchContext?.owner == true) "$planLabel · Sucursales ▾" else planLabel,
                        color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        },
        actions = {
            IconButton(onClick = onNotifications) {
                // The badge is only composed when something is unread. Zero unread shows the bare
                // bell icon.
                if (unreadCount > 0) {
                    BadgedBox(
                        badge = {
                            Badge(containerColor = Color(0xFFFFD54F), contentColor = Color.Black) {
                                // Caps the badge text so it stays narrow. For example, 150 unread
                                // shows "99+" and 42 shows "42".
                                Text(if (unreadCount > 99) "99+" else unreadCount.toString())
                            }
                        },
                    ) {
                        // This is the same icon as in the no-badge branch, wrapped so the badge
                        // can overlay it.
                        Icon(Icons.Outlined.NotificationsNone, contentDescription = "Notificaciones", tint = Color.White)
                    }
                } else {
                    Icon(Icons.Outlined.NotificationsNone, contentDescription = "Notificaciones", tint = Color.White)
                }
            }
            IconButton(
                onClick = { menu = true },
                modifier = Modifier.semantics(mergeDescendants = false) {
                    // Gives the avatar button an accessible label, since the avatar itself carries
                    // no text description here.
                    contentDescription = "Cuenta"
                },
                content = {
                    ProfileAvatar(account?.avatar.orEmpty(), account?.name.orEmpty(), sizeDp = 34)
                },
            )
            DropdownMenu(
                expanded = menu,
                onDismissRequest = { menu = false },
                modifier = Modifier.width(282.dp),
                shape = RoundedCornerShape(16.dp),
                containerColor = MaterialTheme.colorScheme.surface,
            ) {
                // Matches the 282dp menu width so the account row spans the whole menu.
                val cardWidth = 282.dp
                // Shared by the account row and both dividers so their edges line up.
                val cardInset = 10.dp
                Column(
                    modifier = Modifier.padding(vertical = 2.dp),
                ) {
                    // The name and email header appears only with an account. A null account still
                    // gets the settings, plan, help and logout items.
                    account?.let {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .width(cardWidth)
                                .padding(horizontal = cardInset, vertical = 4.dp),
                        ) {
                            // The 46dp avatar matches the text column's minimum height below, so
                            // the two text lines centre against the avatar.
                            ProfileAvatar(it.avatar, it.name, sizeDp = 46)
                            Spacer(Modifier.width(14.dp))
                            // weight(1f) gives the text the width left after the avatar and
                            // spacer, which lets long names and emails ellipsize.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 46.dp),
                                verticalArrangement = Arrangement.Center,
                            ) {
                                Text(
                                    text = it.name,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    text = it.email,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    HorizontalDivider(Modifier.padding(vertical = 4.dp, horizontal = cardInset))
                    // Each item closes the menu before running its action, so the dropdown is
                    // already dismissed when the action runs.
                    listOf(
                        Triple(Icons.Outlined.Settings, "Ajustes plataforma", onSettings),
                        Triple(Icons.Outlined.Payment, "Ver plan", onPlan),
                        Triple(Icons.AutoMirrored.Outlined.HelpOutline, "Ayuda y soporte", onHelp),
                    ).forEach { (icon, label, action) ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = label,
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                            leadingIcon = { Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp)) },
                            onClick = { menu = false; action() },
                        )
                    }
                    // A divider separates logout from the ordinary actions.
                    HorizontalDivider(Modifier.padding(vertical = 4.dp, horizontal = cardInset))
                    // Logout is drawn in the error colour and likewise closes the menu before
                    // calling onLogout.
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = "Cerrar sesión",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                        leadingIcon = {
                            Icon(
                                Icons.AutoMirrored.Outlined.Logout,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.error,
                                modifier = Modifier.size(22.dp),
                            )
                        },
                        onClick = { menu = false; onLogout() },
                    )
                }
            }
        },
    )

    // This branch menu lives outside the TopAppBar and opens only through onBranch, that is, by an
    // owner tapping the title.
    DropdownMenu(
        expanded = branchMenuOpen,
        onDismissRequest = { branchMenuOpen = false },
    ) {
        // Lists every branch in the context and bolds the one whose id matches the active branch.
        // A null context or an empty list yields no entries.
        branchContext?.branches.orEmpty().forEach { branch ->
            DropdownMenuItem(
                text = { Text(branch.name, fontWeight = if (branch.id == branchContext?.branch?.id) FontWeight.Bold else FontWeight.Normal) },
                onClick = {
                    branchMenuOpen = false
                    onBranchSelected(branch)
                },
            )
        }
        // Creation is offered to owners only, repeating the check that guards opening the menu.
        if (branchContext?.owner == true) {
            HorizontalDivider()
            // Closes the menu first, then raises the dialog, so the two never show together.
            DropdownMenuItem(
                text = { Text("Crear sucursal") },
                onClick = {
                    branchMenuOpen = false
                    createBranchVisible = true
                },
            )
        }
    }
    // The dialog is composed only while createBranchVisible is true.
    if (createBranchVisible) {
        // Because these are remembered inside the if, they are dropped when the dialog closes, and
        // a reopened dialog starts with empty fields.
        var name by remember { mutableStateOf("") }
        var location by remember { mutableStateOf("") }
        // Crear is enabled only when the name has a non-blank character, so "  " keeps it
        // disabled. The untrimmed name and the location, which may be empty, go to onCreateBranch
        // after the dialog hides. Cancel or an outside tap hides it without a callback.
        AlertDialog(
            onDismissRequest = { createBranchVisible = false },
            title = { Text("Crear sucursal") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A single-line field, so the branch name cannot contain line breaks typed
                    // through the keyboard's enter key.
                    OutlinedTextField(name, { name = it }, label = { Text("Nombre de sucursal") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // The location is optional and has no effect on whether Crear is enabled.
                    OutlinedTextField(location, { location = it }, label = { Text("Ubicación opcional") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        createBranchVisible = false
                        onCreateBranch(name, location)
                    },
                    enabled = name.trim().isNotEmpty(),
                ) { Text("Crear") }
            },
            dismissButton = { TextButton(onClick = { createBranchVisible = false }) { Text("Cancelar") } },
        )
    }
}
