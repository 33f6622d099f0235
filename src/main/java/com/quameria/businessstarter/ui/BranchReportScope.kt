/*
 * Renders a picker that lets an owner switch report data between a single branch and a
 * consolidated "ALL" view. The organization context and the current scope come from the
 * BranchReportScopeAccess provided through LocalBranchReportScope. scopeLabel turns the scope into
 * display text, and a menu tap writes the chosen id back through access.select. The composable
 * draws nothing when there is no context or the user may not switch, so callers can place it
 * unconditionally. Whether the menu is open is kept locally in each composition.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.organization.OrganizationContext

/**
 * When no provider is present, readers get a fresh BranchReportScopeAccess instead of an error.
 * Because it is a static local, changing the provided value recomposes the whole provided subtree
 * rather than only the readers.
 */
val LocalBranchReportScope = staticCompositionLocalOf<BranchReportScopeAccess> {
    BranchReportScopeAccess()
}

/**
 * Maps reportScope to text. "ALL" gives the consolidated label. An unknown id or a matrix branch
 * gives "Sucursal Matriz". Any other branch gets a "Sucursal " prefix unless its name already
 * starts with one, ignoring case, so "Centro" becomes "Sucursal Centro" while "sucursal Norte"
 * stays as it is.
 */
private fun scopeLabel(context: OrganizationContext): String {
    if (context.reportScope == "ALL") return "Todas · Consolidado"
    val branch = context.branches.firstOrNull { it.id == context.reportScope }
    // A stale or unmatched scope id falls back to the matrix label rather than failing. The lookup
    // uses the unfiltered list, so inactive branches still resolve to their own names.
    if (branch == null || branch.matrix) return "Sucursal Matriz"
    val name = branch.name
    return if (name.startsWith("Sucursal ", ignoreCase = true)) name else "Sucursal $name"
}

@Composable
fun BranchReportScopeSelector(modifier: Modifier = Modifier, compact: Boolean = false) {
    val access = LocalBranchReportScope.current
    val context = access.context ?: return
    // Only active branches become menu options, even though scopeLabel searches every branch.
    val branches = context.branches.filter { it.active }
    // This is true only when the operational branch is itself an active matrix branch. An owner
    // working from an ordinary branch therefore never sees the selector.
    val markedAsMatrix = context.branches.any {
        it.active && it.matrix && it.id == context.operationalBranchId
    }
    // Only owners with several active branches, operating from the active matrix, can switch the view.
    if (!context.owner || branches.size <= 1 || !markedAsMatrix) return
    var expanded by remember { mutableStateOf(false) }

    Box(modifier.fillMaxWidth()) {
        // The compact variant is a one-line chip with a 38dp minimum height. Otherwise a 48dp
        // button shows a caption above the current label.
        if (compact) {
            AssistChip(
                onClick = { expanded = true },
                label = { Text("Vista: ${scopeLabel(context)}", maxLines = 1) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 38.dp),
                leadingIcon = {
                    Icon(Icons.Outlined.Assessment, contentDescription = null)
                },
                trailingIcon = {
                    Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = null)
                },
            )
        } else {
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(15.dp),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            ) {
                Icon(Icons.Outlined.Assessment, null, Modifier.size(20.dp))
                Spacer(Modifier.width(9.dp))
                // The weight makes the label column fill the remaining row width, which pushes the
                // arrow icon to the end.
                Column(Modifier.weight(1f)) {
                    Text(
                        "Vista de datos",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        scopeLabel(context),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = "Cambiar vista")
            }
        }
        // The menu sits in the same Box as whichever trigger was drawn, so it opens anchored below
        // that trigger.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.widthIn(min = 270.dp),
        ) {
            branches.forEach { branch ->
                val selected = context.reportScope == branch.id
                // These rules repeat scopeLabel for a known branch. If one of them changes, the
                // other must change too, or the menu text and the trigger text will disagree.
                val label = if (branch.matrix) {
                    "Sucursal Matriz"
                } else if (branch.name.startsWith("Sucursal ", ignoreCase = true)) {
                    branch.name
                } else {
                    "Sucursal ${branch.name}"
                }
                // On a tap the menu closes first and then hands the branch id to access.select.
                // The selected check compares reportScope with that same id, which drives both the
                // bold text and the filled radio icon.
                DropdownMenuItem(
                    text = {
                        Text(
                            label,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        )
                    },
                    onClick = {
                        expanded = false
                        access.select(branch.id)
                    },
                    leadingIcon = {
                        Icon(
                            if (selected) {
                                Icons.Outlined.RadioButtonChecked
                            } else {
                                Icons.Outlined.RadioButtonUnchecked
                            },
                            contentDescription = null,
                        )
                    },
                )
            }
            // The consolidated option follows the divider and selects the literal "ALL", the same
            // value that scopeLabel and the checks below compare against.
            HorizontalDivider()
            DropdownMenuItem(
                text = {
                    Text(
                        "Todas · Consolidado",
                        fontWeight = if (context.reportScope == "ALL") FontWeight.Bold else FontWeight.Normal,
                    )
                },
                onClick = {
                    expanded = false
                    access.select("ALL")
                },
                leadingIcon = {
                    Icon(
                        if (context.reportScope == "ALL") {
                            Icons.Outlined.RadioButtonChecked
                        } else {
                            Icons.Outlined.RadioButtonUnchecked
                        },
                        contentDescription = null,
                    )
                },
            )
        }
    }
}
