/*
 * STAND-IN for the device's native PDF renderer behind android.graphics.pdf.PdfRenderer, which Robolectric does not
 * carry: Robolectric shadows that open the descriptor's PDF with PDFBox and draw a page into the app's Bitmap.
 * Registered for every Robolectric run in robolectric.properties.
 */
package devicestandin

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class PdfRendererStandIn {
    @RealObject private lateinit var renderer: PdfRenderer
    internal lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor stays the caller's to close.
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java, ClassParameter.from(PdfRenderer::class.java, renderer), ClassParameter.from(Int::class.javaPrimitiveType, index))
    }

    @Implementation
    fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class PdfRendererPageStandIn {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<PdfRendererStandIn>(renderer).document
        this.index = index
    }

    @Implementation
    fun getIndex(): Int = index

    @Implementation
    fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()

    @Implementation
    fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()

    /** Draws the page scaled to the bitmap's width (the clip and transform the app passes are null). */
    @Implementation
    fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        val image = PDFRenderer(document).renderImage(index, destination.width / document.getPage(index).mediaBox.width)
        val width = minOf(image.width, destination.width)
        val height = minOf(image.height, destination.height)
        destination.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height)
    }

    @Implementation
    fun close() {}
}
