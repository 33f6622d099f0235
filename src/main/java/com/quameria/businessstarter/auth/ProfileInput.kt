package com.quameria.businessstarter.auth

/**
 * Datos de [PersonalProfile] que el usuario puede editar. Si no se indica
 * [fullName], se arma con los nombres y apellidos no vacíos.
 */
data class ProfileInput(
    val firstName: String = "",
    val secondName: String = "",
    val firstSurname: String = "",
    val secondSurname: String = "",
    val departmentCode: String,
    val districtCode: String,
    val fullName: String = listOf(firstName, secondName, firstSurname, secondSurname)
        .filter { it.isNotBlank() }
        .joinToString(" "),
)
