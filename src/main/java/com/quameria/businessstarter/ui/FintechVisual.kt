/*
 * Shared Compose pieces for a light, card-style screen: a fixed color palette, a section header, a
 * bordered panel, a half-ring usage gauge and a labeled money figure. The section header and panel
 * only arrange content that callers pass in. The gauge and the money metric turn Long amounts into
 * drawn arcs and text. The composables below read these palette values directly, not MaterialTheme
 * colors, so editing a value restyles each place that uses it.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal val So50Ink = Color(0xFF20242E)
internal val So50Muted = Color(0xFF68707C)
internal val So50Wine = Color(0xFF800020)
internal val So50Rose = Color(0xFFF8EFF3)
internal val So50Line = Color(0xFFE7E9EE)
internal val So50Green = Color(0xFF16784F)

/**
 * The title takes all leftover row width through weight(1f), so the optional end slot sits at its
 * natural size on the right edge. A detail that is empty or only whitespace drops the subtitle
 * line entirely.
 */
@Composable
internal fun So50Section(
    title: String,
    detail: String = "",
    end: (@Composable () -> Unit)? = null
) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = So50Ink
            )
            end?.invoke()
        }
        if (detail.isNotBlank()) {
            Text(
                detail,
                style = MaterialTheme.typography.bodySmall,
                color = So50Muted
            )
        }
    }
}

/**
 * Content runs in a ColumnScope, so children can use weight and alignment modifiers. The 17dp
 * padding lies inside the border, and 11dp separates each child.
 */
@Composable
internal fun So50Panel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(22.dp),
        color = Color.White,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, So50Line)
    ) {
        Column(
            Modifier.padding(17.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
            content = content
        )
    }
}

@Composable
internal fun So50SemiGauge(
    used: Long,
    total: Long,
    label: String,
    modifier: Modifier = Modifier,
    onDark: Boolean = false
) {
    // A total of zero or less draws nothing, which also keeps the division below from dividing by
    // zero.
    if (total <= 0L) return
    // A negative used amount counts as zero. The ratio is left unclamped so an over-budget state
    // can still be detected below.
    val ratio = used.coerceAtLeast(0L).toDouble() / total.toDouble()
    // The percent is truncated and not clamped. For example, used 150 of total 100 shows "150%",
    // and used 1 of total 300 (0.33%) shows "0%".
    val percent = (ratio * 100.0).toInt()
    // Only the drawn sweep is clamped to 0..1, so 150% still fills exactly the half ring.
    val progress = ratio.toFloat().coerceIn(0f, 1f)
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(1.dp)
    ) {
        // With a 150dp width and a 13dp stroke, the arc square is 137dp with its center 75dp down.
        // The round caps then reach about 81.5dp, which fits inside the 84dp height.
        Box(Modifier.width(150.dp).height(84.dp), contentAlignment = Alignment.BottomCenter) {
            Canvas(Modifier.fillMaxSize()) {
                val stroke = 13.dp.toPx()
                // Square bounds from the width, so the top half forms a semicircle
                val arc = Size(size.width - stroke, size.width - stroke)
                // Insetting by half the stroke keeps the stroke's outer edge on the canvas edge
                // instead of clipping it.
                val topLeft = Offset(stroke / 2f, stroke / 2f)
                // The background track runs 180° clockwise from the left end, over the top, to the
                // right end.
                drawArc(
                    color = if (onDark) Color.White.copy(alpha = .24f) else So50Line,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arc,
                    style = Stroke(stroke, cap = StrokeCap.Round)
                )
                // Zero usage skips the second arc, leaving only the track.
                if (progress > 0f) {
                    drawArc(
                        color = when {
                            // The over-budget check comes first, so it overrides the onDark color.
                            ratio > 1.0 -> Color(0xFFB53B50)
                            onDark -> Color(0xFFFFD4E1)
                            else -> So50Wine
                        },
                        startAngle = 180f,
                        sweepAngle = 180f * progress,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arc,
                        style = Stroke(stroke, cap = StrokeCap.Round)
                    )
                }
            }
            // Bottom-center alignment puts the percent inside the arc's hollow.
            Text(
                "$percent%",
                modifier = Modifier.padding(bottom = 1.dp),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = if (onDark) Color.White else So50Ink
            )
        }
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = if (onDark) Color.White.copy(alpha = .76f) else So50Muted,
            maxLines = 2
        )
    }
}

@Composable
internal fun So50MoneyMetric(
    label: String,
    value: Long,
    color: Color,
    modifier: Modifier = Modifier,
    sign: Boolean = false
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = So50Muted)
        // A "+" is added only when sign is true and the value is strictly positive. Zero and
        // negative values get no prefix from this code.
        Text(
            "${if (sign && value > 0L) "+" else ""}${money(value)}",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = color,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
