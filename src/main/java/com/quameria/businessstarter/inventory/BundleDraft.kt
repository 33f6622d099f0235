/*
 * Pairs the catalog draft of a bundle article with its component inputs.
 */
package com.quameria.businessstarter.inventory

import com.quameria.businessstarter.data.RecipeComponentInput

data class BundleDraft(
    val article: CatalogDraft,
    val components: List<RecipeComponentInput>
)
