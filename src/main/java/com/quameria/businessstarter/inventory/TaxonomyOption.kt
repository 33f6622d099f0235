package com.quameria.businessstarter.inventory

data class TaxonomyOption(val id: String, val label: String)
