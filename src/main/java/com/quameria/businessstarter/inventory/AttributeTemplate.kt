/*
 * Defines attribute templates, each a display label plus the ordered attribute field names offered
 * for that kind of catalog item. CatalogCodec stores the chosen template by its enum name and
 * decodes an unknown or missing name as GENERAL.
 */
package com.quameria.businessstarter.inventory

enum class AttributeTemplate(
    val label: String,
    val fields: List<String>
) {
    /**
     * Renaming a constant changes the name encode writes, so details saved under the old name
     * would decode as GENERAL.
     */
    GENERAL(
        "General",
        listOf("Modelo", "Presentación", "Material", "Medidas", "Peso", "Garantía")
    ),
    ELECTRONICS(
        "Tecnología",
        listOf(
            "Modelo",
            "Almacenamiento",
            "RAM",
            "Pantalla",
            "Conectividad",
            "Potencia",
            "Voltaje",
            "Compatibilidad",
            "Garantía"
        )
    ),
    FASHION(
        "Ropa y calzado",
        listOf("Modelo", "Talla", "Material", "Corte", "Temporada", "Medidas", "Género")
    ),
    FOOD(
        "Comida y bebidas",
        listOf(
            "Presentación",
            "Porción",
            "Sabor",
            "Volumen",
            "Alérgenos",
            "Conservación",
            "Vida útil",
            "Información nutricional"
        )
    ),
    MATERIAL(
        "Insumos y materiales",
        listOf("Presentación", "Material", "Grado", "Densidad", "Medidas", "Conservación", "Vida útil")
    ),
    SERVICE("Servicios", listOf("Modalidad", "Duración", "Cobertura", "Garantía", "Condiciones"))
}
