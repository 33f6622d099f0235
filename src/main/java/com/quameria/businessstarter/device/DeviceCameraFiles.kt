/*
 * Manages camera capture files in the cache's product_camera folder: create prunes old files and
 * makes a new one, uri shares a file, and discard removes one.
 */
package com.quameria.businessstarter.device

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

internal object DeviceCameraFiles {
    fun create(context: Context): File {
        val directory = File(context.cacheDir, "product_camera").apply { mkdirs() }
        // Drop captures older than one day before creating a new one.
        directory.listFiles()?.forEach {
            // 24 * 60 * 60_000 is 86,400,000 ms, so files untouched for a day go; subfolders are
            // skipped.
            if (it.isFile && it.lastModified() < System.currentTimeMillis() - 24 * 60 * 60_000) {
                it.delete()
            }
        }
        return File(directory, "capture-${UUID.randomUUID()}.jpg").apply { createNewFile() }
    }

    fun uri(context: Context, file: File): Uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.device.files",
        file,
    )

    fun discard(context: Context, path: String) {
        if (path.isBlank()) return
        // Canonical paths resolve links and .. segments, so only a file directly inside the
        // capture folder passes the parent check.
        val file = File(path).canonicalFile
        val directory = File(context.cacheDir, "product_camera").canonicalFile
        if (file.parentFile == directory) file.delete()
    }
}
