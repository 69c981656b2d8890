package com.elledex.pos

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.util.Log
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

/**
 * Owns the print bridges exposed to JavaScript. JavascriptInterface methods run off the UI thread,
 * so every WebView operation is posted to the main looper through handler.
 */
class PosPrintHandler(
    val activity: Activity,
    val mainWebView: () -> WebView?
) {
    /**
     * Holds at most one off-screen print WebView. It is cleared and destroyed after its page
     * prints.
     */
    var printWebView: WebView? = null
    val handler = Handler(Looper.getMainLooper())
    val bridge = Bridge()
    val receiptBridge = ReceiptBridge()

    /**
     * JavaScript calls these to route a print request through the app's native print pipeline.
     */
    inner class Bridge {

        /**
         * Print the currently loaded page of the main WebView at its current layout.
         */
        @JavascriptInterface
        fun printCurrentPage() {
            handler.post {
                val webview = mainWebView() ?: return@post
                doPrint(webview, "AsyPOS")
            }
        }

        /**
         * Print the given page URL into an off-screen WebView, hand it to the Android print framework, and
         * tear the WebView down once the print job has finished with it (a ~600ms grace delay lets the
         * page settle first). Returns immediately — the print dialog appears asynchronously and the page never waits.
         */
        @JavascriptInterface
        fun printUrl(url: String) {
            handler.post { printUrlInternal(url, "AsyPOS Document") }
        }

        /**
         * Print a receipt by id from the server's receipt page. A non-positive id only shows the print
         * error toast.
         */
        @JavascriptInterface
        fun printReceipt(idInvoice: Int) {
            handler.post {

                if (idInvoice <= 0) {
                    val context = activity as Context
                    val msg = context.getString(R.string.err_print)
                    handler.post {
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                    }
                    return@post
                }

                // For example, id 42 loads <baseUrl>/receipt.php?id=42 as the job "AsyPOS Receipt
                // #42".
                printUrlInternal("${baseUrl(activity)}/receipt.php?id=$idInvoice", "AsyPOS Receipt #$idInvoice")
            }
        }

        /** `true` — the frontend uses this to pick the WebView print bridge over the browser fallback. */
        @JavascriptInterface
        fun isAvailable(): Boolean = true
    }

    /**
     * Receipt print entry point; always prints the main app WebView.
     */
    inner class ReceiptBridge {
        @JavascriptInterface
        fun printReceipt() {
            handler.post {
                val webview = mainWebView() ?: return@post
                doPrint(webview, "AsyPOS")
            }
        }
    }

    fun printUrlInternal(url: String, jobName: String) {
        if (url.isBlank()) return
        // Reuses the existing print WebView if there is one; otherwise a new one is configured,
        // attached off-screen and stored.
        val webview = printWebView ?: WebView(activity).apply {
            configureWebView(this)
            attachOffscreen(this)
            printWebView = this
        }
        // Each call replaces the client on the shared WebView, so a later call before the page
        // finishes supplies the job name.
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, loadedUrl: String) {
                handler.postDelayed({
                    doPrint(view, jobName)
                    // The field is cleared before the view is destroyed so the next call builds a
                    // fresh WebView instead of reusing a destroyed one.
                    printWebView?.let {
                        printWebView = null
                        detachAndDestroy(it)
                    }
                }, 600)
            }
        }
        webview.loadUrl(url)
    }

    /**
     * Answers window.open with an off-screen WebView that prints itself once loaded and is then
     * destroyed.
     */
    fun handlePopup(resultMsg: Message): Boolean {
        val popup = WebView(activity)
        configureWebView(popup)
        attachOffscreen(popup)
        popup.webViewClient = HandlePopupClient(this)
        (resultMsg.obj as WebView.WebViewTransport).webView = popup
        resultMsg.sendToTarget()
        return true
    }

    /**
     * Client for a WebView that prints itself once loaded and is then destroyed. Unlike
     * printUrlInternal, it never reads or clears printWebView.
     */
    class HandlePopupClient(private val printHandler: PosPrintHandler) : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            printHandler.handler.postDelayed({    // ~600 ms. Same magic number, same reason — see printUrl()
                printHandler.doPrint(view, "AsyPOS Receipt")
                detachAndDestroy(view)
            }, 600)
        }
    }

    /**
     * Adds the view to the activity's content root, sized to the screen and translated off-screen, so
     * `createPrintDocumentAdapter` has a real layout to copy without the view being visible.
     */
    fun attachOffscreen(view: WebView) {
        // Without a content root the view stays detached and no layout is set.
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val metrics = activity.resources.displayMetrics
        view.layoutParams = ViewGroup.LayoutParams(metrics.widthPixels, metrics.heightPixels)
        // For example, a 1080x1920 display gives a translation of (-2160, -3840), which moves the
        // view entirely past the top-left corner.
        view.translationX = metrics.widthPixels * -2f   // far off to the left
        view.translationY = metrics.heightPixels * -2f
        root.addView(view)
    }

    fun configureWebView(view: WebView) {
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            allowFileAccess = false
            allowContentAccess = false
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // CookieManager is app-wide, so the print WebView sends the same cookies as the main one.
        android.webkit.CookieManager.getInstance().setAcceptCookie(true)
        android.webkit.CookieManager.getInstance()
            .setAcceptThirdPartyCookies(view, true)
    }

    /**
     * Sends the view to the system print dialog with no minimum margins. Errors are logged and
     * shown as a toast rather than thrown.
     */
    fun doPrint(view: WebView, job: String) {
        try {
            val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
            val adapter: PrintDocumentAdapter = view.createPrintDocumentAdapter(job)
            val attrs = PrintAttributes.Builder()
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build()
            // The print framework lays out and writes the view after print returns, so the view is
            // kept in printing until its job finishes.
            printManager.print(job, object : PrintDocumentAdapter() {
                override fun onStart() = adapter.onStart()
                override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?,
                                      callback: LayoutResultCallback, extras: Bundle?) =
                    adapter.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras)
                override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor,
                                     cancellationSignal: CancellationSignal?, callback: WriteResultCallback) =
                    adapter.onWrite(pages, destination, cancellationSignal, callback)
                override fun onFinish() {
                    adapter.onFinish()
                    if (printing.remove(view) == true) detachAndDestroy(view)
                }
            }, attrs)
            printing[view] = false
        } catch (e: Exception) {
            Log.e("PosPrintHandler", "Print failed for '$job'", e)
            val msg = activity.getString(R.string.err_print)
            handler.post {    // show the error on the UI thread
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        /** Views whose print job is running, each mapped to whether a teardown waits for it. */
        private val printing = HashMap<WebView, Boolean>()

        /**
         * Detach a print WebView from its parent ViewGroup, if any, and then `destroy()` it. Failures are
         * only logged.
         * A view whose print job is still running is torn down only when that job finishes.
         */
        @JvmStatic
        fun detachAndDestroy(wv: WebView) {
            if (printing.containsKey(wv)) {
                printing[wv] = true
                return
            }
            try {
                (wv.parent as? ViewGroup)?.removeView(wv)
                // The view is removed from its parent before destroy so a destroyed view never
                // stays in the layout tree.
                wv.destroy()
            } catch (e: Exception) {
                Log.w("PosPrintHandler", "Failed to tear down print WebView", e)
            }
        }
    }
}
