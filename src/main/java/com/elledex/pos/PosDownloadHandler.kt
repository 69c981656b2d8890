package com.elledex.pos

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebView

import org.json.JSONObject

import java.io.IOException

/**
 * Hosts the JavaScript bridge that saves files exported by the page as downloads.
 */
class PosDownloadHandler(val context: Context) {

    val bridge = Bridge(this)
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Starts a download that the page asked for and returns its DownloadManager id, or -1 when the
     * file is saved here instead or the download failed.
     */
    fun handleDownload(webView: WebView, url: String, userAgent: String?, contentDisposition: String?, mimeType: String?): Long {
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        try {
            when {
                url.startsWith("http://") || url.startsWith("https://") -> {
                    val request = DownloadManager.Request(Uri.parse(url))
                        .setMimeType(mimeType)
                        .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                        .addRequestHeader("User-Agent", userAgent)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    return (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                }
                url.startsWith("data:") -> bridge.saveBase64(url, fileName, mimeType.orEmpty())
                // Only the page can read a blob: URL, so the page reads it and hands it to AsyDownload.
                url.startsWith("blob:") -> webView.evaluateJavascript(
                    "fetch(${JSONObject.quote(url)}).then(function(r){return r.blob()}).then(function(b){" +
                        "var f=new FileReader();f.onloadend=function(){AsyDownload.saveBase64(f.result," +
                        "${JSONObject.quote(fileName)},b.type||${JSONObject.quote(mimeType.orEmpty())})};" +
                        "f.readAsDataURL(b)})",
                    null
                )
                else -> toast(context.getString(R.string.msg_download_failed))
            }
        } catch (e: Exception) {
            toast(context.getString(R.string.msg_download_failed))
        }
        return -1L
    }

    /** Tells whether the finished download [id] was saved or failed. */
    fun onDownloadComplete(id: Long) {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val saved = manager.query(DownloadManager.Query().setFilterById(id))?.use {
            it.moveToFirst() &&
                it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
        } ?: false
        toast(context.getString(if (saved) R.string.msg_download_saved else R.string.msg_download_failed))
    }

    /** Saves the bytes as [fileName] in the public Downloads folder and says so. */
    fun writeToDownloads(bytes: ByteArray, fileName: String, mimeType: String) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, mimeType)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Downloads refused $fileName")
        resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw IOException("Cannot write $fileName")
        toast(context.getString(R.string.msg_download_saved))
    }

    /** Shows the message on the main thread; the bridge runs off it. */
    fun toast(message: String) {
        handler.post(PosDownloadHandlerLambda1(this, 0, message))
    }

    companion object {
        /** Replaces path separators and characters a file name can't hold; a blank name gets "download". */
        fun sanitize(fileName: String): String =
            fileName.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().ifBlank { "download" }
    }

    /**
     * JavaScript bridge that receives a file from the page as a data URL. Any failure while decoding or
     * writing is caught and shown as the "download failed" toast.
     */
    class Bridge(private val downloads: PosDownloadHandler) {

        /** Decodes the data URL and saves the bytes as a download; on failure shows a toast. */
        @JavascriptInterface
        fun saveBase64(dataUrl: String, fileName: String, mimeType: String) {
            try {
                val comma = dataUrl.indexOf(',')
                // Input with no comma is not a data URL: it fails like any bad input and shows the
                // toast.
                if (comma < 0) throw IllegalArgumentException("No comma in data URL")
                val meta = dataUrl.substring(0, comma)   // e.g. "data:text/html;base64"
                val payload = dataUrl.substring(comma + 1)

                // The base64 check ignores case and matches anywhere in the metadata.
                val bytes = if (meta.contains("base64", ignoreCase = true)) {
                    Base64.decode(payload, Base64.DEFAULT)
                } else {
                    // Plain (percent-encoded) text payload, stored as UTF-8 bytes.
                    Uri.decode(payload).toByteArray(Charsets.UTF_8)
                }

                downloads.writeToDownloads(bytes, PosDownloadHandler.sanitize(fileName), mimeType)
            } catch (e: Exception) {
                // Base64.decode throws on malformed input, so bad payloads also end up here.
                val context = downloads.context
                downloads.toast(context.getString(R.string.msg_download_failed))
            }
        }
    }
}
