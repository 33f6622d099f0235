/*
 * A capture-free (String) -> String function object that delegates to catalogTracking.
 */
package com.quameria.businessstarter.ui

private object CatalogTrackingReference : (String) -> String { override fun invoke(value: String) = catalogTracking(value) }
