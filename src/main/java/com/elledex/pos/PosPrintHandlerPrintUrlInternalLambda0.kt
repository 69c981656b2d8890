package com.elledex.pos

import android.webkit.WebView

import androidx.appcompat.view.ActionBarPolicy
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.EmojiCompatInitializer
import androidx.emoji2.text.FontRequestEmojiCompatConfig

import java.util.concurrent.ThreadPoolExecutor

/**
 * Runnable whose meaning depends on classId. first, second and third are cast to the types of the
 * selected case.
 */
class PosPrintHandlerPrintUrlInternalLambda0(
    private val first: Any,
    private val second: Any,
    private val third: Any,
    private val classId: Int
) : Runnable {

    /**
     * Case 0 prints the loaded page and then tears down the handler's print WebView; the other case
     * loads the EmojiCompat font metadata on the given executor.
     */
    override fun run() {
        when (classId) {
            0 -> {
                val posPrintHandler = first as PosPrintHandler
                val wvClient = second as WebView
                val jobName = third as String

                posPrintHandler.doPrint(wvClient, jobName)
                // This tears down the handler's current printWebView, which need not be the view
                // that was just printed.
                val wv = posPrintHandler.printWebView
                if (wv != null) {
                    posPrintHandler.printWebView = null
                    PosPrintHandler.detachAndDestroy(wv)
                }
            }
            else -> {
                val actionBarPolicy = first as ActionBarPolicy
                val callback = second as FontCallback
                val threadPoolExecutor = third as ThreadPoolExecutor
                try {

                    val create: EmojiCompat.Config? = FontCallback.create(actionBarPolicy.mContext)
                    // A missing config is turned into an exception so the catch below reports it
                    // through onFailed.
                    if (create == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }

                    val obj = create.mMetadataLoader
                    // A loader of another type fails this cast; the exception is caught below and
                    // reported through onFailed.
                    val fontRequestMetadataLoader = obj as FontRequestEmojiCompatConfig.FontRequestMetadataLoader
                    // The executor is assigned under mLock so the write is ordered with other code
                    // synchronizing on that lock.
                    synchronized(fontRequestMetadataLoader.mLock) {
                        fontRequestMetadataLoader.mExecutor = threadPoolExecutor
                    }

                    val metadataRepoLoader: EmojiCompat.MetadataRepoLoader = create.mMetadataLoader
                    val loaderCallback = EmojiCompatInitializer.BackgroundDefaultLoader1(callback, threadPoolExecutor)
                    metadataRepoLoader.load(loaderCallback)

                } catch (t: Throwable) {
                    callback.onFailed(t)
                    // On any failure the executor is shut down after onFailed, since no load will
                    // run on it.
                    threadPoolExecutor.shutdown()
                }
            }
        }
    }
}
