/*
 * A department with its code, its name and the districts it lists.
 */
package com.quameria.businessstarter.auth

data class GeoDepartment(
    val code: String,
    val name: String,
    val districts: List<GeoDistrict>,
)
