/*
 * Drives MainActivity and WebActivity under Robolectric and checks their behaviour through shadows
 * of the WebView, dialogs, toasts and started activities: page loading, the site list, back-press
 * confirmations, downloads, the phone-number bridge, the file chooser and the error pages. Helpers
 * at the top launch an activity with chosen runtime permissions and load a page so that the bridge
 * is attached. They also press buttons and then idle the main looper, so that posted work has run
 * before anything is asserted. The site-list tests call WebHostStub.serve, so that https requests
 * to app-host.example read files from the temporary folder. Permission requests and activity
 * results are answered by hand through receiveResult, so each test must take the started intents
 * in the order the activity starts them.
 */
package com.example.hlt

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.provider.MediaStore
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowToast
import stubs.WebHostStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Each test gets a new, empty folder; it is served only by the tests that pass it to
     * WebHostStub.serve.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The permissions are granted before setup(), so they are already held when the activity is
     * created and resumed. With no arguments, the activity starts with none granted.
     */
    private fun launch(vararg granted: String): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The "url" extra is the address WebActivity loads, which is the same extra the site list puts
     * in its intent.
     */
    private fun launchWeb(url: String): WebActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java).putExtra("url", url)
        return Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
    }

    private fun webViewOf(activity: Activity) = activity.findViewById<WebView>(R.id.webView)

    /** Opens [page] in the activity's WebView, as a user following a link does; returns the page's bridge. */
    private fun bridgeOn(activity: Activity, page: String = "https://app-host.example/home/a"): PhoneNumberBridge {
        val webView = webViewOf(activity)
        // Makes the following loadUrl run the client's page-load callbacks, as a real load would;
        // without this the shadow only records the URL.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl(page)
        // Runs the work posted to the main thread by those callbacks before the bridge is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        // The bridge is registered under this name; the cast throws if something else is
        // registered there.
        return shadowOf(webView).getJavascriptInterface("HelloTruckNative") as PhoneNumberBridge
    }

    /**
     * This is null until some dialog has been shown; openSiteList polls on that.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * The dialogs are androidx.appcompat AlertDialogs, so their title view has appcompat's id, not
     * the platform one.
     */
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /**
     * [which] is a button constant such as BUTTON_POSITIVE. Idling afterwards lets the click's
     * effects, such as finish or goBack, land before any assertion.
     */
    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks the menu button and waits for the site list read on its background thread. */
    private fun openSiteList(activity: MainActivity): AlertDialog {
        activity.findViewById<Button>(R.id.btnMenu).performClick()
        // The list is read off the main thread, so this polls for up to 10 seconds. It sleeps 10
        // ms between idles to let that thread post its dialog, and the final !! fails the test if
        // no dialog ever appeared.
        val end = System.currentTimeMillis() + 10_000
        while (latestDialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return latestDialog()!!
    }

    private fun pressBack(activity: AppCompatActivity): AlertDialog {
        // There is no idle here, so the confirmation dialog must be shown synchronously by the
        // back callback.
        activity.onBackPressedDispatcher.onBackPressed()
        return latestDialog()!!
    }

    @Test
    fun launchLoadsHomeWithBridgeAndMenu() {
        val webView = webViewOf(launch())
        // With no intent, MainActivity opens the host's home page.
        assertEquals("https://app-host.example/home", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("HelloTruckNative") is PhoneNumberBridge)
        assertTrue(webView.rootView.findViewById<Button>(R.id.btnMenu).isShown)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
    }

    @Test
    fun menuListsSitesAndOpensTheChosenOneInWebActivity() {
        // Written as home/site.json, so the handler serves it for the request path
        // /home/site.json. The two entries keep their order in the list.
        folder.newFolder("home").resolve("site.json").writeText(
            """[{"name":"본사","url":"https://a.example/"},{"name":"지사","url":"https://b.example/x"}]""",
        )
        WebHostStub.serve(folder.root)
        val activity = launch()
        val dialog = openSiteList(activity)
        assertEquals("사이트 선택", dialog.title())
        val names = dialog.listView.adapter
        // The adapter's items print as the site names, in the same order as in the file.
        assertEquals(listOf("본사", "지사"), (0 until names.count).map { names.getItem(it).toString() })

        // Position 1 is the second entry, so its url and name must arrive as the "url" and "title"
        // extras.
        dialog.listView.performItemClick(null, 1, 1)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        assertEquals("https://b.example/x", intent.getStringExtra("url"))
        assertEquals("지사", intent.getStringExtra("title"))

        // Starting WebActivity from that same intent checks the receiving side: it loads the url,
        // and the title extra becomes the activity title.
        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        assertEquals("https://b.example/x", shadowOf(webViewOf(web)).lastLoadedUrl)
        assertEquals("지사", web.title)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webViewOf(web).settings.mixedContentMode)
    }

    @Test
    fun unreadableSiteListShowsError() {
        // The folder is empty, so reading home/site.json throws FileNotFoundException and the
        // error dialog is shown instead of the list.
        WebHostStub.serve(folder.root)
        val dialog = openSiteList(launch())
        assertEquals("오류", dialog.title())
        assertEquals("목록을 불러올 수 없습니다.", dialog.message())
    }

    @Test
    fun mainBackAsksAndGoesBackOrFinishes() {
        // canGoBack is false by default, so back offers to quit the app. The negative button keeps
        // the activity running, and the positive button finishes it.
        val activity = launch()
        var dialog = pressBack(activity)
        assertEquals("앱을 종료하시겠습니까?", dialog.message())
        dialog.click(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        pressBack(activity).click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)

        // A second instance whose WebView can go back gets the go-back question instead.
        // Confirming it calls goBack exactly once and does not finish the activity.
        val other = launch()
        val webView = webViewOf(other)
        shadowOf(webView).setCanGoBack(true)
        dialog = pressBack(other)
        assertEquals("뒤로가시겠습니까?", dialog.message())
        dialog.click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(other.isFinishing)
    }

    @Test
    fun webBackAsksAndGoesBackOrReturns() {
        // In WebActivity, back first steps back through the page history. Once the history is
        // empty, it asks before leaving the activity.
        val activity = launchWeb("https://a.example/")
        val webView = webViewOf(activity)
        shadowOf(webView).setCanGoBack(true)
        var dialog = pressBack(activity)
        assertEquals("뒤로가시겠습니까?", dialog.message())
        dialog.click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(1, shadowOf(webView).goBackInvocations)

        shadowOf(webView).setCanGoBack(false)
        dialog = pressBack(activity)
        assertEquals("이전 화면으로 돌아가시겠습니까?", dialog.message())
        dialog.click(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        pressBack(activity).click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadLinksAreEnqueuedInBothActivities() {
        // Both activities share one DownloadManager. The request for the i-th activity is read as
        // id i, so ids must start at 0 and rise by one across the two enqueues.
        val activities = listOf(launch(), launchWeb("https://a.example/"))
        val dm = RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java)
        activities.forEachIndexed { i, activity ->
            val webView = webViewOf(activity)
            // Both the content disposition and the mime type are null. The expected results are a
            // title of "report.pdf" from the URL's last segment and a mime type of
            // application/octet-stream.
            shadowOf(webView).downloadListener.onDownloadStart(
                "https://a.example/files/report.pdf", "agent", null, null, 10,
            )
            assertEquals("다운로드를 시작합니다.\n알림에서 확인하세요.", ShadowToast.getTextOfLatestToast())
            val request = shadowOf(shadowOf(dm).getRequest(i.toLong()))
            assertEquals(Uri.parse("https://a.example/files/report.pdf"), request.uri)
            assertEquals("report.pdf", request.title)
            assertEquals("application/octet-stream", request.mimeType)
            // The download must carry the same User-Agent as the WebView that started it.
            assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == webView.settings.userAgentString })
        }
    }

    @Test
    fun refusedDownloadShowsFailure() {
        // DownloadManager.Request accepts only http and https URIs, so the ftp link fails. The
        // toast shows the failure prefix followed by the reason.
        shadowOf(webViewOf(launch())).downloadListener
            .onDownloadStart("ftp://a.example/report.pdf", "agent", null, "application/pdf", 10)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("다운로드 실패: "))
    }

    @Test
    fun bridgeReturnsTheNormalisedNumber() {
        // The permission is held and the page is on the app host, so the bridge answers.
        val bridge = bridgeOn(launch(Manifest.permission.READ_PHONE_NUMBERS))
        val app = RuntimeEnvironment.getApplication()
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Worked cases: 821012345678 comes back as 010-1234-5678. 031-123-4567 comes back with its
        // hyphens dropped and no new grouping.
        telephony.setLine1Number("821012345678")
        assertEquals("010-1234-5678", bridge.getPhoneNumber())
        telephony.setLine1Number("031-123-4567")
        assertEquals("0311234567", bridge.getPhoneNumber())

        // When TelephonyManager has no line number, the number comes from the default subscription
        // instead. "+82 10-1234-5678" normalises to the same 010-1234-5678.
        ShadowSubscriptionManager.setDefaultSubscriptionId(1)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setPhoneNumber(1, "+82 10-1234-5678")
        telephony.setLine1Number(null)
        assertEquals("010-1234-5678", bridge.getPhoneNumber())
    }

    @Test
    fun bridgeReturnsEmptyToOtherSitesOrWithoutPermissionOrNumber() {
        val telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java))
        telephony.setLine1Number("01012345678")
        // There is a number, but without READ_PHONE_NUMBERS the page gets an empty string.
        assertEquals("", bridgeOn(launch()).getPhoneNumber())
        val main = launch(Manifest.permission.READ_PHONE_NUMBERS)
        // The permission is held, but a page on another host still gets an empty string.
        assertEquals("", bridgeOn(main, "https://other.example/home").getPhoneNumber())
        val web = launchWeb("https://b.example/x")
        // WebActivity opened on b.example answers pages of that host at any path, yet refuses
        // other.example.
        assertEquals("010-1234-5678", bridgeOn(web, "https://b.example/y").getPhoneNumber())
        assertEquals("", bridgeOn(web, "https://other.example/x").getPhoneNumber())
        // With no line number and no subscription number set, the bridge returns an empty string
        // rather than null.
        telephony.setLine1Number(null)
        assertEquals("", bridgeOn(main).getPhoneNumber())
    }

    /**
     * This is the smallest FileChooserParams the chooser needs: image types in open mode.
     * [capture] picks the camera path over the gallery.
     */
    private class Chooser(private val capture: Boolean) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    /** Shows the page's file chooser; returns what its callback receives, in a one-element list once called. */
    private fun choose(activity: MainActivity, capture: Boolean): MutableList<Array<Uri>?> {
        // This stays empty until the page callback fires. The callers' single() then asserts that
        // it fired exactly once.
        val received = mutableListOf<Array<Uri>?>()
        val webView = webViewOf(activity)
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { received += it }, Chooser(capture))
        return received
    }

    @Test
    fun cameraCaptureHandsThePhotoOrNullToThePage() {
        // Both upload permissions are granted at launch, so no permission request comes before the
        // camera intent.
        val activity = launch(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        val received = choose(activity, capture = true)
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera writes to a FileProvider content URI that the activity chooses. A RESULT_OK
        // with no data hands the page that preset URI.
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertTrue(output.toString().startsWith("content://com.example.hlt.fileprovider/"))
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(output), received.single())

        // A cancelled capture still calls the callback, with null, so the page is not left
        // waiting.
        val cancelled = choose(activity, capture = true)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(cancelled.single())
    }

    @Test
    fun galleryHandsThePickedPhotoToThePage() {
        val activity = launch(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        val received = choose(activity, capture = false)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // With capture off, the system photo picker is used, and the data URI of its result is
        // what the page receives.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        val photo = Uri.parse("content://media/picker/0/1")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), received.single())
    }

    /** Answers the activity's next permission request, granting only [granted]; returns what it asked. */
    private fun answerPermissions(activity: Activity, vararg granted: String): List<String> {
        // Robolectric starts permission requests as activities for result. Each requested name is
        // answered granted or denied, depending on whether it is in [granted].
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        val results = names.map { if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results.toIntArray())
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
        return names.toList()
    }

    @Test
    fun permissionsAreAskedInTurnAndDenialsHandNullToThePage() {
        // With nothing granted, launching asks for the upload permissions first and then for
        // READ_PHONE_NUMBERS, and both are denied here.
        val activity = launch()
        val upload = listOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        assertEquals(upload, answerPermissions(activity))
        assertEquals(listOf(Manifest.permission.READ_PHONE_NUMBERS), answerPermissions(activity))
        // Choosing asks for the upload permissions again. With the camera denied, the capture is
        // not started and the page gets null.
        val received = choose(activity, capture = true)
        assertEquals(upload, answerPermissions(activity, Manifest.permission.READ_MEDIA_IMAGES))
        assertNull(received.single())

        // For the gallery, granting READ_MEDIA_IMAGES alone is enough to open the picker.
        choose(activity, capture = false)
        answerPermissions(activity, Manifest.permission.READ_MEDIA_IMAGES)
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    /**
     * A WebResourceError with a set code and description, used to feed onReceivedError.
     */
    private class Failure(private val code: Int, private val text: String) : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = text
    }

    /**
     * Only the URL and the main-frame flag matter to the client; the other members are fixed.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loadErrorsShowTheirPages() {
        val webView = webViewOf(launch())
        val client = shadowOf(webView).webViewClient
        // A failed subresource, such as an image, must not replace the page, so no data is loaded.
        client.onReceivedError(webView, request("https://a.example/img.png", false), Failure(-2, "lookup"))
        assertNull(shadowOf(webView).lastLoadDataWithBaseURL)

        // A main-frame failure loads an error page. The URL and description are HTML-escaped, so &
        // < > become &amp; &lt; &gt;, and the code -2 is shown as it is.
        client.onReceivedError(webView, request("https://a.example/?a=1&b=<2>", true), Failure(-2, "net::ERR <x>"))
        val page = shadowOf(webView).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("페이지 로드 실패"))
        assertTrue(page.contains("https://a.example/?a=1&amp;b=&lt;2&gt;"))
        assertTrue(page.contains("-2"))
        assertTrue(page.contains("net::ERR &lt;x&gt;"))

        var cancelled = false
        // This records whether the client cancels the SSL error; proceeding would leave cancelled
        // false.
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        // The certificate only exists to build the SslError; its fields are not checked.
        val cert = SslCertificate("a.example", "issuer", "01.01.2026", "01.01.2027")
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, cert, "https://bad.example/"))
        assertTrue(cancelled)
        // After cancelling, the client loads the SSL error page, which names the failing URL.
        val ssl = shadowOf(webView).lastLoadDataWithBaseURL.data
        assertTrue(ssl.contains("SSL 인증서 오류"))
        assertTrue(ssl.contains("https://bad.example/"))
    }
}
