package com.quameria.businessstarter.ui

/**
 * Pairs a scope string with a suspending reader that may return null instead of bytes.
 */
data class CatalogPhotoSource(
    val scope: String,
    val read: suspend (String) -> ByteArray?,
)
