package com.quameria.businessstarter.auth

/**
 * Perfil personal propio del usuario. Si no se indica [fullName], se arma con
 * los nombres y apellidos no vacíos separados por espacios.
 */
data class PersonalProfile(
    val firstName: String,
    val secondName: String,
    val firstSurname: String,
    val secondSurname: String,
    val departmentCode: String,
    val districtCode: String,
    val welcomeSeen: Boolean,
    val fullName: String = listOf(firstName, secondName, firstSurname, secondSurname)
        .filter { it.isNotBlank() }
        .joinToString(" "),
)
