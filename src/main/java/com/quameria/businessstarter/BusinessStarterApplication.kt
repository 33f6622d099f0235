/*
 * Records a crash event with only the exception class name before handing off to whatever
 * uncaught-exception handler was installed before, then builds the shared container.
 */
package com.quameria.businessstarter

import android.app.Application
import com.quameria.businessstarter.data.AppContainer
import com.quameria.businessstarter.diagnostics.ClientDiagnostics

class BusinessStarterApplication : Application() {
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        // Captured before replacement so the earlier handler still runs after recording, keeping
        // the platform's normal crash handling.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // Only the exception class name is recorded, never its message.
                ClientDiagnostics.record(
                    this,
                    "APP_CRASH",
                    "GENERAL",
                    throwable.javaClass.simpleName,
                )
            }
            previous?.uncaughtException(thread, throwable)
        }
        // Screens reach the container through this lateinit property, so touching it before this
        // line throws.
        container = AppContainer(this)
    }
}
