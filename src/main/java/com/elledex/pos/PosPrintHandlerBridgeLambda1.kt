package com.elledex.pos

import android.content.Context
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

/**
 * Runnable acting on an int value; the action is picked by [classId].
 */
class PosPrintHandlerBridgeLambda1(
    private val value: Int,
    private val classId: Int,
    private val target: Any
) : Runnable {
    /**
     * value is used as a receipt id in case 0, as an error code in case 1, as a progress value in
     * case 2.
     */
    override fun run() {
        when (classId) {
            0 -> {
                val posPrintHandler = target as PosPrintHandler
                val context: Context = posPrintHandler.activity
                // Same rule as Bridge.printReceipt: a non-positive id only shows the error toast.
                if (value <= 0) {
                    val msg = context.getString(R.string.err_print)
                    posPrintHandler.handler.post {
                        Toast.makeText(posPrintHandler.activity, msg, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    val url = "${baseUrl(context)}/receipt.php?id=$value"
                    posPrintHandler.printUrlInternal(url, "AsyPOS Receipt #$value")
                }
            }
            1 -> {
                (target as ResourcesCompat.FontCallback).onFontRetrievalFailed(value)
            }
            2 -> {
                val activity = target as MainActivity
                activity.binding.progress.setProgress(value)
            }
        }
    }
}
