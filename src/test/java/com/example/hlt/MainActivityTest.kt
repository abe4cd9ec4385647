package com.example.hlt

import android.app.Activity
import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(vararg granted: String): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun webViewOf(activity: Activity) = activity.findViewById<WebView>(R.id.webView)

    @Test
    fun launchLoadsHomeWithBridgeAndMenu() {
        val webView = webViewOf(launch())
        assertEquals("https://app-host.example/home", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("HelloTruckNative") is PhoneNumberBridge)
        assertTrue(webView.rootView.findViewById<Button>(R.id.btnMenu).isShown)
    }
}
