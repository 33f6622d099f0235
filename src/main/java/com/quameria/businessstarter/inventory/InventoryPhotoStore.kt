package com.quameria.businessstarter.inventory

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/**
 * Copies a picked image into the app's private storage as a JPEG of at most 2 MiB (what the photo upload accepts);
 * the source may be up to 8 MB. Returns the new file's path.
 */
object InventoryPhotoStore {
    fun import(context: Context, uri: Uri): String {
        val source = context.contentResolver.openInputStream(uri)?.use { it.readNBytes(8 * 1024 * 1024 + 1) } ?: error("No se pudo leer la imagen.")
        require(source.size <= 8 * 1024 * 1024) { "La imagen supera 8 MB." }
        var bitmap = BitmapFactory.decodeByteArray(source, 0, source.size) ?: error("El archivo no es una imagen.")
        var bytes: ByteArray
        do {
            bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
            if (bytes.size > 2 * 1024 * 1024) bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width * 3 / 4, bitmap.height * 3 / 4, true)
        } while (bytes.size > 2 * 1024 * 1024)
        return File(context.filesDir, "inventory_photos/${UUID.randomUUID()}.jpg").apply { parentFile?.mkdirs(); writeBytes(bytes) }.path
    }
}
