package com.quameria.businessstarter.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val HomeMuted512 = Color(0xFF747C87)

@Composable
private fun HomePanel512(
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = Color.White,
        shadowElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier.padding(17.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
            content = content,
        )
    }
}

@Composable
private fun HomeLegend512(
    label: String,
    color: Color,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(9.dp)
                .background(color, RoundedCornerShape(3.dp)),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = label,
            color = HomeMuted512,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

fun homeStackedRatios512(salesCents: Long?, expensesCents: Long?, maxTotal: Long): HomeStackedRatios512 {
    // Null or negative amounts count as zero, so neither share can go negative.
    val sales = (salesCents ?: 0L).coerceAtLeast(0L).toDouble()
    val expenses = (expensesCents ?: 0L).coerceAtLeast(0L).toDouble()
    val total = sales + expenses
    // An empty total returns all zeros before any division, so no bar is drawn and the 0.04
    // minimum does not apply.
    if (total <= 0.0) return HomeStackedRatios512(0f, 0f, 0f)

    // Bar height relative to the largest total, kept at a small minimum so it stays visible.
    val totalRatio = (total / maxTotal.coerceAtLeast(1L).toDouble()).coerceIn(0.04, 1.0)
    // Both shares are taken of the same total, so they sum to 1. For example, sales 3000, expenses
    // 1000 and maxTotal 8000 give a total ratio of 0.5, with shares 0.75 and 0.25.
    return HomeStackedRatios512(
        totalRatio.toFloat(),
        (sales / total).toFloat(),
        (expenses / total).toFloat(),
    )
}
