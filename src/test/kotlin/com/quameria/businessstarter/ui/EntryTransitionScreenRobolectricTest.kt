/*
 * Registers a fresh account through the container's account store, logs it in through the view
 * model, and waits until the state asks for the entry transition with an account set. It then
 * composes EntryTransitionScreen on a paused clock and advances it by a fixed time. At that point
 * it checks the "NimbusWorks" text and that the centre pixel differs from Color(0xFFF8F9FC).
 * Finally it lets the clock run so the screen's finish callback can clear the transition flag.
 */
package com.quameria.businessstarter.ui

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import cloudstandin.StandIn
import com.quameria.businessstarter.auth.RegistrationInput
import com.quameria.businessstarter.data.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The animation the root shows after a log-in; its android.graphics drawing really lands on screen (native graphics).
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EntryTransitionScreenRobolectricTest {
    @Test
    fun entryTransitionPlaysThenHandsBackToTheRoot() = runComposeUiTest {
        StandIn.start()
        val container = AppContainer(ApplicationProvider.getApplicationContext<Application>())
        val vm = ViewModelProvider.create(ViewModelStore(), BusinessStarterViewModel.factory(container.repository, container.accountStore, container.foodPendingStore))[BusinessStarterViewModel::class]
        // The nanoTime suffix differs between runs, so registration does not reuse an address from
        // an earlier run.
        val email = "entrada${System.nanoTime()}@example.com"
        runBlocking {
            // The first department and its first district supply the registration location; an
            // empty list here would throw.
            val department = container.accountStore.geo().first()
            container.accountStore.register(RegistrationInput("Rosa", "", "Pérez", "", email, "Clave#2024", department.code, department.districts.first().code))
        }
        vm.login(email, "Clave#2024")
        waitUntil(timeoutMillis = 20_000) { vm.state.value.entryTransition && vm.state.value.account != null }
        // With auto-advance off, the animation moves only by the explicit advance below.
        mainClock.autoAdvance = false
        // As the root hands it: the signed-in account, and the view model's finish.
        setContent {
            val state by vm.state.collectAsState()
            // The !! is needed because state is a delegated property, which Kotlin cannot
            // smart-cast after the null check.
            if (state.entryTransition && state.account != null) EntryTransitionScreen(state.account!!) { vm.finishEntryTransition() }
        }
        // The checks below see the frame at exactly 4,250 ms of the paused clock.
        mainClock.advanceTimeBy(4_250)
        onNodeWithText("NimbusWorks").assertExists()
        // The settled emblem, drawn through the android.graphics canvas, covers the middle of the screen.
        val pixels = onRoot().captureToImage().toPixelMap()
        assertNotEquals(Color(0xFFF8F9FC), pixels[pixels.width / 2, pixels.height / 2])
        mainClock.autoAdvance = true
        // Once the clock runs again, the screen's finish callback must reach finishEntryTransition
        // and clear the flag within 20 s.
        waitUntil(timeoutMillis = 20_000) { !vm.state.value.entryTransition }
    }
}
