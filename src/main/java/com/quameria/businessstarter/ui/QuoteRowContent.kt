/*
 * Renders one quote as a card whose fields are all read from a JSONObject: a header with the quote
 * number and a copy button, the customer name, a validity line beside the total, and a status
 * line. Missing keys are read as an empty string or zero rather than failing.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Invoking an instance through its operator invoke draws the card, so a caller writes
 * QuoteRowContent(quote, clipboard)().
 */
@Suppress("FunctionName")
class QuoteRowContent(
    private val quote: JSONObject,
    private val clipboard: ClipboardManager,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Description, null, tint = VWine, modifier = Modifier.size(22.dp))
                Spacer(Modifier.width(8.dp))
                // The weight takes the leftover row width, which pushes the copy button to the
                // right edge.
                Text(quote.optString("number"), color = VWine, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Keying remember on clipboard and quote keeps one click lambda across
                // recompositions until either changes; it copies the raw number string.
                IconButton(onClick = remember(clipboard, quote) { { clipboard.setText(AnnotatedString(quote.optString("number"))) } }) {
                    Icon(Icons.Outlined.ContentCopy, "Copiar Cotización", tint = VWine)
                }
            }
            Text(quote.optString("customerName"), color = VInk, fontWeight = FontWeight.SemiBold)
            Row {
                // A blank validUntil, which includes a missing key, shows the placeholder;
                // otherwise the text is "Hasta " plus the displayDate result.
                Text(
                    if (quote.optString("validUntil").isBlank()) "Vigencia sin registrar" else "Hasta ${displayDate(quote.optString("validUntil"))}",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                // optLong returns 0 for a missing or non-numeric value, so money(0) is shown then.
                Text(money(quote.optLong("totalCents")), fontWeight = FontWeight.Bold)
            }
            Row {
                // A PENDING quote with a blank validUntil reads "Requiere vigencia" instead of its
                // quoteStatus label. Any PENDING quote is green, and every other state is wine.
                Text(
                    if (quote.optString("state") == "PENDING" && quote.optString("validUntil").isBlank()) "Requiere vigencia" else quoteStatus(quote.optString("state")),
                    Modifier.weight(1f),
                    color = if (quote.optString("state") == "PENDING") VGreen else VWine,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The chevron is decorative and has no content description.
                Icon(Icons.Outlined.ChevronRight, null, tint = VWine)
            }
        }
    }
}
