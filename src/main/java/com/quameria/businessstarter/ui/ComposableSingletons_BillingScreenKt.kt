/*
 * Provides the fixed pieces of composable content that the billing screen passes into its layouts:
 * a notice row, short button labels, the paid-plan header cell, the plan comparison table and the
 * support button's row content. Each piece is stored once as a lambda, so callers reuse the same
 * instance instead of building a new one. The comparison table is built from other parts here. It
 * plugs the header-cell lambda into a Surface and draws one row per entry of planBenefits. All
 * pieces draw with the shared BillingWine, BillingInk and BillingGold colors.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.HeadsetMic
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Shared composable content blocks used by the billing screen.
object `ComposableSingletons$BillingScreenKt` {

    // Notice that the subscription is managed outside the app.
    internal val `lambda$-931820027`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(13.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative: contentDescription is null, so screen readers skip it and
            // only the sentence beside it is read.
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                tint = BillingWine
            )
            // The weight(1f) modifier gives the text whatever width the 21dp icon and the 10dp gap
            // leave, so a long sentence wraps instead of pushing the row wider than the screen.
            Text(
                text = "Tu suscripción se administra fuera de la aplicación.",
                modifier = Modifier.weight(1f),
                color = BillingWine,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * Uses a RowScope receiver so it can fill a content slot laid out as a Row. It only sets the
     * label text and its wine color.
     */
    internal val `lambda$1227660136`: @Composable RowScope.() -> Unit = {
        Text(text = "Volver a consultar", color = BillingWine)
    }

    // Header cell of the paid plan column.
    internal val `lambda$-1728388839`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.width(102.dp).heightIn(min = 46.dp).padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Drawn to the left of the label, since the row centers both children horizontally.
            FloatingCrown(37)
            // The maxLines = 1 setting keeps the label on one line, because the cell is fixed at
            // 102dp wide with 6dp of padding on each side.
            Text(
                text = "Impulsa",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }

    // Comparison table between the free and the paid plan.
    internal val `lambda$-1683369180`: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(horizontal = 13.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Conoce las diferencias entre planes",
                modifier = Modifier.fillMaxWidth(),
                color = BillingInk,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = "Lo esencial y las herramientas para dar el siguiente paso.",
                modifier = Modifier.fillMaxWidth(),
                color = BillingWine,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            // Separates the subtitle from the column headers.
            Spacer(Modifier.height(8.dp))
            // The header row lines up with the benefit rows below it. Both have a weighted filler,
            // then a 50dp free column, then a 102dp paid column. Because of this, each label sits
            // above its column whatever the screen width.
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 55.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(Modifier.weight(1f))
                Box(
                    modifier = Modifier.width(50.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Free",
                        color = BillingInk,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
                // Uses the paid-plan header lambda as its content. That lambda fixes the width at
                // 102dp, which matches the highlighted box in every benefit row.
                Surface(
                    shape = RoundedCornerShape(15.dp),
                    color = BillingWine,
                    border = BorderStroke(1.dp, BillingGold),
                    content = `lambda$-1728388839`
                )
            }
            // Draws one row per benefit, in list order. If the list is empty, only the title,
            // subtitle and column headers appear.
            planBenefits.forEachIndexed { index, benefit ->
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 47.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The benefit name takes the width left after the 152dp of plan columns, and
                    // wraps onto more lines if it needs to.
                    Text(
                        text = benefit.name,
                        modifier = Modifier.weight(1f).padding(top = 7.dp, end = 6.dp, bottom = 7.dp),
                        color = BillingWine,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Gets the benefit's free value and the same 50dp width as the "Free" header
                    // above it.
                    PlanPresence(benefit.free, Modifier.width(50.dp))
                    // Modifier order matters here. Padding comes before clip and background, so
                    // the tinted rounded area is inset 2dp at top and bottom, which leaves a gap
                    // between the highlights of adjacent rows. The heightIn modifier comes last,
                    // so the tinted area is at least 42dp tall and the box is at least 46dp tall.
                    Box(
                        modifier = Modifier
                            .width(102.dp)
                            .padding(vertical = 2.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFFF7EAF0))
                            .heightIn(min = 42.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        PlanPresence(benefit.impulsa, Modifier.fillMaxWidth())
                    }
                }
                // Dividers go only between rows. For example, with three benefits, a divider
                // follows index 0 and index 1 but not index 2.
                if (index != planBenefits.lastIndex) {
                    // The gold divider is drawn at 17% alpha so it stays faint.
                    HorizontalDivider(color = BillingGold.copy(alpha = 0.17f))
                }
            }
            // Adds space at the bottom of the table.
            Spacer(Modifier.height(6.dp))
        }
    }

    // Content of the support button.
    internal val `lambda$-1865438811`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.HeadsetMic,
            contentDescription = null,
            modifier = Modifier.size(23.dp)
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = "¿Necesitas ayuda?",
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
    }

    /**
     * No color is set, so the text uses the content color of whatever slot hosts it.
     */
    internal val `lambda$1989839612`: @Composable RowScope.() -> Unit = {
        Text(text = "Ver mi plan")
    }
}
