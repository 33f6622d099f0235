/*
 * Holds paymentLabel as a (PaymentMethod) -> String function value.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.shared.PaymentMethod

private val PaymentLabelMapper: (PaymentMethod) -> String = ::paymentLabel
