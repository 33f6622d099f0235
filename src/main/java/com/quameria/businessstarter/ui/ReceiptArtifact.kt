/*
 * Groups the receipt PDF, text file and pages; close recycles each page bitmap.
 */
package com.quameria.businessstarter.ui

import java.io.File

data class ReceiptArtifact(
    val pdf: File, val text: File, val pages: List<ReceiptPage>
) {
    fun close() = pages.forEach { it.bitmap.recycle() }
}
