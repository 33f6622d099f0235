/*
 * Converts CommercialDetails to and from a JSON string. encode writes the fields under camelCase
 * keys and trims the free-text ones, but it does not write sku, barcode or isBundle. decode
 * rebuilds the object from the JSON, fills any absent key with a default, and takes sku, barcode
 * and the bundle flag from its caller.
 */
package com.quameria.businessstarter.inventory

import org.json.JSONArray
import org.json.JSONObject

object CatalogCodec {
    fun encode(d: CommercialDetails) = JSONObject().apply {
        put("family", d.family.trim())
        put("category", d.category.trim())
        put("subcategory", d.subcategory.trim())
        put("brand", d.brand.trim())
        put("color", d.color.trim())
        put("description", d.description.trim())
        put("photoPath", d.photoPath)
        put("template", d.template.name)
        // The attribute and variant maps become nested JSON objects, and decode reads each value
        // back with optString.
        put("attributes", JSONObject(d.attributes))
        put("minimumMicro", d.minimumMicro)
        put("costMethod", d.costMethod)
        put("tracking", d.tracking)
        put("expiryRequired", d.expiryRequired)
        put("mobileCode", d.mobileCode)
        put("structuredSku", d.structuredSku)
        put("legacySkuAlias", d.legacySkuAlias)
        put("classificationId", d.classificationId)
        put("group", d.group)
        put("brandId", d.brandId)
        put("modelId", d.modelId)
        put("variantValues", JSONObject(d.variantValues))
        put("baseItemId", d.baseItemId)
        put("serverVersion", d.serverVersion)
        put("syncState", d.syncState)
        put("codeProvisional", d.codeProvisional)
        put("minimumConfirmed", d.minimumConfirmed)
        // Aliases are stored as a JSON array; decode reads them with getString and turns a missing
        // array into an empty list.
        put("searchAliases", JSONArray(d.searchAliases))
    }.toString()

    /**
     * The caller must supply sku, barcode and the bundle flag because encode never writes them;
     * legacySkuAlias also falls back to this sku.
     */
    fun decode(raw: String, sku: String, barcode: String, bundle: Boolean): CommercialDetails {
        // A blank string decodes as an empty object, so every field takes its default, for example
        // minimumMicro 3000, modelId NONE and serverVersion -1.
        val json = JSONObject(raw.ifBlank { "{}" })
        val attrs = json.optJSONObject("attributes") ?: JSONObject()
        // costMethod, tracking and expiryRequired are read before construction, defaulting to
        // AVERAGE, NONE and false.
        val costMethod = json.optString("costMethod", "AVERAGE")
        val tracking = json.optString("tracking", "NONE")
        val expiryRequired = json.optBoolean("expiryRequired", false)
        // minimumConfirmed defaults to true and syncState to SYNCED, so details without these keys
        // read as confirmed and synced.
        return CommercialDetails(
            sku = sku,
            family = json.optString("family"),
            category = json.optString("category"),
            subcategory = json.optString("subcategory"),
            brand = json.optString("brand"),
            color = json.optString("color"),
            description = json.optString("description"),
            barcode = barcode,
            photoPath = json.optString("photoPath"),
            template = runCatching {
                // valueOf throws on an unknown or empty name, and runCatching turns that into
                // GENERAL.
                AttributeTemplate.valueOf(json.optString("template"))
            }.getOrDefault(AttributeTemplate.GENERAL),
            attributes = attrs.keys().asSequence().associateWith { attrs.optString(it) },
            minimumMicro = json.optLong("minimumMicro", 3000L),
            isBundle = bundle,
            // The snake_case keys take precedence over the camelCase ones
            mobileCode = json.optString("mobile_code", json.optString("mobileCode")),
            structuredSku = json.optString("structured_sku", json.optString("structuredSku")),
            legacySkuAlias = json.optString("legacySkuAlias", sku),
            classificationId = json.optString("classificationId"),
            group = json.optString("group"),
            brandId = json.optString("brandId"),
            modelId = json.optString("modelId", "NONE"),
            variantValues = (json.optJSONObject("variantValues") ?: JSONObject()).let { values ->
                values.keys().asSequence().associateWith { values.optString(it) }
            },
            baseItemId = json.optString("baseItemId"),
            serverVersion = json.optLong("serverVersion", -1L),
            syncState = json.optString("syncState", "SYNCED"),
            codeProvisional = json.optBoolean("codeProvisional", false),
            minimumConfirmed = json.optBoolean("minimumConfirmed", true),
            costMethod = costMethod,
            tracking = tracking,
            searchAliases = json.optJSONArray("searchAliases")?.let { array ->
                (0 until array.length()).map { index -> array.getString(index) }
            }.orEmpty(),
            expiryRequired = expiryRequired
        )
    }
}
