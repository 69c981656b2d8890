/*
 * Provides shared Robolectric helpers: starting MainActivity through a full setup, running the
 * paused main looper, reading the newest toast, and a permission request that records its answer.
 * Two shadows replace the WebView's print adapter and PrintManager.print, so tests can see what
 * was printed and finish jobs themselves. The shadows' records are static lists, and callers must
 * clear them between tests.
 */
package com.elledex.pos

import android.net.Uri
import android.os.Looper
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.PermissionRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/**
 * setup() takes the activity through create, start, postCreate and resume and makes it visible, so
 * the first page load has already been started.
 */
fun startActivity(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/**
 * This advances the main looper's clock by millis and runs every task due by then; the default 0
 * runs only tasks already due.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * This gives null when no toast has been shown since the last ShadowToast.reset().
 */
fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** A page's permission request that records its answer. */
class RecordingPermissionRequest(private vararg val asked: String) : PermissionRequest() {
    // This stays null until grant is called and then holds the resources actually granted, which
    // may be fewer than were asked.
    var granted: List<String>? = null
    var denied = false
    override fun getOrigin(): Uri = Uri.parse("http://localhost")
    override fun getResources(): Array<out String> = asked
    override fun grant(resources: Array<out String>) { granted = resources.toList() }
    override fun deny() { denied = true }
}

/** Robolectric's WebView has no print adapter: this one hands out an empty one and records the job. */
@Implements(WebView::class)
class PrintRecordingWebView : ShadowWebView() {
    /**
     * The real WebView behind this shadow, needed to record which view was printed.
     */
    @field:RealObject lateinit var view: WebView

    @Implementation
    protected fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter {
        // The job is recorded as soon as the adapter is made; the adapter's onLayout and onWrite
        // do nothing, so no output is produced.
        printed += view to documentName
        return object : PrintDocumentAdapter() {
            override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: android.os.CancellationSignal?,
                                  callback: LayoutResultCallback?, extras: android.os.Bundle?) {}
            override fun onWrite(pages: Array<out PageRange>?, destination: android.os.ParcelFileDescriptor?,
                                 cancel: android.os.CancellationSignal?, callback: WriteResultCallback?) {}
        }
    }

    companion object {
        val printed = mutableListOf<Pair<WebView, String>>()
    }
}

/** Robolectric's PrintManager drops the job: this one keeps the adapter it was handed. */
@Implements(PrintManager::class)
class AdapterRecordingPrintManager {
    @Implementation
    protected fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        adapters += adapter
        return null
    }

    companion object {
        val adapters = mutableListOf<PrintDocumentAdapter>()
    }
}
