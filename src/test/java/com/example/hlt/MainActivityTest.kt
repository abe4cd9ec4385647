package com.example.hlt

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.WebHostStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    private fun launch(vararg granted: String): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun webViewOf(activity: Activity) = activity.findViewById<WebView>(R.id.webView)

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /** Clicks the menu button and waits for the site list read on its background thread. */
    private fun openSiteList(activity: MainActivity): AlertDialog {
        activity.findViewById<Button>(R.id.btnMenu).performClick()
        val end = System.currentTimeMillis() + 10_000
        while (latestDialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return latestDialog()!!
    }

    @Test
    fun launchLoadsHomeWithBridgeAndMenu() {
        val webView = webViewOf(launch())
        assertEquals("https://app-host.example/home", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("HelloTruckNative") is PhoneNumberBridge)
        assertTrue(webView.rootView.findViewById<Button>(R.id.btnMenu).isShown)
    }

    @Test
    fun menuListsSitesAndOpensTheChosenOneInWebActivity() {
        folder.newFolder("home").resolve("site.json").writeText(
            """[{"name":"본사","url":"https://a.example/"},{"name":"지사","url":"https://b.example/x"}]""",
        )
        WebHostStub.serve(folder.root)
        val activity = launch()
        val dialog = openSiteList(activity)
        assertEquals("사이트 선택", dialog.title())
        val names = dialog.listView.adapter
        assertEquals(listOf("본사", "지사"), (0 until names.count).map { names.getItem(it).toString() })

        dialog.listView.performItemClick(null, 1, 1)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        assertEquals("https://b.example/x", intent.getStringExtra("url"))
        assertEquals("지사", intent.getStringExtra("title"))

        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        assertEquals("https://b.example/x", shadowOf(webViewOf(web)).lastLoadedUrl)
        assertEquals("지사", web.title)
    }

    @Test
    fun unreadableSiteListShowsError() {
        WebHostStub.serve(folder.root)
        val dialog = openSiteList(launch())
        assertEquals("오류", dialog.title())
        assertEquals("목록을 불러올 수 없습니다.", dialog.message())
    }
}
