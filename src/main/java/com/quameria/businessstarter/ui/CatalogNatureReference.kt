/*
 * A capture-free (String) -> String function object that delegates to catalogNature.
 */
package com.quameria.businessstarter.ui

private object CatalogNatureReference : (String) -> String { override fun invoke(value: String) = catalogNature(value) }
