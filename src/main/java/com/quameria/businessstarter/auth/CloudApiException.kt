/*
 * Carries a numeric status and a string code alongside the exception message.
 */
package com.quameria.businessstarter.auth

class CloudApiException(
    val status: Int,
    val code: String,
    message: String,
) : IllegalStateException(message)
