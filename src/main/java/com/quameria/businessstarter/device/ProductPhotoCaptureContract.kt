/*
 * Extends picture capture so the camera app is granted read and write access to the output Uri.
 */
package com.quameria.businessstarter.device

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.activity.result.contract.ActivityResultContracts

class ProductPhotoCaptureContract : ActivityResultContracts.TakePicture() {
    override fun createIntent(context: Context, input: Uri): Intent =
        super.createIntent(context, input).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // TakePicture passes the Uri only as an extra, which the grant flags don't cover;
            // placing it in ClipData makes them apply.
            clipData = ClipData.newRawUri("Foto de producto", input)
        }
}
