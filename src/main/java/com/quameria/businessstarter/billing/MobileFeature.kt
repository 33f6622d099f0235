/*
 * Lists the features offered in the mobile billing screen. Each entry pairs a Spanish user-facing
 * title and description with a dotted capability identifier. erpOnly defaults to false.
 */
package com.quameria.businessstarter.billing

enum class MobileFeature(
    val title: String,
    val description: String,
    val capability: String,
    val erpOnly: Boolean = false,
) {
    PURCHASES(
        "Compras",
        "Registra lo que compras y conecta tus proveedores con el inventario.",
        "procurement.basic",
    ),
    RECEIVABLES(
        "Crédito a clientes",
        "Da seguimiento a los saldos y pagos de tus clientes.",
        "ar.basic",
    ),
    PAYABLES(
        "Crédito a proveedores",
        "Organiza tus compromisos y fechas de pago.",
        "ap.basic",
    ),
    ACCOUNTING(
        "Resumen contable",
        "Consulta cómo tus operaciones se reflejan en los resultados.",
        "accounting.summary",
    ),
    SKU(
        "SKU estructurado",
        "Ordena y reconoce cada producto con una identificación consistente.",
        "inventory.sku.structured",
    ),
    DTE(
        "Facturación electrónica",
        "Prepara la conexión fiscal de tu negocio; emitir requiere habilitación fiscal.",
        "billing.dte.basic",
    ),
    /**
     * The only entry that overrides the erpOnly default.
     */
    ERP(
        "Tu empresa, conectada",
        "Amplía tu operación al ERP web conservando la organización y sus permisos.",
        "channel.erp_web",
        erpOnly = true,
    ),
}
