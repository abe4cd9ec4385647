/*
 * Hosts one WebView that loads a fixed home address, gives page scripts a native phone-number
 * bridge and hands file downloads to the system download manager. onCreate runs its setup in a set
 * order: the upload handler's permission requests first, then the phone permission in that
 * handler's callback, then the WebView clients, settings, listeners and finally the first load.
 * Each page start writes the new address into the bridge, which the bridge compares against the
 * home origin before it returns a number. The menu button fetches a JSON site list on a worker
 * thread and opens the chosen entry in WebActivity.
 */
package com.example.hlt

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast
import android.net.http.SslError
import android.util.Log
import android.webkit.SslErrorHandler
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var webUpload: WebUploadHandler
    /**
     * registerForActivityResult must be called before the activity starts, and a property
     * initializer meets that. The result is ignored because the bridge checks the permission again
     * on every call.
     */
    private val phonePermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* 결과는 사용하지 않음 */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webUpload = WebUploadHandler(this)
        // 로컬 번호용 — 앱 시작 시 업로드 권한 요청이 끝난 뒤 요청. 거부되어도 앱은 정상 동작.
        webUpload.requestPermissionsUpfront { requestPhoneNumberPermission() }

        val homeUrl = "https://app-host.example/home"
        val bridge = PhoneNumberBridge(this, homeUrl)
        webView = findViewById(R.id.webView)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // This runs on the UI thread, while bridge methods run on WebView's JavaScript
                // thread. That is why the bridge's pageUrl field is volatile.
                bridge.pageUrl = url
            }
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return false   // 모든 URL을 WebView 안에서 로드
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                Log.e("HLT-WebView", "onReceivedError mainFrame=${request.isForMainFrame} code=${error.errorCode} desc=${error.description} url=${request.url}")
                // Only main-frame failures replace the page. Failed subresources such as images or
                // scripts are only logged, so one broken asset does not blank the whole page.
                if (request.isForMainFrame) {
                    val html = """
                        <html><body style='font-family:sans-serif;padding:24px;color:#1e293b;background:#fff'>
                        <h2 style='color:#dc2626'>페이지 로드 실패</h2>
                        <p><b>URL:</b> ${TextUtils.htmlEncode("${request.url}")}</p>
                        <p><b>오류 코드:</b> ${error.errorCode}</p>
                        <p><b>메시지:</b> ${TextUtils.htmlEncode("${error.description}")}</p>
                        </body></html>
                    """.trimIndent()
                    // The URL and description are HTML-escaped above so that characters like < in
                    // them show as text and are not read as markup.
                    view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                }
            }
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                Log.e("HLT-WebView", "onReceivedSslError url=${error.url} primaryError=${error.primaryError}")
                // cancel() aborts the load, so a certificate error never lets the site load. The
                // error page below is shown in its place.
                handler.cancel()
                val html = """
                    <html><body style='font-family:sans-serif;padding:24px;color:#1e293b;background:#fff'>
                    <h2 style='color:#dc2626'>SSL 인증서 오류</h2>
                    <p><b>URL:</b> ${TextUtils.htmlEncode("${error.url}")}</p>
                    <p><b>오류 코드:</b> ${error.primaryError}</p>
                    <p>서버 인증서가 유효하지 않거나 도메인이 일치하지 않습니다.</p>
                    </body></html>
                """.trimIndent()
                view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            }
        }
        webView.webChromeClient = webUpload.createWebChromeClient()
        // 웹 페이지(app-host.example)에서 단말 전화번호를 읽을 수 있는 JS 브릿지
        webView.addJavascriptInterface(bridge, "HelloTruckNative")

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            // With this mode, http subresources are blocked on https pages. DOM storage is turned
            // on so the web app can use localStorage.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // 다운로드 처리
        webView.setDownloadListener { url, _, contentDisposition, mimetype, _ ->
            enqueueDownload(url, contentDisposition, mimetype)
        }

        // The load comes last so the first page already uses the clients, the settings and the
        // bridge. A JavaScript interface added after a load becomes visible only on the next page.
        webView.loadUrl(homeUrl)

        findViewById<Button>(R.id.btnMenu).setOnClickListener {
            loadSiteList()
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // canGoBack is read when the dialog opens, so the confirm button acts on that
                // value.
                val canBack = webView.canGoBack()
                val msg = if (canBack) "뒤로가시겠습니까?" else "앱을 종료하시겠습니까?"
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(msg)
                    .setPositiveButton("확인") { _, _ ->
                        if (canBack) webView.goBack() else finish()
                    }
                    .setNegativeButton("취소", null)
                    .show()
            }
        })
    }

    private fun requestPhoneNumberPermission() {
        // From API 30 (R), reading the phone number needs READ_PHONE_NUMBERS; older versions use
        // READ_PHONE_STATE. PhoneNumberBridge.hasPhoneNumberPermission makes the same choice, so
        // the two must change together.
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Manifest.permission.READ_PHONE_NUMBERS
        } else {
            Manifest.permission.READ_PHONE_STATE
        }
        // The request is launched only when the permission is not yet granted. If it is denied,
        // the bridge simply returns an empty string.
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            phonePermissionLauncher.launch(perm)
        }
    }

    private fun enqueueDownload(url: String, contentDisposition: String?, mimetype: String?) {
        try {
            // The name comes from Content-Disposition, then the URL, then the MIME type. For
            // example, .../report.pdf with no disposition gives report.pdf.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimetype ?: "application/octet-stream")
                setTitle(fileName)
                setDescription("다운로드 중...")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                // WebView 와 같은 User-Agent 전달
                addRequestHeader("User-Agent", webView.settings.userAgentString)
            }
            val dm = ContextCompat.getSystemService(this, DownloadManager::class.java)
            // getSystemService can return null. In that case the user gets a toast and nothing is
            // enqueued.
            if (dm == null) {
                Toast.makeText(this, "다운로드 매니저를 사용할 수 없습니다.", Toast.LENGTH_SHORT).show()
                return
            }
            dm.enqueue(request)
            Toast.makeText(this, "다운로드를 시작합니다.\n알림에서 확인하세요.", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(this, "다운로드 실패: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadSiteList() {
        // Network reads are not allowed on the main thread. The result goes back through
        // runOnUiThread because dialogs must be built on the UI thread.
        thread {
            try {
                val json = URL("https://app-host.example/home/site.json").readText()
                val arr = JSONArray(json)
                val sites = mutableListOf<SiteItem>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    sites.add(SiteItem(obj.getString("name"), obj.getString("url")))
                }
                runOnUiThread { showSiteDialog(sites) }
            } catch (e: Exception) {
                runOnUiThread {
                    AlertDialog.Builder(this)
                        .setTitle("오류")
                        .setMessage("목록을 불러올 수 없습니다.")
                        .setPositiveButton("확인", null)
                        .show()
                }
            }
        }
    }

    private fun showSiteDialog(sites: List<SiteItem>) {
        AlertDialog.Builder(this)
            .setTitle("사이트 선택")
            .setItems(sites.map { it.name }.toTypedArray()) { _, which ->
                val intent = Intent(this, WebActivity::class.java).apply {
                    putExtra("url", sites[which].url)
                    putExtra("title", sites[which].name)
                }
                startActivity(intent)
            }
            .show()
    }
}
