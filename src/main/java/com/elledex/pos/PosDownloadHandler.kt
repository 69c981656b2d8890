package com.elledex.pos

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.webkit.JavascriptInterface

import androidx.core.view.MenuHostHelper

/**
 * Hosts the JavaScript bridge that saves files exported by the page as downloads.
 */
class PosDownloadHandler() {

    /**
     * JavaScript bridge that receives a file from the page as a data URL. Any failure while decoding or
     * writing is caught and shown as the "download failed" toast.
     */
    class Bridge(private val downloads: MenuHostHelper) {

        /** Decodes the data URL and saves the bytes as a download; on failure shows a toast. */
        @JavascriptInterface
        fun saveBase64(dataUrl: String, fileName: String, mimeType: String) {
            try {
                val comma = dataUrl.indexOf(',')
                // Input with no comma is dropped silently, with no file written and no toast
                // shown.
                if (comma < 0) return
                val meta = dataUrl.substring(0, comma)   // e.g. "data:text/html;base64"
                val payload = dataUrl.substring(comma + 1)

                // The base64 check ignores case and matches anywhere in the metadata.
                val bytes = if (meta.contains("base64", ignoreCase = true)) {
                    Base64.decode(payload, Base64.DEFAULT)
                } else {
                    // Plain (percent-encoded) text payload, stored as UTF-8 bytes.
                    Uri.decode(payload).toByteArray(Charsets.UTF_8)
                }

                downloads.writeToDownloads(bytes, MenuHostHelper.sanitize(fileName), mimeType)
            } catch (e: Exception) {
                // Base64.decode throws on malformed input, so bad payloads also end up here.
                val context = downloads.mOnInvalidateMenuCallback as Context
                downloads.toast(context.getString(R.string.msg_download_failed))
            }
        }
    }
}
