/*
 * Shows one web page, named by the launching intent's url extra, in a WebView, taking the screen
 * title from the optional title extra. onCreate wires everything before loading. The upload
 * handler supplies the chrome client that serves file inputs and asks for its permissions at once.
 * A script bridge is told each page URL through the view client. Downloads go to enqueueDownload,
 * which hands them to the system DownloadManager. Back presses are always intercepted and
 * confirmed in a dialog.
 */
package com.example.hlt

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class WebActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var webUpload: WebUploadHandler

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        // Without a url extra the method returns here, after the layout is set, so no client,
        // bridge, download or back handling is installed.
        val url = intent.getStringExtra("url") ?: return
        intent.getStringExtra("title")?.let { title = it }

        // Built during onCreate because its constructor registers result launchers, and the
        // permission prompt is raised before any page asks for a file.
        webUpload = WebUploadHandler(this)
        webUpload.requestPermissionsUpfront()

        val bridge = PhoneNumberBridge(this, url)
        webView = findViewById(R.id.webView)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Keeps the bridge's pageUrl in step with every navigation, starting from the URL
                // it was constructed with.
                bridge.pageUrl = url
            }
        }
        webView.webChromeClient = webUpload.createWebChromeClient()
        webView.addJavascriptInterface(bridge, "HelloTruckNative")

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            // An HTTPS page shown here will not load HTTP subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // The user agent and content length arguments are ignored.
        webView.setDownloadListener { downloadUrl, _, contentDisposition, mimeType, _ ->
            enqueueDownload(downloadUrl, contentDisposition, mimeType)
        }

        webView.loadUrl(url)

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Read at press time and reused in the confirm handler, so the dialog's
                    // message and its action always agree.
                    val canGoBack = webView.canGoBack()
                    val message = if (canGoBack) {
                        "뒤로가시겠습니까?"
                    } else {
                        "이전 화면으로 돌아가시겠습니까?"
                    }
                    AlertDialog.Builder(this@WebActivity)
                        .setMessage(message)
                        .setPositiveButton("확인") { _, _ ->
                            if (canGoBack) {
                                webView.goBack()
                            } else {
                                finish()
                            }
                        }
                        .setNegativeButton("취소", null)
                        .show()
                }
            }
        )
    }

    private fun enqueueDownload(
        url: String,
        contentDisposition: String?,
        mimeType: String?,
    ) {
        try {
            // The name comes from the Content-Disposition header, the URL and the MIME type, and
            // is used both as the notification title and as the file name in the public Downloads
            // directory.
            val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType ?: "application/octet-stream")
                setTitle(filename)
                setDescription("다운로드 중...")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                // Sends the WebView's user agent so the server sees the same client that offered
                // the file.
                addRequestHeader("User-Agent", webView.settings.userAgentString)
            }
            val dm = ContextCompat.getSystemService(this, DownloadManager::class.java)
            if (dm == null) {
                Toast.makeText(this, "다운로드 매니저를 사용할 수 없습니다.", Toast.LENGTH_SHORT).show()
                return
            }
            dm.enqueue(request)
            Toast.makeText(this, "다운로드를 시작합니다.\n알림에서 확인하세요.", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Any exception while building or enqueuing the request, such as an unusable URL or
            // destination, ends in a short toast with the exception message.
            Toast.makeText(this, "다운로드 실패: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
