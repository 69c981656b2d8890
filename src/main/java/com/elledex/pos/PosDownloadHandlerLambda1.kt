/*
 * Runnable that dispatches on classId to one of several actions, each casting the two Any fields
 * to the types that case needs. Case 0 shows a long toast for a PosDownloadHandler, case 2 hands a
 * Typeface to a FontCallback, and case 4 prints a WebView as a receipt and then tears it down. Any
 * other id treats the pair as a WebView PermissionRequest and a PosWebChromeClient and decides the
 * camera request. A caller that pairs an id with the wrong types makes run throw
 * ClassCastException.
 */
package com.elledex.pos

import android.graphics.Typeface
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

public class PosDownloadHandlerLambda1(
    private val first: Any,
    private val classId: Int,
    private val second: Any)
    : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                val downloadHandler = first as PosDownloadHandler
                val message = second as String
                Toast.makeText(downloadHandler.context, message, Toast.LENGTH_LONG).show()
                return
            }
            2 -> {
                val fontCallback = first as ResourcesCompat.FontCallback
                fontCallback.onFontRetrieved(second as Typeface)
                return
            }
            4 -> {
                val posPrintHandler = first as PosPrintHandler
                val webView = second as WebView
                posPrintHandler.doPrint(webView, "AsyPOS Receipt")
                // detachAndDestroy waits until the print job that doPrint started has finished
                // with the WebView.
                PosPrintHandler.detachAndDestroy(webView)
                return
            }
            else -> {
                // Any id without its own case lands here, so the fields must hold a
                // PermissionRequest and a PosWebChromeClient.
                val permissionRequest = first as PermissionRequest
                val posWebChromeClient = second as PosWebChromeClient
                val resources = permissionRequest.resources
                val length = resources.size
                var i = 0
                // Searches the requested resources for VIDEO_CAPTURE and leaves i at its index, or
                // at -1 when it is absent; for example ["android.webkit.resource.AUDIO_CAPTURE"]
                // gives -1.
                while (true) {
                    if (i < length) {
                        if ("android.webkit.resource.VIDEO_CAPTURE".equals(resources[i])) {
                            break
                        } else {
                            i++
                        }
                    } else {
                        i = -1
                        break
                    }
                }
                // A request that does not include the camera is denied outright.
                if (i < 0) {
                    permissionRequest.deny()
                    return
                }
                // Only one camera request is kept pending, so an older one is denied before the
                // new one replaces it.
                val olderRequest = posWebChromeClient.pendingCameraRequest
                if (olderRequest != null) {
                    olderRequest.deny()
                }
                posWebChromeClient.pendingCameraRequest = permissionRequest
                // A result other than 0 means the camera permission is not held yet; the request
                // stays in pendingCameraRequest while the user is asked.
                if (ContextCompat.checkSelfPermission(posWebChromeClient.activity, "android.permission.CAMERA") != 0) {
                    posWebChromeClient.onRequestCameraPermission()
                    return
                }
                // With the permission already held, the pending slot is cleared and only
                // VIDEO_CAPTURE is granted, even if the page asked for more resources.
                val waitingRequest = posWebChromeClient.pendingCameraRequest
                if (waitingRequest != null) {
                    posWebChromeClient.pendingCameraRequest = null
                    waitingRequest.grant(arrayOf("android.webkit.resource.VIDEO_CAPTURE"))
                    return
                }
                return
            }
        }
    }
}
