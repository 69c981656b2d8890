package com.elledex.pos

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val activity = startActivity().get()
    private val webView = activity.binding.webView
    /**
     * The cast expects the installed client to be a PosWebViewClient, which lets tests call its
     * overloads and callbacks directly.
     */
    private val client = shadowOf(webView).webViewClient as PosWebViewClient

    private fun lastLoaded() = shadowOf(webView).lastLoadedUrl

    /**
     * The newest dialog is taken to be the one just shown; idle lets any work the click posted run
     * before the caller asserts.
     */
    private fun clickOk() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun enterServer(address: String) {
        activity.binding.btnSettings.performClick()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.serverUrlInput).setText(address)
        clickOk()
    }

    /**
     * This reads the same preference file and key as baseUrl in ServerConfig (mode 0 is
     * MODE_PRIVATE) and gives null until the dialog saves an address.
     */
    private fun saved() = activity.getSharedPreferences("asypos_config", 0).getString("base_url", null)

    @Test
    fun serverDialogSavesNormalizedAddressAndLoadsItsLogin() {
        activity.binding.btnSettings.performClick()
        // With nothing saved, the dialog is prefilled with the default address.
        assertEquals("http://localhost", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.serverUrlInput).text.toString())
        clickOk()
        enterServer(" http://localhost:8080/ ")
        assertEquals("http://localhost:8080", saved())
        assertEquals("http://localhost:8080/login.php", lastLoaded())
        activity.binding.btnHome.performClick()
        assertEquals("http://localhost:8080/pos.php", lastLoaded())
    }

    @Test
    fun serverDialogRefusesInvalidAddressesAndAcceptsIpv4AndDottedHosts() {
        // These are rejected: a non-http scheme, a host without a dot, and an empty entry. Each
        // must show the error toast and leave the preference unset.
        for (bad in listOf("ftp://pos.local", "http://intranet", "")) {
            ShadowToast.reset()
            enterServer(bad)
            assertEquals(bad, activity.getString(R.string.err_invalid_url), lastToast())
            assertNull(saved())
        }
        // These are accepted: a numeric IPv4 host with a port, and a dotted https host. Neither
        // has spaces or a trailing slash, so each is saved exactly as entered.
        for (good in listOf("http://127.0.0.1:8080", "https://pos.example")) {
            enterServer(good)
            assertEquals(good, saved())
        }
    }

    @Test
    fun toolbarButtons() {
        activity.binding.btnRefresh.performClick()
        // Refresh is expected to reload the current page rather than load a URL.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        activity.binding.btnBack.performClick()
        activity.onBackPressedDispatcher.onBackPressed()
        // With no history, neither the toolbar back button nor system back calls goBack.
        assertEquals(0, shadowOf(webView).goBackInvocations)
        shadowOf(webView).setCanGoBack(true)
        activity.binding.btnBack.performClick()
        activity.onBackPressedDispatcher.onBackPressed()
        // With history available, the toolbar button and system back each call goBack once, giving
        // 2.
        assertEquals(2, shadowOf(webView).goBackInvocations)

        activity.binding.errorPanel.visibility = View.VISIBLE
        activity.binding.btnLogout.performClick()
        // Logout first asks for confirmation, so before OK the last load is still the start page.
        assertEquals("http://localhost/login.php", lastLoaded())
        clickOk()
        assertEquals("http://localhost/logout.php", lastLoaded())
        assertEquals(View.GONE, activity.binding.errorPanel.visibility)

        activity.binding.errorPanel.visibility = View.VISIBLE
        // The last URL is moved off login.php, so the next assertion shows that Retry itself
        // loaded the login page.
        webView.loadUrl("about:blank")
        activity.binding.btnRetry.performClick()
        assertEquals("http://localhost/login.php", lastLoaded())
        assertEquals(View.GONE, activity.binding.errorPanel.visibility)
    }

    @Test
    fun toolbarHidesFiveSecondsAfterResumeAndHandleBringsItBack() {
        val container = activity.binding.toolbarContainer
        // At 4.9 s after resume the toolbar is still shown; by 5.3 s it has slid up by its full
        // height.
        idle(4900)
        assertEquals(0f, container.translationY)
        idle(400)
        // A nonzero height keeps the hidden and shown positions from both reading zero.
        assertTrue(container.height > 0)
        assertEquals(-container.height.toFloat(), container.translationY)
        // A touch-down on the handle brings the toolbar back within 300 ms and restarts the
        // five-second hide.
        activity.binding.toolbarHandle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        idle(300)
        assertEquals(0f, container.translationY)
        idle(5000)
        assertEquals(-container.height.toFloat(), container.translationY)
    }

    @Test
    fun loginThenIndexJumpsOnceToPos() {
        // Visiting login.php and then starting index.php is expected to load pos.php once and show
        // the redirect toast.
        client.doUpdateVisitedHistory(webView, "http://localhost/login.php", false)
        client.onPageStarted(webView, "http://localhost/index.php?session=1", null)
        idle()
        assertEquals("http://localhost/pos.php", lastLoaded())
        assertEquals(activity.getString(R.string.msg_redirected_to_pos), lastToast())

        // After leaving login, a later start of index.php triggers no redirect, so the last loaded
        // URL stays report.php.
        webView.loadUrl("http://localhost/report.php")
        client.onPageStarted(webView, "http://localhost/index.php", null)
        idle()
        assertEquals("http://localhost/report.php", lastLoaded())
    }

    @Test
    fun externalLinksOpenAnotherApp() {
        val app = shadowOf(activity.application)
        // A URL off the configured server is handled outside the WebView: the call returns true
        // and an ACTION_VIEW intent for that URL is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, PosWebViewClient.SimpleRequest(android.net.Uri.parse("https://example.com/help"))))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/help", started.dataString)
        // A URL on the server returns false, so the WebView loads it itself and nothing is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost/pos.php?tab=2"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // checkActivities(true) makes starting an unresolvable intent throw. The client is
        // expected to still return true and toast err_no_app instead of crashing.
        app.checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/help"))
        assertEquals(activity.getString(R.string.err_no_app), lastToast())
    }

    @Test
    fun pageStateFollowsLoadingAndErrors() {
        val chrome = shadowOf(webView).webChromeClient
        chrome.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, activity.binding.progress.visibility)
        chrome.onProgressChanged(webView, 100)
        assertEquals(View.GONE, activity.binding.progress.visibility)

        // An error for a subresource such as app.js leaves the panel hidden; only an error for the
        // page's own URL shows it.
        client.onReceivedError(webView, -2, "net::ERR_FAILED", "http://localhost/app.js")
        assertEquals(View.GONE, activity.binding.errorPanel.visibility)
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", webView.url!!)
        assertEquals(View.VISIBLE, activity.binding.errorPanel.visibility)
        val text = activity.binding.errorText.text.toString()
        // The panel text must name both the server address and the error description.
        assertTrue(text, text.contains("http://localhost") && text.contains("net::ERR_NAME_NOT_RESOLVED"))

        // Finishing the failed page does not hide the panel.
        client.onPageFinished(webView, webView.url!!)
        assertEquals(View.VISIBLE, activity.binding.errorPanel.visibility)

        activity.binding.progress.visibility = View.VISIBLE
        // A new page start followed by its finish clears both the error panel and the progress
        // bar.
        client.onPageStarted(webView, "http://localhost/login.php", null)
        client.onPageFinished(webView, "http://localhost/login.php")
        assertEquals(View.GONE, activity.binding.errorPanel.visibility)
        assertEquals(View.GONE, activity.binding.progress.visibility)
    }
}
