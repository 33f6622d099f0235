package com.quameria.businessstarter

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.renderFrame
import androidx.activity.compose.writePng
import cloudstandin.StandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README: `mvn -q test -Pstart`): the stand-in cloud API, then BusinessStarterApplication and
 * MainActivity in Robolectric as the launcher starts them; what the first screen shows goes to target/start.png.
 * Dispatchers.Main is kotlinx-coroutines-swing (the AWT event thread), as in the tests.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        println("Stand-in cloud API at ${StandIn.start()}")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // By name: MainActivity comes into the build with the root (pom.xml staging list) and this compiles before it.
        val main = Class.forName("com.quameria.businessstarter.MainActivity").asSubclass(ComponentActivity::class.java)
        val activity = Robolectric.buildActivity(main, launch).setup().get()
        // Frames for the launch animation (4.2 s) and the first answers from the stand-in.
        val end = System.currentTimeMillis() + 6_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            activity.renderFrame().close()
            Thread.sleep(40)
        }
        val png = File("target/start.png")
        activity.writePng(png)
        println("First screen written to ${png.absolutePath}")
    }
}
