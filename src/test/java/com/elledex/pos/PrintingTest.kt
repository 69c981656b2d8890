/*
 * Checks printing by using two shadows from TestSupport. PrintRecordingWebView records each
 * WebView and document name a print adapter is made for, and AdapterRecordingPrintManager keeps
 * each adapter passed to print. Receipts and popups print from extra WebViews added to the content
 * view. Such a view must stay attached until the adapter's onFinish runs, and then be removed and
 * destroyed. The record lists live in companion objects shared across tests, so clear() empties
 * them before each test.
 */
package com.elledex.pos

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintRecordingWebView::class, AdapterRecordingPrintManager::class])
class PrintingTest {
    private val activity = startActivity().get()
    private val webView = activity.binding.webView
    private val printBridge = shadowOf(webView).getJavascriptInterface("AsyPrint") as PosPrintHandler.Bridge
    private val content = activity.findViewById<ViewGroup>(android.R.id.content)
    /**
     * This is the shared companion list itself, so entries from the current test appear here as
     * they are recorded.
     */
    private val printed = PrintRecordingWebView.printed

    @Before
    fun clear() {
        printed.clear()
        AdapterRecordingPrintManager.adapters.clear()
    }

    /** The print job goes on after doPrint: the view stays until the framework finishes with it. */
    private fun assertTornDownWhenJobFinishes(view: WebView) {
        assertEquals(content, view.parent)
        assertFalse(shadowOf(view).wasDestroyCalled())
        // single() also fails if more than one print job was started; onFinish is the call the
        // print framework makes once a job is done.
        AdapterRecordingPrintManager.adapters.single().onFinish()
        assertNull(view.parent)
        assertTrue(shadowOf(view).wasDestroyCalled())
    }

    /** Finishes the off-screen view's page and waits out the 600 ms before it prints. */
    private fun finishAndPrint(view: WebView) {
        shadowOf(view).webViewClient.onPageFinished(view, shadowOf(view).lastLoadedUrl)
        idle(600)
    }

    @Test
    fun printButtonAndBridgesPrintTheMainWebView() {
        activity.binding.btnPrint.performClick()
        printBridge.printCurrentPage()
        (shadowOf(webView).getJavascriptInterface("Android") as PosPrintHandler.ReceiptBridge).printReceipt()
        idle()
        // The button and both bridges print the main WebView under the name "AsyPOS", three times
        // in all.
        assertEquals(List(3) { webView to "AsyPOS" }, printed)
        assertTrue(printBridge.isAvailable())
    }

    @Test
    fun receiptPrintsFromAnOffscreenWebViewThatIsThenRemoved() {
        // Receipt 42 is expected to load receipt.php?id=42 on the default server, in a new WebView
        // appended last to the content view and moved off screen.
        printBridge.printReceipt(42)
        idle()
        val offscreen = content.getChildAt(content.childCount - 1) as WebView
        assertEquals("http://localhost/receipt.php?id=42", shadowOf(offscreen).lastLoadedUrl)
        assertTrue(offscreen.translationX < 0)
        finishAndPrint(offscreen)
        // The job name carries the receipt number given to the bridge.
        assertEquals(listOf(offscreen to "AsyPOS Receipt #42"), printed)
        assertTornDownWhenJobFinishes(offscreen)
    }

    @Test
    fun invalidReceiptOrBlankUrlPrintsNothing() {
        val children = content.childCount
        printBridge.printReceipt(0)
        idle()
        assertEquals(activity.getString(R.string.err_print), lastToast())
        printBridge.printUrl("")
        idle()
        assertEquals(children, content.childCount)
        assertTrue(printed.isEmpty())
    }

    @Test
    fun popupWindowPrintsItselfAndIsDestroyed() {
        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        // onCreateWindow returns true and hands the new view back through the transport carried by
        // the message.
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message))
        val popup = transport.webView
        assertEquals(content, popup.parent)
        popup.loadUrl("http://localhost/receipt.php?id=7")
        finishAndPrint(popup)
        // A popup's job name has no number, since the page rather than the bridge chose what it
        // loaded.
        assertEquals(listOf(popup to "AsyPOS Receipt"), printed)
        assertTornDownWhenJobFinishes(popup)
    }
}
