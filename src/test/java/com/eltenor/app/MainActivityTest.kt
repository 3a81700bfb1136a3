package com.eltenor.app

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = activity.requireViewById<WebView>(R.id.web)

    @Test fun startsOnTheThemeWithTheSiteLoaded() {
        assertEquals(R.style.Theme_IranGard, shadowOf(activity).callGetThemeResId())
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" AppPortalApp/1.0.0"))
        assertTrue(shadowOf(web).getJavascriptInterface("IGNative") is MainActivity.NativeBridge)
        assertEquals("https://appportal.example/", shadowOf(web).lastLoadedUrl)
    }
}
