package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.auth.AccountRecord

// Builds the content of the account dropdown menu in the top bar.
// Each action closes the menu before running its callback.
@Composable
private fun ColumnScope.AccountDropdownContent(
    menu: MutableState<Boolean>,
    account: AccountRecord?,
    onHelp: () -> Unit,
    onPlan: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    // This header card has no click handler. It only shows the current account, and the actions
    // follow below it.
    Surface(
        shape = RoundedCornerShape(13.dp),
        color = Color(0xFFF5F6F8),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // With no account, the avatar gets an empty string and the same short label used in
            // the name line below.
            ProfileAvatar(account?.avatar.orEmpty(), accountShortLabel(account), 37)
            // weight(1f) gives the text column only the width left after the avatar and spacing,
            // so long names and emails are cut with an ellipsis instead of pushing the row wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    accountShortLabel(account),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A null account or email shows an empty line here rather than removing it.
                Text(
                    account?.email.orEmpty(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    AccountDropdownAction(SoftlyAsset.SETTINGS, "Configuración", "Cuenta y preferencias") {
        menu.value = false
        onSettings()
    }
    AccountDropdownAction(SoftlyAsset.CROWN, "Mi plan", "Plan y beneficios") {
        menu.value = false
        onPlan()
    }
    AccountDropdownAction(SoftlyAsset.HELP, "Centro de ayuda", "Soporte y preguntas") {
        menu.value = false
        onHelp()
    }
    HorizontalDivider(
        color = MaterialTheme.colorScheme.outlineVariant,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
    )
    // Logout sits below the divider and is the only action marked danger.
    AccountDropdownAction(SoftlyAsset.PROFILE, "Cerrar sesión", "Salir de esta cuenta", danger = true) {
        menu.value = false
        onLogout()
    }
    Spacer(Modifier.height(9.dp))
}
