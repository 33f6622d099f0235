/*
 * Draws one cart product row: a tappable area with the photo, name and price that calls onEdit,
 * plus quantity controls or an out-of-stock label. The controls are built once as a composable
 * lambda and placed either at the end of the main row or in a right-aligned row beneath it. The
 * choice depends on the measured inner width and the font scale. The enabled flag gates every
 * interaction, while canAdd gates only the plus button. Test tags are all keyed by id, so each
 * row's elements can be found separately.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The selected value is a unit count, and values above zero change both the tint and the controls.
 * When unavailable is true, the stock label replaces all the quantity buttons.
 */
@Composable
fun CartProductRow(
    id: String,
    name: String,
    price: Long,
    selected: Long,
    unavailable: Boolean,
    enabled: Boolean,
    canAdd: Boolean,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    onAdd: () -> Unit,
    photo: @Composable () -> Unit
) {
    // The row is tinted only while at least one unit is selected. For example, selected = 0 gives
    // white and selected = 2 gives the pink tint.
    Surface(
        color = if (selected > 0) Color(0xFFFBF2F5) else Color.White,
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth().testTag("cart-product-$id")
    ) {
        // The padding shrinks the constraints passed inward, so maxWidth is the inner width. A
        // 294dp row therefore measures 270dp and stays inline at fontScale 1.0.
        BoxWithConstraints(Modifier.padding(horizontal = 12.dp, vertical = 14.dp)) {
            // Narrow rows or large fonts move the quantity controls below the product info
            val stacked = maxWidth < 270.dp || LocalDensity.current.fontScale > 1.3f
            // The lambda lets the same controls be emitted from either placement branch without
            // duplicating them.
            val controls: @Composable () -> Unit = {
                if (unavailable) Text("Sin stock", modifier = Modifier.testTag("vender-out-of-stock-$id"), color = Color(0xFFD3464B), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                else Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // At zero selected, only the plus button shows, so the row cannot offer
                    // removing a unit it does not have.
                    if (selected > 0) {
                        OutlinedIconButton(onClick = onRemove, enabled = enabled, modifier = Modifier.size(48.dp).testTag("vender-minus-$id"), shape = CircleShape, border = BorderStroke(1.5.dp, VWine), colors = IconButtonDefaults.outlinedIconButtonColors(contentColor = VWine)) { Icon(Icons.Outlined.Remove, "Quitar una unidad de $name", modifier = Modifier.size(25.dp)) }
                        Text("×${qty(selected)}", color = VWine, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("vender-quantity-$id"))
                    }
                    // Plus needs both enabled and canAdd, so canAdd = false disables adding while
                    // minus stays usable.
                    FilledIconButton(onClick = onAdd, enabled = enabled && canAdd, modifier = Modifier.size(48.dp).testTag("vender-plus-$id"), shape = CircleShape, colors = IconButtonDefaults.filledIconButtonColors(containerColor = VWine, contentColor = Color.White)) { Icon(Icons.Outlined.Add, "Agregar una unidad de $name", modifier = Modifier.size(28.dp)) }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The edit area is disabled for unavailable products. Its weight(1f) takes
                    // only the width left after the controls, so long names wrap instead of
                    // pushing the buttons off the row.
                    Surface(onClick = onEdit, enabled = enabled && !unavailable, modifier = Modifier.weight(1f), color = Color.Transparent) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            photo()
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(name, color = VInk, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                                Text(money(price), color = VGreen, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                            }
                        }
                    }
                    if (!stacked) controls()
                }
                // Arrangement.End keeps the stacked controls aligned to the right edge, as they
                // appear when inline.
                if (stacked) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) { controls() }
            }
        }
    }
}
