/*
 * Turns JSON order documents into order cards for a sales screen, and edits cart lines one unit at
 * a time. VOrderCard reads the payment state, number, customer, time and total straight from the
 * document, and calls venderOrderGroups to build its one-line summary of the items.
 * venderOrderGroups finds each line's category in the products list and sums the quantities under
 * it. venderAdjustCart never changes the caller's JSON objects: it returns an edited copy of the
 * list. VBusinessNoticeIllustration draws a small line icon on a Canvas.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.util.Locale

/**
 * Groups keep the order in which they first appear, because linkedMapOf keeps insertion order.
 * Example: lines p1 (category "Bebidas", 2000), p2 (category "General", name "Pan", 1000) and p3
 * (category " Bebidas ", 3000) give [("Bebidas", 5000), ("Pan", 1000)].
 */
internal fun venderOrderGroups(document: JSONObject, products: List<JSONObject>): List<Pair<String, Long>> {
    data class Line(val category: String, val name: String, val microQty: Long)
    // If two products share an id, associate keeps the last one. A product with no id is stored
    // under the key "".
    val categoryById = products.associate { it.optString("id") to it.optString("category") }
    val grouped = linkedMapOf<String, Long>()
    objects(document.optJSONArray("lines"))
        .map { objectLine ->
            val category = categoryById[objectLine.optString("itemId")].orEmpty().trim()
            Line(category = category, name = objectLine.optString("name").ifBlank { "Producto" }, microQty = objectLine.optLong("quantityMicro"))
        }
        .forEach { line ->
            val heading = line.category.takeUnless { item ->
                item.isBlank() || item.lowercase(Locale.ROOT) in setOf("general", "otros", "todos")
            } ?: line.name
            // A line with no quantityMicro adds 0, but its heading still shows up in the result.
            grouped[heading] = (grouped[heading] ?: 0L) + line.microQty
        }
    return grouped.map { it.key to it.value }
}

/**
 * Increasing only looks for the last "plain" line: same itemId, blank note and the current price.
 * If there is none, a new line of 1_000 is added. Decreasing also tries the plain line first and
 * otherwise takes the last line of that product, so a line with a note or an old price can still
 * shrink. Decreasing a product that has no line returns an unchanged copy. getString and getLong
 * throw if the product has no id or no priceCents.
 */
internal fun venderAdjustCart(lines: List<JSONObject>, product: JSONObject, increase: Boolean): List<JSONObject> {
    val productId = product.getString("id")
    val price = product.getLong("priceCents")
    val matchingPlain = lines.indexOfLast { line ->
        line.optString("itemId") == productId && line.optString("note").isBlank() && line.optLong("expectedPriceCents") == price
    }
    val index = if (increase || matchingPlain >= 0) matchingPlain else lines.indexOfLast { it.optString("itemId") == productId }
    // Parsing each line from its own text makes new objects, so the put and removeAt calls below
    // never change the caller's lines.
    val mutable = lines.map { JSONObject(it.toString()) }.toMutableList()
    if (index < 0) {
        if (increase) {
            mutable += JSONObject()
                .put("itemId", productId)
                .put("name", product.getString("name"))
                .put("quantityMicro", 1_000L)
                .put("expectedPriceCents", price)
                .put("note", "")
        }
    } else {
        // getLong throws if the matched line has no quantityMicro.
        val current = mutable[index].getLong("quantityMicro")
        // Each step is 1_000. The total stops at 1_000_000_000: for example, 999_999_500 + 1_000
        // gives 1_000_000_000. A line at 500 goes down to 0, not to -500.
        val updated = if (increase) (current + 1_000L).coerceAtMost(1_000_000_000L) else (current - 1_000L).coerceAtLeast(0L)
        // A line that reaches zero is removed, so the cart never holds lines with zero quantity.
        if (updated == 0L) mutable.removeAt(index) else mutable[index].put("quantityMicro", updated)
    }
    return mutable
}

/**
 * The card's colours follow payment: only the exact value "PAID" counts as paid, and anything
 * else, including a missing value, shows "Por cobrar" in orange. Both test tags are built from the
 * document id.
 */
