/*
 * Connects the WebView's page-level callbacks to native Android UI. JS alerts and confirms become
 * AlertDialogs, popup windows go to the print handler, progress goes to a callback, and file picks
 * go through an activity-result launcher. When a page asks for camera capture and the CAMERA
 * permission is missing, the request is parked in pendingCameraRequest and
 * onRequestCameraPermission is invoked. The answer comes back through onCameraPermissionResult,
 * which settles the request in PosWebChromeClientRunnable. pendingFilePathCallback likewise holds
 * the page's file callback until the launcher's result is handled.
 */
package com.elledex.pos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Handles the WebView chrome-level callbacks: popup windows (print), JS dialogs, file
 * chooser, progress updates and camera permission requests.
 */
public final class PosWebChromeClient extends WebChromeClient {

    /**
     * Serves as the dialog context, as the context for permission checks, and as the thread hop
     * through runOnUiThread.
     */
    public final Activity activity;
    public final PosPrintHandler printHandler;
    public final Function0<Unit> onRequestCameraPermission;
    public final Function1<Integer, Unit> onProgress;
    public final ActivityResultLauncher<Intent> fileChooserLauncher;
    /**
     * The page's file-chooser callback that is still waiting; each new chooser call first answers
     * the old one with null and then replaces it.
     */
    public ValueCallback<Uri[]> pendingFilePathCallback;
    /**
     * At most one camera request waits here; it is cleared on cancel or when the permission result
     * settles it.
     */
    public PermissionRequest pendingCameraRequest;

    public PosWebChromeClient(
        Activity activity,
        ActivityResultLauncher<Intent> fileChooserLauncher,
        PosPrintHandler printHandler,
        Function0<Unit> onRequestCameraPermission,
        Function1<Integer, Unit> onProgress
    ) {
        this.activity = activity;
        this.fileChooserLauncher = fileChooserLauncher;
        this.printHandler = printHandler;
        this.onRequestCameraPermission = onRequestCameraPermission;
        this.onProgress = onProgress;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The boolean from the handler tells WebView whether a new window will be supplied through
        // resultMsg.
        return printHandler.handlePopup(resultMsg);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Either button or a cancel settles the JsResult, which the page's alert call needs before
        // it returns; returning true claims the dialog.
        new AlertDialog.Builder(activity)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
            .setOnCancelListener(dialog -> result.cancel())
            .show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Back or outside-touch cancellation counts as cancel, so the page's confirm() returns
        // false.
        new AlertDialog.Builder(activity)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
            .setOnCancelListener(dialog -> result.cancel())
            .show();
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // The scan, grant and deny steps and the runnable that settles pendingCameraRequest all
        // run on the UI thread.
        activity.runOnUiThread(() -> {
            boolean needsCamera = false;
            String[] resources = request.getResources();
            int length = resources.length;
            // Any VIDEO_CAPTURE entry among the resources marks the request as needing the camera.
            for (int i = 0; i < length; i++) {
                String resource = resources[i];
                if ("android.webkit.resource.VIDEO_CAPTURE".equals(resource)) {
                    needsCamera = true;
                }
            }
            if (needsCamera) {
                int cameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
                if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                    // Only one camera request is kept; an older one still waiting is denied before
                    // the newer request replaces it, so every request is answered.
                    if (pendingCameraRequest != null) {
                        pendingCameraRequest.deny();
                    }
                    pendingCameraRequest = request;
                    onRequestCameraPermission.invoke();
                } else {
                    // Only VIDEO_CAPTURE is granted, so if the page asked for VIDEO_CAPTURE plus
                    // AUDIO_CAPTURE, only video is allowed.
                    request.grant(new String[]{"android.webkit.resource.VIDEO_CAPTURE"});
                }
            } else {
                // A request without camera capture has every requested resource granted as is.
                request.grant(request.getResources());
            }
        });
    }

    /** Settles the waiting camera request with the runtime permission's answer, on the UI thread. */
    public void onCameraPermissionResult(boolean granted) {
        activity.runOnUiThread(new PosWebChromeClientRunnable(granted, this));
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // Compared by identity and dropped without deny because WebView has already cancelled it;
        // a later permission result then finds null and does nothing.
        if (pendingCameraRequest == request) {
            pendingCameraRequest = null;
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        onProgress.invoke(newProgress);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // The previous chooser, if still pending, gets null so WebView is not left waiting on it.
        ValueCallback<Uri[]> currentCallback = pendingFilePathCallback;
        if (currentCallback != null) {
            currentCallback.onReceiveValue(null);
        }
        pendingFilePathCallback = filePathCallback;
        // The intent built from the page's parameters is narrowed to a single openable image, even
        // if the page allows multiple files.
        Intent images = fileChooserParams.createIntent();
        images.addCategory("android.intent.category.OPENABLE");
        images.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        images.putExtra("android.intent.extra.MIME_TYPES", new String[]{"image/*"});
        try {
            // Returning true means the stored callback will be answered when the launcher's result
            // is handled.
            fileChooserLauncher.launch(images);
            return true;
        } catch (ActivityNotFoundException e) {
            // If no activity can handle the intent, the callback is answered with null at once and
            // nothing stays pending.
            pendingFilePathCallback = null;
            filePathCallback.onReceiveValue(null);
            return false;
        }
    }
}
