/*
 * Enumerates stock-handling modes, each carrying a Spanish title and explanation.
 */
package com.quameria.businessstarter.food

/**
 * Only RECIPE_ON_DEMAND and BATCH_FINISHED set automated, matching the two modes whose
 * explanations say they consume recipe ingredients.
 */
enum class FoodStockMode(val title:String, val explanation:String, val automated:Boolean) {
    NO_STOCK("Sin control de existencias","Registra la venta; no descuenta ingredientes.",false),
    RESALE("Producto terminado","Vende unidades recibidas de un proveedor.",false),
    MANUAL_FINISHED("Entradas manuales","Vende únicamente unidades ya preparadas que hayas ingresado.",false),
    RECIPE_ON_DEMAND("Preparar por pedido","Consume la receta publicada según el flujo confirmado.",true),
    BATCH_FINISHED("Producir por lote","Consume ingredientes al producir. La venta descuenta terminado.",true);
}
