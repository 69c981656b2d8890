/*
 * Checks how PosWebChromeClient answers requests from the page: camera access, file picking and
 * JavaScript alert and confirm dialogs. A video request made without the CAMERA permission is held
 * in pendingCameraRequest while the runtime permission is asked. It is then granted or denied from
 * onRequestPermissionsResult, and only one such request waits at a time. The file chooser starts a
 * picker for result and answers the page's callback exactly once. Answers are observed through
 * RecordingPermissionRequest, callbacks that capture their argument, and the latest shadow dialog.
 */
package com.elledex.pos

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PageRequestsTest {
    private val activity = startActivity().get()
    private val webView = activity.binding.webView
    private val chrome = shadowOf(webView).webChromeClient as PosWebChromeClient

    private val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE

    /**
     * Checks that exactly CAMERA was requested, then feeds the answer back through the activity
     * with the same request code. Granting in the shadow first keeps later permission checks
     * consistent with the reported result.
     */
    private fun answerCameraPermission(granted: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        if (granted) shadowOf(activity).grantPermissions(Manifest.permission.CAMERA)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun cameraRequestWaitsForThePermissionAnswer() {
        val waiting = RecordingPermissionRequest(video, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(waiting)
        // Nothing may be granted or denied before the permission answer arrives.
        assertFalse(waiting.denied || waiting.granted != null)
        answerCameraPermission(true)
        // Only video is granted, even though audio was also asked for.
        assertEquals(listOf(video), waiting.granted)

        val refused = RecordingPermissionRequest(video)
        // Denying in the shadow makes the client ask again rather than treat the permission as
        // held.
        shadowOf(activity).denyPermissions(Manifest.permission.CAMERA)
        chrome.onPermissionRequest(refused)
        answerCameraPermission(false)
        assertTrue(refused.denied)
    }

    @Test
    fun newerCameraRequestDeniesTheWaitingOne() {
        val first = RecordingPermissionRequest(video)
        chrome.onPermissionRequest(first)
        chrome.onPermissionRequest(RecordingPermissionRequest(video))
        // The earlier waiting request is denied as soon as a second camera request arrives.
        assertTrue(first.denied)
    }

    @Test
    fun cameraHeldOrNoVideoIsGrantedAndCancelDropsTheWaitingRequest() {
        val midi = RecordingPermissionRequest(PermissionRequest.RESOURCE_MIDI_SYSEX)
        chrome.onPermissionRequest(midi)
        // A request with no video resource is granted as asked, without a permission prompt.
        assertEquals(listOf(PermissionRequest.RESOURCE_MIDI_SYSEX), midi.granted)

        val cancelled = RecordingPermissionRequest(video)
        chrome.onPermissionRequest(cancelled)
        chrome.onPermissionRequestCanceled(cancelled)
        // Cancelling the waiting request empties the pending slot.
        assertNull(chrome.pendingCameraRequest)

        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA)
        val held = RecordingPermissionRequest(video, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(held)
        // When CAMERA is already held, video is granted at once, again without the audio resource.
        assertEquals(listOf(video), held.granted)
    }

    /**
     * The params' own intent accepts any type; the assertions in choose show the client builds its
     * own picker, limited to images and a single file.
     */
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    /** Opens the chooser, answers it with [result] and returns what the page received. */
    private fun choose(resultCode: Int, result: Intent?): List<Uri>? {
        // This starts as an empty list rather than null, so a cancelled pick, which delivers null,
        // can be told apart from a callback that never ran.
        var received: List<Uri>? = listOf()
        chrome.onShowFileChooser(webView, ValueCallback { received = it?.toList() }, params)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(listOf("image/*"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        assertFalse(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        // This delivers the result to the activity as the answer to the picker it started.
        shadowOf(activity).receiveResult(picker.intent, resultCode, result)
        return received
    }

    @Test
    fun fileChooserHandsEachPickedFileOnce() {
        val a = Uri.parse("content://media/picked/1")
        val b = Uri.parse("content://media/picked/2")
        assertEquals(listOf(a), choose(Activity.RESULT_OK, Intent().setData(a)))
        val two = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        assertEquals(listOf(a, b), choose(Activity.RESULT_OK, Intent().apply { clipData = two }))
        val both = Intent().setData(a).apply { clipData = ClipData.newRawUri("", a) }
        // When data and clipData name the same URI, it is passed once: [a], not [a, a].
        assertEquals(listOf(a), choose(Activity.RESULT_OK, both))
        assertNull(choose(Activity.RESULT_CANCELED, null))

        var first: Array<Uri>? = arrayOf()
        chrome.onShowFileChooser(webView, ValueCallback { first = it }, params)
        // Opening a second chooser while one is open answers the first callback with null, so it
        // is not left waiting.
        chrome.onShowFileChooser(webView, ValueCallback { }, params)
        assertNull(first)
    }

    /** Shows a JS dialog, answers it, and returns whether the page's call was confirmed and whether it was cancelled. */
    private fun jsDialog(confirm: Boolean, answer: (AlertDialog) -> Unit): Pair<Boolean, Boolean> {
        var confirmed = false
        // The receiver runs when the result is confirmed or cancelled; result is true only after a
        // confirm.
        val result = JsResult { confirmed = it.result }
        if (confirm) chrome.onJsConfirm(webView, "http://localhost/pos.php", "Delete?", result)
        else chrome.onJsAlert(webView, "http://localhost/pos.php", "Saved", result)
        answer(ShadowDialog.getLatestDialog() as AlertDialog)
        idle()
        return confirmed to shadowOf(result).wasCancelled()
    }

    @Test
    fun jsDialogsAnswerThePage() {
        // An alert's OK confirms it, while a confirm's negative button or a dismissal by cancel()
        // cancels it.
        assertEquals(true to false, jsDialog(false) { it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() })
        assertEquals(false to true, jsDialog(true) { it.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() })
        assertEquals(false to true, jsDialog(true) { it.cancel() })
    }
}
