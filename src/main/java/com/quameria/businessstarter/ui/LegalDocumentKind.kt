/*
 * Lists the two legal documents, terms and privacy.
 */
package com.quameria.businessstarter.ui

internal enum class LegalDocumentKind { TERMS, PRIVACY }
