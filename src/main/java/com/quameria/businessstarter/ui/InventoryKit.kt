package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quameria.businessstarter.food.FoodController
import com.quameria.businessstarter.shared.ItemType
import java.math.BigDecimal
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

// The shared pieces of the inventory screens: notes, choices, badges, labels and the inventory read.

/** A quiet explanatory note inside an inventory window. */
@Composable
fun InventoryNote(text: String) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), Color(0xFFF7F8FA)) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Outlined.Info, null, Modifier.size(18.dp), tint = VWine)
            Text(text, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A tappable option: icon, title, its detail and a chevron. */
@Composable
fun InventoryChoice(title: String, detail: String, icon: ImageVector, onClick: () -> Unit) {
    Surface(onClick, Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color(0xFFF6E9EF)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(icon, null, tint = VWine)
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(detail, style = MaterialTheme.typography.bodySmall)
            }
            Icon(Icons.Outlined.ChevronRight, null)
        }
    }
}

@Composable
fun VIcon(icon: ImageVector, description: String) = Icon(icon, description, Modifier.size(20.dp))

/** A round tinted badge around an icon. */
@Composable
fun CashBadge(icon: ImageVector, tint: Color) {
    Surface(shape = RoundedCornerShape(50), color = tint.copy(alpha = .1f)) {
        Icon(icon, null, Modifier.padding(8.dp).size(18.dp), tint = tint)
    }
}

/** One line that shrinks its type until it fits. */
@Composable
fun AutoSizeText(text: String) =
    Text(text, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center, fontSize = if (text.length > 14) 13.sp else 15.sp)

@Composable
fun HugeText(text: String) = Text(text, fontSize = 22.sp, fontWeight = FontWeight.Bold)

@Composable
fun CatalogPageButtonPrevious() = Text("Anterior")

@Composable
fun CatalogPageButtonNext() = Text("Siguiente")

@Composable
fun PreviewLabel() = Text("Revisar intervalo")

@Composable
fun ConfirmLabel() = Text("Confirmar conciliación")

/** A decimal money text from the server as dollars; text that is not a number stays as given. */
fun stockMoney(value: String): String = value.toBigDecimalOrNull()?.let { money(it.movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).toLong()) } ?: value

/** The kardex name of a movement type. */
fun movementLabel(type: String): String = when (type.uppercase()) {
    "PURCHASE", "PURCHASE_RECEIPT" -> "Compra"
    "SALE", "SALE_ISSUE" -> "Venta"
    "TRANSFER_SHIP" -> "Traslado enviado"
    "TRANSFER_RECEIPT" -> "Traslado recibido"
    "REVERSAL" -> "Reversión"
    "COUNT", "COUNT_ADJUSTMENT" -> "Conteo"
    "ADJUSTMENT" -> "Ajuste"
    "WASTE" -> "Merma"
    "TRANSFORMATION_INPUT" -> "Consumo de producción"
    "TRANSFORMATION_OUTPUT" -> "Producción"
    "MANUAL_FINISHED" -> "Producción manual"
    else -> type.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** A quantity above zero in thousandths, or the message that says what to type. */
fun positiveQuantity(text: String): Long =
    parseQuantityMicro(text)?.takeIf { it > 0 } ?: throw IllegalArgumentException("Escribe una cantidad mayor que cero, con hasta tres decimales.")

/** Cents of a price of zero or more, or the message that says what to type. */
fun validMoney(text: String): Long =
    parseMoneyCents(text)?.takeIf { it >= 0 } ?: throw IllegalArgumentException("Escribe un precio válido, con hasta dos decimales.")

internal val ItemType.displayName: String get() = itemTypeLabel(this)

/** Reads /v1/mobile-inventory/[path] through the food controller; a stale answer never arrives and the caller's effect cancels it. */
internal suspend fun inventoryRead(controller: FoodController, path: String, filters: Map<String, String>): Result<JSONObject> =
    suspendCancellableCoroutine { continuation ->
        controller.readInventory("/v1/mobile-inventory/$path", filters) { if (continuation.isActive) continuation.resume(it) }
    }
