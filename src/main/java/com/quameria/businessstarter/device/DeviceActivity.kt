package com.quameria.businessstarter.device

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * The activity behind a context, unwrapping ContextWrappers; null for the application context.
 */
internal tailrec fun deviceActivity(context: Context): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> if (context.baseContext == null || context.baseContext === context) null else deviceActivity(context.baseContext)
    else -> null
}
