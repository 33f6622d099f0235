// Stand-in for androidx.core.content.ContextCompat (androidx.core AAR not reachable here): the members the app calls,
// over the platform calls they wrap from API 26 on.
package androidx.core.content

import android.content.Context
import android.graphics.drawable.Drawable
import java.util.concurrent.Executor

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())

    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)

    @JvmStatic
    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}
