package com.quameria.businessstarter.sync

import java.io.File

/**
 * Reads the whole file into memory in one call.
 */
internal fun readPhotoBytes(file: File): ByteArray = file.readBytes()
