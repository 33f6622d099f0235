package com.quameria.businessstarter.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject

/**
 * Writes an export answered by /v1/finance/export (filename, mime, content_base64, already checked by
 * FinanceController) under cache/finance_exports and offers it to other apps through the FileProvider.
 */
fun shareFinanceReport(context: Context, payload: JSONObject) {
    val directory = File(context.cacheDir, "finance_exports").apply { mkdirs() }
    val file = File(directory, payload.getString("filename"))
    file.writeBytes(Base64.decode(payload.getString("content_base64"), Base64.DEFAULT))
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.device.files", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = payload.getString("mime").substringBefore(';').trim()
        putExtra(Intent.EXTRA_STREAM, uri)
        clipData = ClipData.newRawUri(file.name, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // From a non-activity context the chooser needs its own task.
    context.startActivity(Intent.createChooser(intent, "Compartir reporte").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
