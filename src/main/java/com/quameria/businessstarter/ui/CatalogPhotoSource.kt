package com.quameria.businessstarter.ui

/**
 * Pairs a scope string with a suspending reader that may return null instead of bytes.
 */
data class CatalogPhotoSource(
    val scope: String,
    val read: suspend (String) -> ByteArray?,
)

/** The workspace's catalog photo reader, provided by MainWorkspace; null outside it. */
val LocalCatalogPhotos = androidx.compose.runtime.staticCompositionLocalOf<CatalogPhotoSource?> { null }
