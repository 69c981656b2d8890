/*
 * Carries one of two UI tasks, picked by classId, which each constructor fixes: 0 from a
 * PosWebChromeClient and a permission answer, 1 from an EditText. The two cases share the untyped
 * target field, and run() casts it to match the case. The granted field holds the permission
 * answer for case 0, and for case 1 it chooses whether to try the window-insets controller before
 * falling back to InputMethodManager.
 */
package com.elledex.pos;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.PermissionRequest;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Case 0 settles a pending camera request once the permission result is known;
 * case 1 shows the soft keyboard for a view.
 */
public final class PosWebChromeClientRunnable implements Runnable {
    public final int classId;
    /**
     * Holds a PosWebChromeClient for case 0 or a View for case 1; the cast in run() depends on
     * classId matching it.
     */
    public final Object target;
    public final boolean granted;

    public PosWebChromeClientRunnable(boolean granted, PosWebChromeClient posWebChromeClient) {
        this.classId = 0;
        this.granted = granted;
        this.target = posWebChromeClient;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                PosWebChromeClient client = (PosWebChromeClient) this.target;
                boolean granted = this.granted;
                // Permission is rechecked even when granted is true, with 0 being
                // PERMISSION_GRANTED, so a true answer without the permission actually held still
                // denies.
                if (!granted || ContextCompat.checkSelfPermission(client.activity, "android.permission.CAMERA") != 0) {
                    PermissionRequest permissionRequest = client.pendingCameraRequest;
                    if (permissionRequest != null) {
                        permissionRequest.deny();
                    }
                    // Cleared after deny so a later result finds nothing to settle.
                    client.pendingCameraRequest = null;
                } else {
                    PermissionRequest permissionRequest = client.pendingCameraRequest;
                    if (permissionRequest != null) {
                        // Cleared before granting, and only VIDEO_CAPTURE is granted.
                        client.pendingCameraRequest = null;
                        permissionRequest.grant(new String[]{"android.webkit.resource.VIDEO_CAPTURE"});
                    }
                }
                break;
            default:
                // The EditText constructor sets this false, so those instances skip the insets
                // path and use InputMethodManager directly.
                boolean useInsets = this.granted;
                View target = (View) this.target;
                if (useInsets) {
                    WindowInsetsControllerCompat windowInsetsControllerCompat = null;
                    // On API 30 and above the controller comes straight from the view.
                    if (Build.VERSION.SDK_INT >= 30) {
                        windowInsetsControllerCompat = ViewCompat.getWindowInsetsController(target);
                    } else {
                        Context context = target.getContext();
                        // Unwraps ContextWrapper layers until an Activity is found; a non-wrapper
                        // context or a null window leaves the controller null.
                        while (true) {
                            if (!(context instanceof ContextWrapper)) {
                                break;
                            } else if (context instanceof Activity) {
                                Window window = ((Activity) context).getWindow();
                                if (window != null) {
                                    windowInsetsControllerCompat = new WindowInsetsControllerCompat(window, target);
                                }
                                break;
                            } else {
                                context = ((ContextWrapper) context).getBaseContext();
                            }
                        }
                    }
                    // Once the insets controller shows the keyboard, run() returns and skips the
                    // InputMethodManager fallback.
                    if (windowInsetsControllerCompat != null) {
                        windowInsetsControllerCompat.show(WindowInsetsCompat.Type.ime());
                        return;
                    }
                }
                // Fallback path; flag 1 is InputMethodManager.SHOW_IMPLICIT.
                Object systemService = ContextCompat.getSystemService(target.getContext(), InputMethodManager.class);
                ((InputMethodManager) systemService).showSoftInput(target, 1);
                break;
        }
    }

    /**
     * Builds the keyboard task (classId 1) for the given EditText.
     */
    public PosWebChromeClientRunnable(EditText editText) {
        this.classId = 1;
        this.granted = false;
        this.target = editText;
    }
}
