/*
 * Names the two inventory areas, each with a Spanish display label.
 */
package com.quameria.businessstarter.inventory

enum class InventoryArea(val label: String) {
    STOCK("Mi stock"),
    RAW("Materia prima")
}
