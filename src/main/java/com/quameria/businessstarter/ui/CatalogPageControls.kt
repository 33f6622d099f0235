/*
 * Draws a centered "page / pages" label between previous and next buttons, reporting the requested
 * zero-based page through onPage; the caller holds the current page and passes it back.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/** Previous/next paging for lists of ten items per page; hidden when everything fits on one page. */
@Composable
fun CatalogPageControls(page: Int, total: Int, onPage: (Int) -> Unit) {
    if (total <= 10) return
    Row(
        Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = { onPage(page - 1) }, enabled = page > 0) {
            CatalogPageButtonPrevious()
        }
        // With total 25, (25 + 9) / 10 rounds up to 3, so page 0 shows 1 / 3.
        Text(
            "${page + 1} / ${((total + 9) / 10).coerceAtLeast(1)}",
            Modifier.weight(1f),
            textAlign = TextAlign.Center,
        )
        // With total 25, next is disabled on page 2, since 30 is not below 25.
        TextButton(onClick = { onPage(page + 1) }, enabled = (page + 1) * 10 < total) {
            CatalogPageButtonNext()
        }
    }
}
