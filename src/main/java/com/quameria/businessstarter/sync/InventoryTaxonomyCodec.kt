package com.quameria.businessstarter.sync

import com.quameria.businessstarter.inventory.InventoryTaxonomy
import com.quameria.businessstarter.inventory.TaxonomyLeaf
import com.quameria.businessstarter.inventory.TaxonomyOption
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the cached `inventory/taxonomy` answer: `classifications[]{id, label, familyId, family, groupId, group,
 * typeId, type, sectors[], modes[], tracking}`, `brands[]{id, label, families[]}`, `models[]{id, label}`, `units[]`.
 */
object InventoryTaxonomyCodec {
    private fun strings(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.optString(it) }
    private fun option(row: JSONObject, id: String, label: String) = TaxonomyOption(row.optString(id), row.optString(label))

    fun decode(json: JSONObject): InventoryTaxonomy = InventoryTaxonomy(
        leaves = objects(json.optJSONArray("classifications") ?: JSONArray()).map {
            TaxonomyLeaf(it.getString("id"), option(it, "familyId", "family"), option(it, "groupId", "group"), option(it, "typeId", "type"),
                option(it, "id", "label"), strings(it.optJSONArray("sectors")).toSet(), strings(it.optJSONArray("modes")).toSet(), it.optString("tracking", "NONE"))
        },
        brands = objects(json.optJSONArray("brands") ?: JSONArray()).map { option(it, "id", "label") to strings(it.optJSONArray("families")) },
        models = objects(json.optJSONArray("models") ?: JSONArray()).map { option(it, "id", "label") },
        units = strings(json.optJSONArray("units")),
    )
}
