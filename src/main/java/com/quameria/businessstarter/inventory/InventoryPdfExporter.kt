/*
 * Renders an InventoryReport as a multi-page PDF and writes it to a stream. PdfLayout keeps a
 * single mutable cursor made of the current page, the page number and the vertical position y.
 * render, newPage, line and draw all move that cursor. Text wraps within a 515-point column
 * starting at x 40. draw opens a new page whenever the next line would pass y 775.
 */
package com.quameria.businessstarter.inventory

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import java.math.BigDecimal

object InventoryPdfExporter {
    fun write(report: InventoryReport, out: OutputStream) {
        val document = PdfDocument()
        try {
            PdfLayout(report, document).render()
            // The finally block closes the document even when rendering or writing throws.
            document.writeTo(out)
        } finally {
            document.close()
        }
    }

    private class PdfLayout(
        val report: InventoryReport,
        val doc: PdfDocument,
    ) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var page: PdfDocument.Page? = null
        private var number = 0
        private var y = 0f

        fun render() {
            newPage()
            line(report.filters, 9f)
            line(
                if (report.includeCosts) {
                    "${report.items.size} artículos · Valor de inventario: ${BigDecimal.valueOf(report.items.sumOf { it.stockValueCents }, 2)}"
                } else {
                    "${report.items.size} artículos"
                },
                11f,
                true,
            )
            line(report.syncNote, 9f)
            y += 12f
            if (report.items.isEmpty()) line("No hay artículos para los filtros seleccionados.")
            report.items.forEach { item ->
                if (y > 625f) newPage()
                line(item.name, 12f, true)
                line("Código: ${item.details.displayCode()}", 8f)
                line("${item.details.family} · ${item.details.brand} · ${item.details.color} · ${item.flowLabel()}", 9f)
                line(
                    "Existencia ${item.stockMicro.quantity()} ${item.unitName} | Reservas ${item.reservedMicro.quantity()} | Disponible ${item.availableMicro.quantity()} | Tránsito ${item.transitMicro.quantity()}",
                    9f,
                )
                line(
                    if (report.includeCosts) {
                        "Precio ${BigDecimal.valueOf(item.salePriceCents, 2)} · Valor en stock ${BigDecimal.valueOf(item.stockValueCents, 2)}"
                    } else {
                        "Precio ${BigDecimal.valueOf(item.salePriceCents, 2)}"
                    },
                    9f,
                )
                paint.color = Color.LTGRAY
                // The divider spans the same 40 to 555 range as the text column.
                page!!.canvas.drawLine(40f, y, 555f, y, paint)
                paint.color = Color.DKGRAY
                y += 15f
            }
            if (y > 690f) newPage()
            line("Tránsito no es existencia. Valuación operativa por promedio ponderado. Preparados al vender no mantienen stock terminado. Reporte no fiscal.", 9f)
            // Finishes the last page and clears it, so it is never finished twice.
            page?.let { doc.finishPage(it) }
            page = null
        }

        private fun newPage() {
            page?.let { doc.finishPage(it) }
            number++
            page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, number).create())
            // Resets y for the header. The header lines reset paint size and typeface, which is
            // why draw sets them again after calling this.
            y = 45f
            paint.color = Color.rgb(122, 36, 69)
            line("QUAMERIA MOBILE", 12f, true)
            paint.color = Color.DKGRAY
            line(report.scope.take(140), 18f, true)
            line("${report.business.take(140)} · ${InventoryExporter.date(report.createdAt)}", 9f)
            // The page footer sits at 810, below the 775 limit, so body text never overlaps it.
            page!!.canvas.drawText("Página $number · USD", 440f, 810f, paint)
            y += 12f
        }

        private fun line(value: String, size: Float = 10f, bold: Boolean = false) {
            paint.textSize = size
            paint.typeface = if (bold) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.DEFAULT
            // Wraps greedily by words. An empty value leaves pending blank, so nothing is drawn.
            var pending = ""
            value.split(Regex("\\s+")).forEach { word ->
                val next = if (pending.isBlank()) word else "$pending $word"
                if (paint.measureText(next) > 515f && pending.isNotBlank()) {
                    draw(value = pending, size = size, bold = bold)
                    pending = word
                } else {
                    pending = next
                }
                // A single word wider than the column is cut by breakText. Forcing at least one
                // character guarantees that the loop keeps making progress.
                while (paint.measureText(pending) > 515f) {
                    val count = paint.breakText(pending, true, 515f, null).coerceAtLeast(1)
                    draw(pending.take(count), size, bold)
                    pending = pending.drop(count)
                }
            }
            if (pending.isNotBlank()) draw(pending, size, bold)
        }

        private fun draw(value: String, size: Float, bold: Boolean) {
            if (y + size > 775f) {
                newPage()
                paint.textSize = size
                paint.typeface = if (bold) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.DEFAULT
            }
            page!!.canvas.drawText(value, 40f, y, paint)
            // Advances by the font size plus 5, so a 10-point line takes 15 points.
            y += size + 5f
        }

        /**
         * Formats thousandths: 2500 gives "2.5", and 10000 gives "10" rather than "1E+1".
         */
        private fun Long.quantity() = BigDecimal.valueOf(this, 3).stripTrailingZeros().toPlainString()
    }
}
