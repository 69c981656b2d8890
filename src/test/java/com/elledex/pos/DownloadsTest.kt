/*
 * Drives the download paths of MainActivity's WebView under Robolectric and checks three things:
 * what lands in the shadow content resolver, what reaches the shadow DownloadManager, and the last
 * toast. Saves started by the page go through the "AsyDownload" JavaScript bridge, which decodes a
 * data URL into a MediaStore Downloads insert. Plain http links from the download listener go to
 * DownloadManager with the page's cookie and user agent. Data, blob and other schemes are handled
 * without it. After any call that posts work to the main looper, idle() must run before inserts or
 * toasts are checked.
 */
package com.elledex.pos

import android.app.DownloadManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * Each test instance starts its own activity, so the bridge, resolver and DownloadManager
     * shadows below all belong to that one activity.
     */
    private val activity = startActivity().get()
    private val webView = activity.binding.webView
    /**
     * The cast expects the object registered as "AsyDownload" to be a PosDownloadHandler.Bridge;
     * any other type fails while the test class is being built.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("AsyDownload") as PosDownloadHandler.Bridge
    private val resolver = shadowOf(activity.contentResolver)
    private val downloads = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /** Saves through the bridge and returns the bytes written and the name stored. */
    private fun save(dataUrl: String, fileName: String): Pair<String, String?> {
        val out = ByteArrayOutputStream()
        // Robolectric numbers the inserts from 1.
        val next = resolver.insertStatements.size + 1L
        // The stream is bound to the URI the save's insert is expected to get, so the decoded
        // bytes land in out. For example, after two earlier inserts next is 3; if the insert gets
        // another id, out stays empty.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, next), out)
        bridge.saveBase64(dataUrl, fileName, "text/csv")
        idle()
        // The stored name is read from the newest insert's DISPLAY_NAME, and is null when no
        // insert happened.
        return out.toString("UTF-8") to resolver.insertStatements.lastOrNull()?.contentValues?.getAsString(MediaStore.Downloads.DISPLAY_NAME)
    }

    @Test
    fun saveFromPageDecodesAndStoresUnderSafeName() {
        val csv = "id,total\n1,5000\n"
        val dataUrl = "data:text/csv;base64," + Base64.encodeToString(csv.toByteArray(), Base64.NO_WRAP)
        // The slash in the page's name is expected to become an underscore while the space is
        // kept, so "reports/sales 1.csv" is stored as "reports_sales 1.csv".
        assertEquals(csv to "reports_sales 1.csv", save(dataUrl, "reports/sales 1.csv"))
        assertEquals(activity.getString(R.string.msg_download_saved), lastToast())
        // A data URL without ";base64" is expected to be percent-decoded, so "a%20b" is written as
        // "a b".
        assertEquals("a b" to "note.txt", save("data:text/plain,a%20b", "note.txt"))
    }

    @Test
    fun saveFromPageReportsBadInput() {
        // One input has an invalid Base64 payload and the other has no comma separating header
        // from data; both must fail before any insert.
        for (bad in listOf("data:text/csv;base64,@@not base64@@", "no comma here")) {
            ShadowToast.reset()
            val inserts = resolver.insertStatements.size
            bridge.saveBase64(bad, "x.csv", "text/csv")
            idle()
            // The bad input is the assertion message, so a failure names the case that broke.
            assertEquals(bad, activity.getString(R.string.msg_download_failed), lastToast())
            assertEquals(inserts, resolver.insertStatements.size)
        }
    }

    @Test
    fun pageDownloadGoesToDownloadManagerAndOnlyItsCompletionIsHandled() {
        CookieManager.getInstance().setCookie("http://localhost", "PHPSESSID=abc")
        shadowOf(webView).downloadListener.onDownloadStart("http://localhost/export.php?t=1", "TabletUA",
            "attachment; filename=\"sales.csv\"", "text/csv", 10)
        // The test treats this first enqueued request as download id 0 in the completions below.
        val request = shadowOf(downloads).getRequest(0)
        val headers = shadowOf(request).requestHeaders.associate { it.first to it.second }
        assertEquals("PHPSESSID=abc", headers["Cookie"])
        assertEquals("TabletUA", headers["User-Agent"])
        assertEquals("sales.csv", shadowOf(request).destination.lastPathSegment)

        // The completion comes from the system's download provider, another app.
        val receiver = shadowOf(activity.application).registeredReceivers.single { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }
        // Only the exported/not-exported bits are compared, so other registration flags don't
        // affect the check.
        assertEquals(Context.RECEIVER_EXPORTED, receiver.flags and (Context.RECEIVER_EXPORTED or Context.RECEIVER_NOT_EXPORTED))
        fun complete(id: Long) {
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            idle()
        }
        // A completion for an id the activity never enqueued must show no toast.
        complete(7)
        assertNull(lastToast())
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        // Once the request is marked successful, its completion shows the saved toast.
        complete(0)
        assertEquals(activity.getString(R.string.msg_download_saved), lastToast())
        ShadowToast.reset()
        // A second completion for the same id shows nothing, so each download is reported at most
        // once.
        complete(0)
        assertNull(lastToast())
    }

    @Test
    fun otherDownloadsAreHandledWithoutDownloadManager() {
        val listener = shadowOf(webView).downloadListener
        // A data link is expected to be decoded and stored through one MediaStore insert.
        listener.onDownloadStart("data:text/plain,hi", "UA", "", "text/plain", 2)
        idle()
        assertEquals(1, resolver.insertStatements.size)
        assertEquals(activity.getString(R.string.msg_download_saved), lastToast())
        // A blob link is expected to be read inside the page by evaluated JavaScript, which calls
        // back into AsyDownload.saveBase64.
        listener.onDownloadStart("blob:http://localhost/5f2c", "UA", "", "text/csv", 2)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("AsyDownload.saveBase64("))
        listener.onDownloadStart("ftp://localhost/x.csv", "UA", "", "text/csv", 2)
        idle()
        assertEquals(activity.getString(R.string.msg_download_failed), lastToast())
        assertEquals(0, shadowOf(downloads).requestCount)
    }
}
