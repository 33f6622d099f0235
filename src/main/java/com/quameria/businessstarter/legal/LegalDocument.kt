/*
 * Identifies one legal document by version, content hash and link.
 */
package com.quameria.businessstarter.legal

data class LegalDocument(
    val version: String = "",
    val sha256: String = "",
    val url: String = ""
)
