/*
 * Renders the analytics upsell shown to plans without Impulsa: a promo card with one locked bar
 * chart and an upgrade button, then a two-column preview of two more locked charts.
 * ImpulsaStatistics reads three base64 PNG strings and an "empty" flag from the optional preview
 * JSON and hands each string to LockedChart, which decodes it and falls back to a placeholder
 * line. No state lives here; the caller toggles loading and supplies new preview objects, and
 * recomposition redraws.
 */
package com.quameria.businessstarter.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Gate de analytics para planes sin Impulsa: una card Impulsa que promociona el upgrade (CTA → [onPlan])
 * + minicharts con candado ("vista previa") decodificados de [preview].
 *
 * UI pura (sin concurrencia/estado): el caller posee datos/loading/IO.
 */
@Composable
fun ImpulsaStatistics(
    title: String,
    onPlan: () -> Unit,
    preview: JSONObject? = null,
    detail: String = "Ventas por día, productos más vendidos y horas de mayor actividad.",
    loading: Boolean = false,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // ── Card Impulsa (promo + CTA) ───────────────────────────────────────
        Surface(shape = RoundedCornerShape(22.dp), color = Color(0xFFF2F5FA), border = BorderStroke(1.dp, Color(0xFFE8E6ED))) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the title all spare width, so the crown and the " Impulsa"
                    // label stay pinned to the right edge however long the title is.
                    Text(title, color = VInk, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    SoftlyIcon(SoftlyAsset.CROWN, modifier = Modifier.size(20.dp), contentDescription = null)
                    Text(" Impulsa", color = VWine, style = MaterialTheme.typography.labelMedium)
                }
                // A null preview passes null, and a preview without "barsPng" passes optString's
                // default; LockedChart's blank check sends both cases to the placeholder.
                LockedChart(preview?.optString("barsPng"), Modifier.fillMaxWidth().height(130.dp), loading)
                Text("Desbloquea tus reportes gráficos", color = VInk, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(detail, color = Color(0xFF65718A), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                // optBoolean yields false for a missing key, so the notice appears only when the
                // preview explicitly sets "empty" to true.
                if (preview != null && preview.optBoolean("empty")) {
                    Text("Aún no hay datos en este período.", color = VWine, style = MaterialTheme.typography.labelSmall)
                }
                // The button only invokes onPlan; what the upgrade flow does is left to the
                // caller.
                Button(
                    onClick = onPlan,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = VWine, contentColor = Color.White),
                    border = BorderStroke(1.dp, Color(0xFFD4AF37)),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Conviértete en Impulsa") }
            }
        }

        // ── Vista previa + candado ───────────────────────────────────────────
        Text("Vista previa", color = VInk, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each pair maps a visible label to the preview key holding its PNG; both surfaces
            // take weight(1f), so the two charts split the row evenly.
            listOf("Tendencia" to "hoursPng", "Distribución" to "productsPng").forEach { (label, key) ->
                Surface(shape = RoundedCornerShape(16.dp), color = Color(0xFFF2F5FA), modifier = Modifier.weight(1f)) {
                    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(label, color = VInk, style = MaterialTheme.typography.labelMedium)
                        LockedChart(preview?.optString(key), Modifier.fillMaxWidth().height(110.dp), loading)
                    }
                }
            }
        }
    }
}

/** Minichart (PNG del reporte decodificado) o placeholder + overlay de candado. Preview → no bloqueante. */
@Composable
private fun LockedChart(encoded: String?, modifier: Modifier, loading: Boolean) {
    // Keyed on encoded, so decoding runs only when the string changes, not on every recomposition
    // such as a loading toggle.
    val bitmap = remember(encoded) {
        if (encoded.isNullOrBlank()) null
        else runCatching {
            val b = Base64.decode(encoded, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(b, 0, b.size)?.asImageBitmap()
        }.getOrNull()
    }
    // Box children stack in order, so the spinner or translucent surface below is drawn centered
    // on top of the chart or placeholder.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            // Fit (no Crop): la imagen entera cabe en la caja sin recortarse.
            Image(bitmap, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        } else {
            // Placeholder hasta que cargue el preview: línea discreta.
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Full-width baseline at 85% of the height: in a box 200 px tall it runs at y =
                // 170 px from x = 0 to the right edge.
                drawLine(Color(0xFFE2E7EF), Offset(0f, size.height * 0.85f), Offset(size.width, size.height * 0.85f), strokeWidth = 2.dp.toPx())
            }
        }
        // While loading, a 26dp spinner sits over the chart center; otherwise a rounded white
        // surface at 85% opacity is layered there instead.
        if (loading) CircularProgressIndicator(modifier = Modifier.size(26.dp), color = VWine)
        else Surface(shape = RoundedCornerShape(10.dp), color = Color.White.copy(alpha = 0.85f)) { }
    }
}
