/*
 * Name and phone of a picked contact; either may be empty.
 */
package com.quameria.businessstarter.device

data class SelectedContact(
    val name: String,
    val phone: String,
)
