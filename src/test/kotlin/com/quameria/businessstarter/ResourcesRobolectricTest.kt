package com.quameria.businessstarter

import android.app.Application
import android.content.Context
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application: BusinessStarterApplication is not in the build yet (staging list).
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesRobolectricTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun appResourcesOpenUnderTheGivenIds() {
        assertEquals("Business Starter", context.getString(R.string.app_name))
        val emblem = context.getDrawable(R.drawable.quameria_emblem)!!
        assertTrue(emblem.intrinsicWidth > 0 && emblem.intrinsicHeight > 0)
        val logo = BitmapFactory.decodeResource(context.resources, R.drawable.bank_sv_cuscatlan)
        assertTrue(logo.width > 0 && logo.height > 0)
    }
}
