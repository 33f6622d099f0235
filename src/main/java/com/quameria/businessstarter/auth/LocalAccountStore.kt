package com.quameria.businessstarter.auth

// Every request currently uses the same read timeout, whatever its method and path.
fun accountReadTimeoutMillis(method: String, path: String): Int {
    // Value is in milliseconds, so 30_000 is 30 seconds; neither argument changes it.
    return 30_000
}
