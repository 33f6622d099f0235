/*
 * Lists the inventory export formats, pairing each display label with its file extension and MIME
 * type.
 */
package com.quameria.businessstarter.inventory

enum class InventoryExportFormat(val label: String, val extension: String, val mime: String) {
    XLSX("Excel · inventario y Kardex", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
    DOCX("Word · reporte", "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    PDF("PDF · reporte", "pdf", "application/pdf"),
    CSV("CSV · datos para importar", "csv", "text/csv")
}
