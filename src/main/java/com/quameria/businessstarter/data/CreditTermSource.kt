/*
 * Enumerates three credit term sources: DEFINE, SUPPLIER and SPECIAL.
 */
package com.quameria.businessstarter.data

enum class CreditTermSource { DEFINE, SUPPLIER, SPECIAL }
