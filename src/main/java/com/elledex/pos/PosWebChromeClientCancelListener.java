/*
 * Cancels the wrapped JsResult when its dialog is cancelled, so the page's dialog call returns as
 * dismissed. Both classId branches do the same, so classId 0 and any other value behave alike.
 */
package com.elledex.pos;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class PosWebChromeClientCancelListener implements DialogInterface.OnCancelListener {
    public final int classId;
    public final JsResult result;

    public PosWebChromeClientCancelListener(JsResult jsResult, int classId) {
        this.classId = classId;
        this.result = jsResult;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.classId) {
            case 0:
                JsResult result = this.result;
                result.cancel();
                break;
            default:
                JsResult result2 = this.result;
                result2.cancel();
                break;
        }
    }
}
