package com.quameria.businessstarter

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ActivityContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.test.core.app.ApplicationProvider
import cloudstandin.StandIn
import com.quameria.businessstarter.auth.QuameRiaAccountStore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

// From MainActivity as the launcher starts it (BusinessStarterApplication, the view model from AppContainer), against the
// stand-in; the activity's content is hosted by this test's Compose UI test (ActivityContent.attach).
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartRobolectricTest {
    private val email = "rosa${System.nanoTime()}@example.com"
    private var opened: String? = null

    private fun ComposeUiTest.launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> {
        StandIn.start()
        // A device whose permission introduction was already answered: its dialog stays away.
        ApplicationProvider.getApplicationContext<android.app.Application>().getSharedPreferences("quameria_permission_intro_56", 0).edit().putBoolean("completed", true).commit()
        // No animations (a device setting), so the launch screen passes at once.
        Settings.Global.putFloat(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // This test is the device's browser: it keeps the address the app opens.
        val browser = object : UriHandler { override fun openUri(uri: String) { opened = uri } }
        ActivityContent.attach = { content -> setContent { CompositionLocalProvider(LocalUriHandler provides browser, content = content) } }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }.also { waitForIdle() }

    @After
    fun detach() { ActivityContent.attach = null }

    @Test
    fun signInLinkComesBackIntoTheApp() = runComposeUiTest {
        val activity = launch()
        waitForText("Microsoft")
        onNodeWithText("Microsoft").performClick()
        waitUntil(timeoutMillis = 60_000) { opened != null }
        // The provider's page (the stand-in's) answers the email with a redirect to the app's scheme.
        val page = URL("$opened&email=$email").openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))))
        waitForText("Continuar con Microsoft")
    }
}