@Composable
internal fun VOrderCard(
    document: JSONObject,
    products: List<JSONObject>,
    onDetail: () -> Unit,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    val paid = document.optString("payment") == "PAID"
    val badgeColor = if (paid) VGreen else VOrange
    val orderNumber = document.optString("number")
    val customer = document.optString("customerName").ifBlank { "Consumidor final" }
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = badgeColor.copy(alpha = 0.045f),
        border = BorderStroke(1.dp, badgeColor.copy(alpha = 0.28f)),
        modifier = Modifier.fillMaxWidth().testTag("vender-order-" + document.optString("id")),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(orderNumber, fontWeight = FontWeight.Bold, color = VInk)
                    Text(customer, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Surface(
                    shape = RoundedCornerShape(50),
                    color = badgeColor.copy(alpha = 0.10f),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(if (paid) Icons.Outlined.CheckCircle else Icons.Outlined.Schedule, null, modifier = Modifier.size(15.dp), tint = badgeColor)
                        Text(
                            text = if (paid) "Pagado" else "Por cobrar",
                            color = badgeColor,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                IconButton(
                    onClick = onDetail,
                    modifier = Modifier.testTag("vender-order-eye-" + document.optString("id")),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Visibility,
                        contentDescription = "Ver detalle de $orderNumber",
                        tint = badgeColor,
                    )
                }
            }
            // Una línea con las unidades de cada grupo del pedido.
            val itemSummary = venderOrderGroups(document, products)
            // If the order has no lines, the summary text is left out.
            if (itemSummary.isNotEmpty()) {
                Text(
                    itemSummary.joinToString(" · ") { (name, quantity) -> "${qty(quantity)} $name" },
                    color = VInk,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A missing createdAt reaches vtime as 0.
                Text(vtime(document.optLong("createdAt")), color = Color(0xFF65718A), style = MaterialTheme.typography.labelSmall)
                // The total uses the badge colour, so it matches the payment state.
                Text(money(document.optLong("totalCents")), color = badgeColor, fontWeight = FontWeight.Bold)
            }
            // Las notas no se muestran en la tarjeta: solo se avisa que existen.
            if (objects(document.optJSONArray("lines")).any { it.optString("note").isNotBlank() }) {
                Text("Tiene notas de cocina · abre el detalle", color = VWine, style = MaterialTheme.typography.labelSmall)
            }
            // Actions passed in by the caller appear in a full-width row spaced 8dp apart. If none
            // are given, no row is drawn.
            actions?.let {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), content = it)
            }
        }
    }
}

// Ilustración neutra (no requiere imagen descargada): tienda + carrito en trazo simple.
@Composable
internal fun VBusinessNoticeIllustration() {
    Surface(shape = RoundedCornerShape(18.dp), color = Color(0xFFF2F5FB)) {
        // Padding 8dp inside the 52dp canvas leaves about 36dp to draw in. All positions are
        // fractions of that size, but the stroke widths and radii are fixed pixel values.
        Canvas(Modifier.size(52.dp).padding(8.dp)) {
            val ink = VWine
            // Carro de compras
            drawRoundRect(
                color = ink, topLeft = Offset(size.width * 0.12f, size.height * 0.28f),
                size = Size(size.width * 0.76f, size.height * 0.40f),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(6f, 6f),
                style = Stroke(width = 4f),
            )
            // The two handles start at the box's top edge (0.28) and rise towards the centre to
            // 0.10.
            drawLine(ink, Offset(size.width * 0.30f, size.height * 0.28f), Offset(size.width * 0.38f, size.height * 0.10f), strokeWidth = 4f, cap = StrokeCap.Round)
            drawLine(ink, Offset(size.width * 0.70f, size.height * 0.28f), Offset(size.width * 0.62f, size.height * 0.10f), strokeWidth = 4f, cap = StrokeCap.Round)
            // The wheels sit at 0.78 of the height, below the box's bottom edge (0.28 + 0.40 =
            // 0.68).
            drawCircle(ink, radius = 3.5f, center = Offset(size.width * 0.32f, size.height * 0.78f))
            drawCircle(ink, radius = 3.5f, center = Offset(size.width * 0.68f, size.height * 0.78f))
            // Puerta
            drawRect(
                color = ink.copy(alpha = 0.7f),
                topLeft = Offset(size.width * 0.40f, size.height * 0.45f),
                size = Size(size.width * 0.20f, size.height * 0.18f),
                style = Stroke(width = 3f),
            )
        }
    }
}
