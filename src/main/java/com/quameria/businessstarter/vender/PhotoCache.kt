package com.quameria.businessstarter.vender

import android.util.LruCache

// In-memory photo bytes keyed by identity and content reference, bounded to 8 MiB.
internal class PhotoCache : LruCache<String, ByteArray>(8 * 1024 * 1024) {
    override fun sizeOf(key: String, value: ByteArray) = value.size
}
