package com.example.hlt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat

/**
 * JS 에서 호출하는 네이티브 전화번호 브릿지.
 *
 * READ_PHONE_NUMBERS / READ_PHONE_STATE 권한이 부여된 경우 단말의 로컬 전화번호를 반환하고,
 * 거부되었거나 읽을 수 없는 경우, 또는 현재 페이지가 [allowedUrl] 과 다른 출처인 경우 빈 문자열을 반환한다.
 */
class PhoneNumberBridge(private val context: Context, private val allowedUrl: String) {

    /** 현재 페이지 주소. WebViewClient.onPageStarted 에서 갱신한다. */
    @Volatile
    var pageUrl: String? = null

    /**
     * Called by page script on a WebView background thread, which is why pageUrl is volatile.
     * Returns "" when the page is off-origin, the permission is missing, or the read throws.
     */
    @JavascriptInterface
    fun getPhoneNumber(): String {
        if (!isAllowedPage() || !hasPhoneNumberPermission()) return ""
        return try {
            normalize(readLine1Number())
        } catch (_: SecurityException) {
            ""
        } catch (_: Exception) {
            ""
        }
    }

    private fun isAllowedPage(): Boolean {
        // Before the first page starts, pageUrl is null and every call is refused. Ports compare
        // as parsed, so an explicit :443 does not equal an omitted port (-1).
        val page = Uri.parse(pageUrl ?: return false)
        val allowed = Uri.parse(allowedUrl)
        return page.scheme == allowed.scheme && page.host == allowed.host && page.port == allowed.port
    }

    private fun hasPhoneNumberPermission(): Boolean {
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Manifest.permission.READ_PHONE_NUMBERS
        } else {
            Manifest.permission.READ_PHONE_STATE
        }
        return ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
    }

    // API 33+ 에서는 default subscription 번호를 우선,
    // 없으면 deprecated 된 line1Number를 폴백으로 사용한다.
    @Suppress("DEPRECATION")
    private fun readLine1Number(): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val sm = context.getSystemService(SubscriptionManager::class.java)
            val tm = context.getSystemService(TelephonyManager::class.java)
            if (sm != null && tm != null) {
                // This can be INVALID_SUBSCRIPTION_ID when there is no default subscription. In
                // that case, and when the number is blank, the legacy line1Number read below is
                // used.
                val activeId = SubscriptionManager.getDefaultSubscriptionId()
                if (activeId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                    val n = sm.getPhoneNumber(activeId)
                    if (!n.isNullOrBlank()) return n
                }
            }
        }
        val tm = context.getSystemService(TelephonyManager::class.java) ?: return null
        return tm.line1Number // null 또는 빈 문자열 가능
    }

    /**
     * For example, "+82 10-1234-5678" becomes "0 10-1234-5678", with digits "01012345678", and is
     * returned as "010-1234-5678". The length guard on a bare "82" prefix keeps short numbers that
     * merely start with 82 unchanged.
     */
    private fun normalize(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        var s = raw.trim()
        // 국가번호 82 를 국내 접두 0 으로 치환
        if (s.startsWith("+82")) s = "0" + s.substring(3)
        else if (s.startsWith("82") && s.length >= 11) s = "0" + s.substring(2)
        val digits = s.filter { it.isDigit() }
        if (digits.isEmpty()) return ""
        // 11자리 010 번호는 3-4-4 로 포매팅
        return if (digits.length == 11 && digits.startsWith("010")) {
            "${digits.substring(0, 3)}-${digits.substring(3, 7)}-${digits.substring(7)}"
        } else if (digits.length == 10) {
            // 10자리는 숫자만 그대로 사용
            digits
        } else {
            // This returns s, not digits, so spaces and hyphens survive. For example, a 12-digit
            // number keeps its separators.
            s // 그 외에는 정리된 원문 반환
        }
    }
}
