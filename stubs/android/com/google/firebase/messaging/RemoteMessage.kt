// Plain stand-in for com.google.firebase.messaging.RemoteMessage (no push service here): a message read from the
// intent extras the system delivers. Keys under "gcm.n."/"gcm.notification." make the notification block;
// the other keys, except the transport's own "google."/"gcm."/"from"/"collapse_key", are the data map.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    private fun transport(key: String) =
        key.startsWith("google.") || key.startsWith("gcm.") || key == "from" || key == "collapse_key"

    val data: Map<String, String>
        get() = bundle.keySet().filterNot(::transport)
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()

    val notification: Notification?
        get() = if (bundle.keySet().any { it.startsWith("gcm.n.") || it.startsWith("gcm.notification.") }) {
            Notification(bundle.getString("gcm.n.title") ?: bundle.getString("gcm.notification.title"),
                bundle.getString("gcm.n.body") ?: bundle.getString("gcm.notification.body"))
        } else null

    class Notification(val title: String?, val body: String?)
}
