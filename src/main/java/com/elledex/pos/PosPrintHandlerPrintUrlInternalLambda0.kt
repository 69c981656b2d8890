/*
 * For classId 0, prints a WebView under the given job name and then releases the handler's print
 * WebView; other ids do nothing.
 */
package com.elledex.pos

import android.webkit.WebView

class PosPrintHandlerPrintUrlInternalLambda0(
    private val first: Any,
    private val second: Any,
    private val third: Any,
    private val classId: Int
) : Runnable {

    /**
     * Case 0 prints the loaded page and then tears down the handler's print WebView.
     */
    override fun run() {
        when (classId) {
            0 -> {
                val posPrintHandler = first as PosPrintHandler
                val webView = second as WebView
                val jobName = third as String

                posPrintHandler.doPrint(webView, jobName)
                // Clearing printWebView before teardown makes the next printUrlInternal create a
                // new view.
                val wv = posPrintHandler.printWebView
                if (wv != null) {
                    posPrintHandler.printWebView = null
                    PosPrintHandler.detachAndDestroy(wv)
                }
            }
        }
    }
}
