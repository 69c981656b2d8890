/*
 * Checks MainActivity's lifecycle. The first start loads login.php, registers three JavaScript
 * bridges and sets the user agent suffix, and recreation from saved state keeps the restored page.
 * After stop, a download-complete broadcast shows no toast, and destroy denies a camera request
 * still waiting for permission.
 */
package com.elledex.pos

import android.app.DownloadManager
import android.content.Intent
import android.os.Bundle
import android.webkit.PermissionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsLoginWithBridgesAndRecreationRestores() {
        val controller = startActivity()
        val webView = controller.get().binding.webView
        assertEquals("http://localhost/login.php", shadowOf(webView).lastLoadedUrl)
        for (name in listOf("AsyPrint", "Android", "AsyDownload")) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name))
        }
        // The app's tag is expected to be appended to the WebView's existing user agent, not to
        // replace it.
        assertTrue(webView.settings.userAgentString.endsWith(" AsyPOS-Tablet/1.1"))

        // pos.php is pushed into history so the saved state holds a page other than the start
        // page.
        shadowOf(webView).pushEntryToHistory("http://localhost/pos.php")
        val state = Bundle()
        controller.saveInstanceState(state)
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        // The restored page stays the last one: login.php is not loaded over it.
        assertEquals("http://localhost/pos.php", shadowOf(restored.binding.webView).lastLoadedUrl)
    }

    @Test
    fun stopUnregistersDownloadReceiverAndDestroyDeniesWaitingCamera() {
        val controller = startActivity()
        val activity = controller.get()
        val webView = activity.binding.webView
        // A download is enqueued before stopping, so the broadcast below carries an id the
        // activity has issued.
        shadowOf(webView).downloadListener.onDownloadStart("http://localhost/report.pdf", "UA", "", "application/pdf", 1)
        controller.pause().stop()
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        idle()
        assertNull(lastToast())

        val request = RecordingPermissionRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        shadowOf(webView).webChromeClient.onPermissionRequest(request)
        // The camera request is still waiting before destroy is called.
        assertTrue(!request.denied)
        controller.destroy()
        assertTrue(request.denied)
    }
}
