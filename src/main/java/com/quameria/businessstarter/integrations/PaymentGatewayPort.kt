/*
 * Suspending contract to create a payment from a request and verify one by provider reference,
 * both yielding PaymentResult.
 */
package com.quameria.businessstarter.integrations

interface PaymentGatewayPort {
    suspend fun createPayment(request: PaymentRequest): IntegrationResult<PaymentResult>
    suspend fun verify(providerReference: String): IntegrationResult<PaymentResult>
}
