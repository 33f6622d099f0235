/*
 * STAND-IN for the device's native PDF writer behind android.graphics.pdf.PdfDocument, which Robolectric does not
 * carry: a Robolectric shadow that keeps what the app draws on each page's Canvas (text and lines, with their size
 * and colour) and writes it as a real PDF with PDFBox. Registered for every Robolectric run in robolectric.properties.
 */
package devicestandin

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private class Mark(val text: String?, val x: Float, val y: Float, val toX: Float, val toY: Float, val size: Float, val color: Int, val bold: Boolean)

    /** The page's canvas: each text and line drawn on it is kept for [writeTo]. */
    private class PageCanvas : Canvas() {
        val marks = mutableListOf<Mark>()
        /**
         * Only this drawText overload and drawLine are kept. Rects, paths, bitmaps and the other
         * text overloads drawn on the canvas leave no trace in the PDF, unlike the real document.
         */
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            marks += Mark(text, x, y, x, y, paint.textSize, paint.color, paint.typeface?.isBold == true)
        }
        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
            marks += Mark(null, startX, startY, stopX, stopY, paint.strokeWidth, paint.color, false)
        }
    }

    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, PageCanvas>>()
    private var current: PdfDocument.Page? = null
    private var closed = false

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "Previous page not finished!" }
        val canvas = PageCanvas()
        // Pages are listed from startPage here, so getPages includes the unfinished page; the real
        // document adds a page's info only in finishPage.
        pages += info to canvas
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java, ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
            .also { current = it }
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(page === current) { "invalid page" }
        current = null
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(current == null) { "Current page not finished!" }
        PDDocument().use { pdf ->
            val regular = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            val bold = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
            for ((info, canvas) in pages) {
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat())).also(pdf::addPage)
                // PDF measures y from the bottom of the page, the canvas from its top.
                val height = info.pageHeight.toFloat()
                PDPageContentStream(pdf, page).use { content ->
                    for (mark in canvas.marks) {
                        // Alpha is dropped, and text alignment and typeface family are ignored:
                        // text is always Helvetica, bold or regular.
                        val (r, g, b) = listOf(16, 8, 0).map { shift -> (mark.color shr shift and 0xFF) / 255f }
                        if (mark.text == null) {
                            content.setStrokingColor(r, g, b)
                            content.setLineWidth(mark.size.coerceAtLeast(1f))
                            content.moveTo(mark.x, height - mark.y)
                            content.lineTo(mark.toX, height - mark.toY)
                            content.stroke()
                        } else {
                            content.setNonStrokingColor(r, g, b)
                            content.beginText()
                            content.setFont(if (mark.bold) bold else regular, mark.size)
                            content.newLineAtOffset(mark.x, height - mark.y)
                            content.showText(mark.text)
                            content.endText()
                        }
                    }
                }
            }
            pdf.save(out)
        }
    }

    @Implementation
    fun close() {
        closed = true
    }
}
