/*
 * Serves WebView file inputs by taking a photo or picking one image, after asking for camera and
 * image-read permissions. The chrome client stores the WebView's callback. It then either
 * dispatches straight to camera or gallery, or first runs the permission request and dispatches
 * from that result. Each path answers the stored callback with one URI or null and clears it.
 * requestPermissionsUpfront shares the same permission launcher, and a null pendingChooserParams
 * tells its result apart from a chooser request.
 */
package com.example.hlt

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * WebView 파일 업로드: 권한 → 카메라 / 갤러리.
 */
class WebUploadHandler(private val activity: AppCompatActivity) {

    /**
     * Holds at most one pending WebView callback; whoever answers it clears it, so a later result
     * handler finds null and does nothing.
     */
    private var uploadCallback: ValueCallback<Array<Uri>>? = null
    private var pendingChooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * Remembered because TakePicture reports only success, not where the image was written.
     */
    private var cameraOutputUri: Uri? = null
    /**
     * Run once after the next permission result, whether or not anything was granted.
     */
    private var afterUpfrontRequest: (() -> Unit)? = null

    /**
     * Every launcher is registered while the handler is constructed, which the activity result API
     * allows only before the activity is started.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            afterUpfrontRequest?.invoke()
            afterUpfrontRequest = null
            val pendingParams = pendingChooserParams
            pendingChooserParams = null
            // 갤러리는 카메라 권한 없이도 연다.
            val cameraNeeded = pendingParams == null || shouldOpenCamera(pendingParams)
            // Example: with CAMERA=false and READ_MEDIA_IMAGES=true, a gallery chooser drops the
            // camera entry and the gallery opens, while a camera chooser or an upfront request
            // gets granted=false and the callback receives null.
            val granted = result.filterKeys { cameraNeeded || it != Manifest.permission.CAMERA }.values.all { it }
            if (!granted) {
                uploadCallback?.onReceiveValue(null)
                uploadCallback = null
                return@registerForActivityResult
            }
            pendingParams?.let { dispatchChooser(it) }
        }

    private val takePictureLauncher: ActivityResultLauncher<Uri> =
        activity.registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            val callback = uploadCallback
            uploadCallback = null
            val uri = cameraOutputUri
            cameraOutputUri = null
            if (success && uri != null) {
                callback?.onReceiveValue(arrayOf(uri))
            } else {
                callback?.onReceiveValue(null)
            }
        }

    private val pickVisualLauncher: ActivityResultLauncher<PickVisualMediaRequest> =
        activity.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            val callback = uploadCallback
            uploadCallback = null
            if (uri != null) callback?.onReceiveValue(arrayOf(uri)) else callback?.onReceiveValue(null)
        }

    private val getContentLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            val callback = uploadCallback
            uploadCallback = null
            if (uri != null) callback?.onReceiveValue(arrayOf(uri)) else callback?.onReceiveValue(null)
        }

    fun createWebChromeClient(): WebChromeClient =
        object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean {
                // Answers any earlier unanswered callback with null before replacing it; returning
                // true tells WebView the result will be delivered through the callback.
                uploadCallback?.onReceiveValue(null)
                uploadCallback = filePathCallback
                if (!hasAllPermissions()) {
                    pendingChooserParams = fileChooserParams
                    permissionLauncher.launch(requiredPermissions())
                    return true
                }
                dispatchChooser(fileChooserParams)
                return true
            }
        }

    fun requestPermissionsUpfront(then: () -> Unit = {}) {
        // When nothing is missing the continuation runs at once and no dialog appears.
        if (hasAllPermissions()) return then()
        // Null marks this as an upfront request, so its result demands every permission and opens
        // no chooser.
        pendingChooserParams = null
        afterUpfrontRequest = then
        permissionLauncher.launch(requiredPermissions())
    }

    fun hasAllPermissions(): Boolean =
        requiredPermissions().all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Always two entries: CAMERA plus READ_MEDIA_IMAGES on API 33 and later, or
     * READ_EXTERNAL_STORAGE below that.
     */
    private fun requiredPermissions(): Array<String> {
        val permissions = mutableListOf<String>()
        permissions += Manifest.permission.CAMERA
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.READ_MEDIA_IMAGES
        } else {
            permissions += Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return permissions.toTypedArray()
    }

    private fun dispatchChooser(params: WebChromeClient.FileChooserParams) {
        if (shouldOpenCamera(params)) {
            openCamera()
        } else {
            openGallery()
        }
    }

    private fun shouldOpenCamera(params: WebChromeClient.FileChooserParams): Boolean {
        // The input's capture flag forces the camera; otherwise the camera is chosen only when
        // WebView's suggested intent is an image capture, and a throw from createIntent counts as
        // no.
        if (params.isCaptureEnabled) return true
        val suggested = try {
            params.createIntent()
        } catch (_: Throwable) {
            null
        }
        return suggested?.action == MediaStore.ACTION_IMAGE_CAPTURE
    }

    private fun openCamera() {
        val imageFile = createImageFile() ?: run {
            uploadCallback?.onReceiveValue(null)
            uploadCallback = null
            return
        }
        // The authority must match a FileProvider declared for this package whose paths cover the
        // cache directory, or getUriForFile throws.
        val imageUri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            imageFile,
        )
        cameraOutputUri = imageUri
        takePictureLauncher.launch(imageUri)
    }

    private fun openGallery() {
        // Both routes return a single image URI, so at most one file reaches the page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pickVisualLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            )
        } else {
            getContentLauncher.launch("image/*")
        }
    }

    private fun createImageFile(): File? {
        val uniqueId = UUID.randomUUID().toString()
        // externalCacheDir is null when shared storage is unavailable, so the internal cache
        // directory is used instead.
        val storageDir = activity.externalCacheDir ?: activity.cacheDir
        return try {
            // The UUID prefix plus createTempFile's own suffix keeps names distinct; an
            // IOException yields null, which openCamera answers with a null result.
            File.createTempFile("IMG_$uniqueId", ".jpg", storageDir)
        } catch (ex: IOException) {
            ex.printStackTrace()
            null
        }
    }
}
