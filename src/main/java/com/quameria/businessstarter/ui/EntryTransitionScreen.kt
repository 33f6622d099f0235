/*
 * Shows the brand launch screen with the account's workspace name, or null without one, forwarding
 * onFinished.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.Composable

import com.quameria.businessstarter.auth.AccountRecord

@Composable
fun EntryTransitionScreen(account: AccountRecord, onFinished: () -> Unit) =
    BrandLaunchScreen(account.workspace?.name, onFinished)
