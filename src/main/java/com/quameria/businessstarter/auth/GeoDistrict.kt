/*
 * A district given by code and name, together with a municipality name.
 */
package com.quameria.businessstarter.auth

data class GeoDistrict(
    val code: String,
    val name: String,
    val municipalityName: String,
)
