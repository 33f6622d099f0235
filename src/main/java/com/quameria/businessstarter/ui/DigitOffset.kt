/*
 * Maps cursor offsets between raw input and its formatted display by counting only shown digits,
 * plus dots when raw has one.
 */
package com.quameria.businessstarter.ui

import androidx.compose.ui.text.input.OffsetMapping

class DigitOffset(
    private val raw: String,
    private val shown: String,
) : OffsetMapping {
    private val positions = shown.indices.filter {
        shown[it].isDigit() || (shown[it] == '.' && raw.contains('.'))
    }
    /**
     * Raw "5" shown "0.05": positions [0,2,3], padding 2, so raw offset 1 maps to 4.
     */
    private val padding = (positions.size - raw.length).coerceAtLeast(0)
    override fun originalToTransformed(offset: Int): Int = when {
        raw.isEmpty() -> 0
        offset == 0 -> positions.getOrElse(padding) { 0 }
        else -> (positions.getOrElse((padding + offset - 1).coerceAtLeast(0)) { shown.lastIndex } + 1)
            .coerceIn(0, shown.length)
    }
    override fun transformedToOriginal(offset: Int): Int =
        (positions.count { it < offset } - padding).coerceIn(0, raw.length)
}
