/*
 * Strips whitespace and hyphens from a code, then validates its length, digits and check digit;
 * requireValid returns the cleaned code or throws IllegalArgumentException.
 */
package com.quameria.businessstarter.inventory

object Gtin {
    fun normalize(value: String): String = value.trim().replace(Regex("[\\s-]"), "")

    fun isValid(value: String): Boolean {
        val code = normalize(value)
        if (code.length !in setOf(8, 12, 13, 14) || !code.all { it in '0'..'9' } || code.all { it == '0' }) return false
        // Weights run 3,1,3… from the digit beside the check digit; e.g. 4006381333931 sums to 89,
        // giving check 1.
        val sum = code.dropLast(1).reversed().mapIndexed { i, c -> (c - '0') * if (i % 2 == 0) 3 else 1 }.sum()
        return ((10 - sum % 10) % 10) == (code.last() - '0')
    }

    fun requireValid(value: String): String {
        val code = normalize(value)
        require(isValid(code)) { "Revisa el código: debe ser GTIN/EAN/UPC/DUN de 8, 12, 13 o 14 dígitos con control válido." }
        return code
    }
}
