package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Inicio del día UTC en epoch millis, o null si la fecha no es ISO válida.
 *  El calendario trabaja con días en UTC. */
fun salesDayMillis(iso: String): Long? =
    runCatching {
        // An empty or malformed string makes parse throw, which becomes null. The picker then
        // opens with nothing selected. Example: "2024-03-05" gives 1709596800000.
        LocalDate.parse(iso).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    }.getOrNull()

/**
 * Convierte la selección del calendario en rango ISO válido o null. Reglas:
 * sin fecha inicial no hay rango, inicio anterior al año 2000 rechazado,
 * inicio posterior al final rechazado y la final tampoco puede ser futura.
 */
fun salesCalendarRange(
    start: Long?,
    end: Long?,
    today: LocalDate,
): Pair<String, String>? {
    if (start == null) return null
    // Millis are read as UTC days, matching what the picker reports and what salesDayMillis
    // produces. A local zone could shift the date by one day.
    val f = Instant.ofEpochMilli(start).atZone(ZoneOffset.UTC).toLocalDate()
    // A missing end date reuses the start, so one tapped day yields a one-day range such as
    // ("2024-03-05", "2024-03-05").
    val t = Instant.ofEpochMilli(end ?: start).atZone(ZoneOffset.UTC).toLocalDate()
    val tooOld = f < LocalDate.of(2000, 1, 1)
    val reversed = f > t
    val future = t > today
    // Out-of-bounds selections become null rather than being clamped. Both ends are inclusive, so
    // 2000-01-01 and today are accepted.
    if (tooOld || reversed || future) return null
    // LocalDate.toString yields yyyy-MM-dd for these years, so the pair parses back through
    // salesDayMillis and LocalDate.parse.
    return f.toString() to t.toString()
}

@Composable
fun SalesCalendar(
    from: String,
    to: String,
    today: LocalDate,
    onDismiss: () -> Unit,
    onApply: (String, String) -> Unit,
) {
    val state = rememberDateRangePickerState(
        initialSelectedStartDateMillis = salesDayMillis(from),
        initialSelectedEndDateMillis = salesDayMillis(to),
        // Abre directamente en el mes del `from`.
        initialDisplayedMonthMillis = salesDayMillis(from),
        // Años seleccionables: desde 2000 hasta el año actual.
        yearRange = 2000..today.year,
        // Acota fechas elegibles: nada anterior al año 2000 ni posterior a hoy.
        selectableDates =
            object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                    val d = Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneOffset.UTC).toLocalDate()
                    // These bounds must stay in step with the tooOld and future checks in
                    // salesCalendarRange and with yearRange. Otherwise a date the picker
                    // accepts would leave Aplicar disabled.
                    return d >= LocalDate.of(2000, 1, 1) && d <= today
                }
            },
    )

    // This is recomputed on every recomposition from the picker state. The summary text and the
    // Aplicar button read the same value, so they always agree.
    val range = salesCalendarRange(state.selectedStartDateMillis, state.selectedEndDateMillis, today)
    val pattern = remember { DateTimeFormatter.ofPattern("dd/MM/yyyy") }

    Dialog(
        onDismissRequest = onDismiss,
        // El ancho no es el por defecto de la plataforma: lo fija el Surface
        // con `fillMaxWidth(0.96f)`.
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
            ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                // Altura adaptativa a la pantalla
                .fillMaxHeight(0.9f)
                .imePadding()
                .testTag("sales-calendar"),
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column {
                Column(
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                ) {
                    Text(
                        "Elige un día o un rango",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text =
                            range
                                ?.let { (f, t) ->
                                    "${LocalDate.parse(f).format(pattern)} — ${LocalDate.parse(t).format(pattern)}"
                                }
                                ?: "Selecciona la fecha inicial y la final",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                HorizontalDivider()
                DateRangePicker(
                    state = state,
                    // El calendario es el único integrante de la Column con peso
                    // → se estira para llenar el resto del diálogo.
                    modifier =
                        Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                    title = null,
                    headline = null,
                    showModeToggle = false,
                )
                HorizontalDivider()
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Cancelar antes que Aplicar; esta fila queda fija abajo
                    // mientras el calendario toma el espacio restante.
                    TextButton(
                        onClick = onDismiss,
                    ) { Text("Cancelar") }
                    Spacer(Modifier.width(8.dp))
                    Button(
                        modifier = Modifier.testTag("sales-calendar-apply"),
                        enabled = range != null,
                        onClick = {
                            range?.let { (f, t) -> onApply(f, t) }
                        },
                    ) { Text("Aplicar") }
                }
            }
        }
    }
}
