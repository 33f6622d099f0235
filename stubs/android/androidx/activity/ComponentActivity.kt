// Stand-in for androidx.activity.ComponentActivity (androidx.activity is an AAR no registry here serves): an
// android.app.Activity that is also a LifecycleOwner and a ViewModelStoreOwner. Its lifecycle moves with the
// activity's own callbacks, its view models are cleared when it finishes for good, and the back key goes to the
// newest enabled BackHandler (BackPress) before the activity's default (finishing).
package androidx.activity

import android.app.Activity
import android.os.Bundle
import androidx.activity.compose.BackPress
import androidx.compose.ui.ImageComposeScene
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner {
    // createUnsafe: the callbacks come on Robolectric's main thread, which is not the coroutines Main (AWT) thread.
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore = ViewModelStore()

    /** The off-screen scene setContent hosts the content in (androidx.activity.compose). */
    internal var scene: ImageComposeScene? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        scene?.close()
        scene = null
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        if (!BackPress.press()) @Suppress("DEPRECATION") super.onBackPressed()
    }
}
