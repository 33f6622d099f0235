/*
 * Pairs each receipt page's in-memory bitmap with its image file.
 */
package com.quameria.businessstarter.ui

import android.graphics.Bitmap
import java.io.File

data class ReceiptPage(val bitmap: Bitmap, val image: File)
