// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult: no other app's activity can be
// started here, so launch() leaves the request with ActivityResults; a test (or host) answers it with
// ActivityResults.deliver(resultCode, data), which parses it through the contract like the real registry.
package androidx.activity.compose

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import android.content.Intent

object ActivityResults {
    class Pending(val input: Any?, internal val answer: (Int, Intent?) -> Unit)
    var pending: Pending? = null
        private set
    internal fun request(p: Pending) { pending = p }
    fun deliver(resultCode: Int, data: Intent? = null) { val p = pending ?: return; pending = null; p.answer(resultCode, data) }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): ActivityResultLauncher<I> {
    val callback = rememberUpdatedState(onResult)
    return remember(contract) {
        object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                ActivityResults.request(ActivityResults.Pending(input) { code, data -> callback.value(contract.parseResult(code, data)) })
            }
        }
    }
}
