// Stand-in for androidx.activity.enableEdgeToEdge and SystemBarStyle (androidx.activity AAR): the window draws
// behind the system bars, which take the style's scrim colour.
package androidx.activity

class SystemBarStyle private constructor(internal val scrim: Int, internal val darkScrim: Int) {
    companion object {
        /** Light bars (dark icons): [scrim] behind them; [darkScrim] where the system can't darken the icons. */
        fun light(scrim: Int, darkScrim: Int) = SystemBarStyle(scrim, darkScrim)
    }
}

@Suppress("DEPRECATION")
fun ComponentActivity.enableEdgeToEdge(statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle) {
    window.setDecorFitsSystemWindows(false)
    window.statusBarColor = statusBarStyle.scrim
    window.navigationBarColor = navigationBarStyle.scrim
}
