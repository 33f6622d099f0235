/*
 * Holds one inventory notice as plain strings tied to an item.
 */
package com.quameria.businessstarter.inventory

data class InventoryNotice(val id: String, val itemId: String, val state: String, val title: String, val message: String)
