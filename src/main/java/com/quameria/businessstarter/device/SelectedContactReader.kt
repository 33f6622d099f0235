/*
 * Reads a display name and number from the first row of a content Uri, throwing instead of
 * returning partial data.
 */
package com.quameria.businessstarter.device

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

internal object SelectedContactReader {
    fun read(context: Context, uri: Uri): SelectedContact {
        // Any other scheme throws IllegalArgumentException before the query runs.
        require(uri.scheme == "content")
        val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)
        val cursor = context.contentResolver.query(uri, projection, null, null, null)
            ?: error("No se pudo leer el contacto elegido.")
        cursor.use {
            // An empty result throws IllegalStateException.
            check(it.moveToFirst())
            val name = it.getString(it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)).orEmpty()
            val phone = it.getString(it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)).orEmpty()
            // Null columns become empty strings, and the name is cut to 160 characters and the
            // phone to 60.
            return SelectedContact(name.take(160), phone.take(60))
        }
    }
}
