/*
 * Success holds a value; Failure is typed Nothing, so covariant out T lets it fit any
 * IntegrationResult.
 */
package com.quameria.businessstarter.integrations

sealed interface IntegrationResult<out T> {
    data class Success<T>(val value: T) : IntegrationResult<T>
    data class Failure(val code: String, val message: String) : IntegrationResult<Nothing>
}
