// Stand-in for androidx.core.app.ActivityCompat (androidx.core AAR not reachable here): the one member the app calls.
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    @JvmStatic
    fun shouldShowRequestPermissionRationale(activity: Activity, permission: String): Boolean =
        activity.shouldShowRequestPermissionRationale(permission)
}
