package com.quameria.businessstarter.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Colour constants and the stacked bar that draws the sales and expenses split for the weekly section.
private val HomeSales512 = Color(0xFF800020)
private val HomeExpenses512 = Color(0xFF26303B)
private val HomeTrack512 = Color(0xFFF0F1F5)

@Composable
private fun HomeStackedBar512(salesCents: Long?, expensesCents: Long?, maxTotal: Long) {
    val s = homeStackedRatios512(salesCents, expensesCents, maxTotal)
    val radius = RoundedCornerShape(5.dp)
    // Bottom alignment makes the filled part grow upward from the base of the 135dp track.
    Box(
        modifier = Modifier.width(26.dp).height(135.dp).clip(radius).background(HomeTrack512),
        contentAlignment = Alignment.BottomCenter,
    ) {
        if (s.heightFraction > 0f) {
            // The second clip rounds the top corners of the filled part too.
            Box(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(s.heightFraction).clip(radius),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // Expenses come first, so they sit on top and sales sit at the bottom. Weights are
                // relative: fractions 0.25 and 0.75 split the filled height 1:3.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Compose rejects a weight of zero or less, so each segment is only added when
                    // its fraction is positive.
                    if (s.expensesFraction > 0f) {
                        Box(
                            modifier = Modifier.fillMaxWidth().weight(s.expensesFraction)
                                .background(HomeExpenses512),
                        )
                    }
                    if (s.salesFraction > 0f) {
                        Box(
                            modifier = Modifier.fillMaxWidth().weight(s.salesFraction)
                                .background(HomeSales512),
                        )
                    }
                }
            }
        }
    }
}
