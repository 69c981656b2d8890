/*
 * Hosts the POS web app in one full-screen WebView and connects it to native helpers. onCreate
 * inflates the binding, builds the page client, download, print and chrome helpers, configures the
 * WebView and its JavaScript bridges, wires the toolbar, then loads login.php from baseUrl unless
 * state is being restored. The page client reports back through the Callbacks overrides, which hop
 * to the main thread with runOnUiThread. Download completion, camera permission and file picker
 * results return through a receiver and two launchers held as fields, because launchers must be
 * registered before the activity starts. The toolbar auto-hides five seconds after it is shown or
 * touched.
 */
package com.elledex.pos

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.elledex.pos.databinding.ActivityMainBinding
import java.util.regex.Pattern

/**
 * Shell WebView untuk POS; halaman dimuat dari server.
 */
class MainActivity : AppCompatActivity(), PosWebViewClient.Callbacks {

    /**
     * Assigned in onCreate; the hide runnable, the launchers' callbacks and the Callbacks
     * overrides all read it, so none of them may run before the layout is inflated.
     */
    lateinit var binding: ActivityMainBinding
    private lateinit var webView: WebView
    private lateinit var webViewClient: PosWebViewClient
    private lateinit var chromeClient: PosWebChromeClient
    private lateinit var printHandler: PosPrintHandler
    private lateinit var downloadHandler: PosDownloadHandler

    // ---- Toolbar auto-hide: disembunyikan 5 detik setelah tampil; muncul
    // lagi lewat handle. ----
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Guards both animations, so hiding a hidden toolbar does nothing and showing a shown one only
     * restarts the countdown.
     */
    private var toolbarVisible = true
    /**
     * Stays 0 until the post in onCreate runs after layout; a hide before then would move the
     * toolbar by 0 pixels.
     */
    private var toolbarHeightPx = 0
    /**
     * Slides the container up by its own height while the handle moves from its resting offset to
     * 0. With a 56 px toolbar, for example, the container goes to -56 and the handle from 56 to 0,
     * taking the toolbar's place at the top edge.
     */
    private val hideToolbarRunnable = Runnable {
        if (toolbarVisible) {
            toolbarVisible = false
            binding.toolbarContainer.animate().translationY(-toolbarHeightPx.toFloat())
                .setDuration(200L).start()
            binding.toolbarHandle.animate().translationY(0f).setDuration(200L).start()
        }
    }

    // ID download yang sedang ditunggu selesai (-1 = tidak ada).
    private var pendingDownloadId = -1L

    /**
     * Tracks one download at a time: a newer download overwrites pendingDownloadId, so the
     * completion of the older one is ignored here.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
            // -1 means the extra was missing or nothing is pending; any ID not queued by this
            // activity is dropped as well.
            if (id == -1L || id != pendingDownloadId) return
            // Cleared before the handler runs, so a repeated broadcast for the same ID is handled
            // only once.
            pendingDownloadId = -1L
            downloadHandler.onDownloadComplete(id)
        }
    }

    // ---- Izin kamera: hasilnya diteruskan ke chromeClient ----
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (::chromeClient.isInitialized) {
                // The check keeps a result that arrives while chromeClient is still unassigned
                // from throwing UninitializedPropertyAccessException.
                chromeClient.onCameraPermissionResult(granted)
            }
        }

    // ---- Hasil <input type=file> dari halaman web ----
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = chromeClient.pendingFilePathCallback ?: return@registerForActivityResult
            // Cleared before answering so the callback is answered exactly once and the next
            // chooser starts with no leftover callback.
            chromeClient.pendingFilePathCallback = null
            val data = result.data
            if (result.resultCode == RESULT_OK && data != null) {
                // A multi-select result lists its files in clipData; a single pick usually arrives
                // only in data.
                val uris = ArrayList<Uri>()
                val clip = data.clipData
                if (clip != null) {
                    for (i in 0 until clip.itemCount) {
                        clip.getItemAt(i).uri?.let { uris.add(it) }
                    }
                }
                // A picker may fill both clipData and data with the same file; that URI is added
                // once.
                data.data?.let { if (it !in uris) uris.add(it) }
                // If the result carries neither clipData nor data, an empty array is sent rather
                // than null.
                callback.onReceiveValue(uris.toTypedArray())
            } else {
                // Callback harus selalu dijawab, meski null.
                callback.onReceiveValue(null)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the content laid out inside the system bar insets instead of drawing behind them.
        WindowCompat.setDecorFitsSystemWindows(window, true)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        webView = binding.webView

        webViewClient = PosWebViewClient(this)
        downloadHandler = PosDownloadHandler(this)
        // Passed as a lambda so the print handler reads webView when it needs it, not at
        // construction.
        printHandler = PosPrintHandler(this) { webView }
        chromeClient = PosWebChromeClient(
            this,
            fileChooserLauncher,
            printHandler,
            {
                // The permission result comes back through cameraPermissionLauncher to
                // chromeClient.onCameraPermissionResult.
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            },
            { progress ->
                runOnUiThread {
                    binding.progress.progress = progress
                    // For example, progress 40 shows the bar at 40; 100 hides it until the next
                    // load.
                    binding.progress.visibility = if (progress < 100) View.VISIBLE else View.GONE
                }
            }
        )

        // ---- Pengaturan WebView untuk kiosk ----
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            @Suppress("DEPRECATION")
            databaseEnabled = true

            // Tampilan otomatis fit-to-width.
            loadWithOverviewMode = true
            useWideViewPort = true

            // Lets page audio and video start without a tap.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            cacheMode = WebSettings.LOAD_DEFAULT

            // Izinkan campuran konten http/https (mode kompatibilitas).
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            // Penanda aplikasi tablet pada User-Agent.
            userAgentString += " AsyPOS-Tablet/1.1"

            // Fixes text at 100% so the system font-size setting does not rescale the page layout.
            setTextZoom(100)

            // Mengizinkan window.open().
            setSupportMultipleWindows(true)
            // With multiple windows enabled, window.open calls go to the chrome client instead of
            // replacing the current page.
            javaScriptCanOpenWindowsAutomatically = true
        }

        // ---- Wiring WebViewClient / ChromeClient ----
        webView.webViewClient = webViewClient
        webView.webChromeClient = chromeClient

        // Jembatan JavaScript untuk cetak.
        webView.addJavascriptInterface(printHandler.bridge, "AsyPrint")
        // Page scripts call these bridges by the names AsyPrint and Android, so renaming them
        // breaks those scripts; they are added before the first load so the first page already
        // sees them.
        webView.addJavascriptInterface(printHandler.receiptBridge, "Android")

        // ---- Handler download + bridge ke JavaScript ----
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val id = downloadHandler.handleDownload(webView, url!!, userAgent, contentDisposition, mimeType)
            // Only a real download ID replaces the pending one; -1 leaves any earlier pending
            // download tracked.
            if (id != -1L) pendingDownloadId = id
        }
        webView.addJavascriptInterface(downloadHandler.bridge, "AsyDownload")

        // ---- Long-press dikonsumsi agar menu seleksi teks bawaan tidak muncul.
        webView.isLongClickable = true
        // Returning true consumes the long press.
        webView.setOnLongClickListener { true }

        // ---- Tombol toolbar ----
        binding.btnSettings.setOnClickListener {
            val view = layoutInflater.inflate(R.layout.dialog_server, null)
            val input = view.findViewById<EditText>(R.id.serverUrlInput)
            // Prefilled with the current base URL so the user edits it rather than retyping it.
            input.setText(baseUrl(this))

            AlertDialog.Builder(this)
                .setTitle(R.string.server_dialog_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val newUrl = normalize(input.text.toString())

                    // An invalid URL only shows a toast; nothing is saved or reloaded.
                    if (!isValidBaseUrl(newUrl)) {
                        Toast.makeText(this, R.string.err_invalid_url, Toast.LENGTH_SHORT).show()
                        return@setPositiveButton
                    }

                    // Saved before the reload, so the login URL below is built after the change.
                    getSharedPreferences("asypos_config", Context.MODE_PRIVATE)
                        .edit()
                        .putString("base_url", newUrl)
                        .apply()

                    // Set before the load so the page client sees it when the login page's result
                    // arrives.
                    webViewClient.awaitingLoginResult = true
                    loadWithCookies("${baseUrl(this)}/login.php")
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        binding.btnHome.setOnClickListener {
            loadWithCookies("${baseUrl(this)}/pos.php")
        }
        binding.btnRefresh.setOnClickListener { webView.reload() }

        // Cetak halaman yang sedang tampil.
        binding.btnPrint.setOnClickListener {
            // mainWebView may return null, in which case nothing is printed.
            printHandler.mainWebView()?.let { wv ->
                printHandler.doPrint(wv, "AsyPOS")
            }
        }
        binding.btnLogout.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.logout_title)
                .setMessage(R.string.logout_message)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    binding.errorPanel.visibility = View.GONE
                    // The error panel is hidden first so the logout page is not covered by an old
                    // error.
                    loadWithCookies("${baseUrl(this)}/logout.php")
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        binding.btnBack.setOnClickListener {
            // At the first history entry the button does nothing.
            if (webView.canGoBack()) webView.goBack()
        }
        binding.btnRetry.setOnClickListener {
            binding.errorPanel.visibility = View.GONE
            binding.progress.visibility = View.VISIBLE
            // Retry always restarts at login.php, whatever page failed.
            loadWithCookies("${baseUrl(this)}/login.php")
        }

        // ---- Auto-hide: catat tinggi toolbar setelah layout ----
        binding.toolbarContainer.post {
            // Posted so it runs after layout, when the height is measured; the handle starts
            // offset by that height, its position while the toolbar is shown.
            toolbarHeightPx = binding.toolbarContainer.height
            binding.toolbarHandle.translationY = toolbarHeightPx.toFloat()
        }

        // ---- Handle: sentuh → toolbar muncul ----
        binding.toolbarHandle.setOnClickListener { showToolbar() }
        // Shows the toolbar on first contact instead of waiting for a full tap.
        binding.toolbarHandle.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) { showToolbar(); true } else false
        }

        // ---- Sentuhan pada toolbar menunda auto-hide ----
        binding.toolbar.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) scheduleToolbarHide()
            false // tetap teruskan event ke tombol di dalamnya
        }

        // ---- Tombol kembali perangkat ----
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The callback is always enabled, so system back never finishes the activity; it
                // only walks the WebView history.
                if (webView.canGoBack()) webView.goBack()
            }
        })

        // ---- Jaga layar agar tetap menyala selama aplikasi terbuka ----
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // On recreation the WebView history is restored instead of going back to the login page.
        if (savedInstanceState == null) {
            loadWithCookies("${baseUrl(this)}/login.php")
        } else {
            webView.restoreState(savedInstanceState)
        }
    }

    override fun onDestroy() {
        // Removes a pending hide so the runnable cannot touch views after destruction.
        uiHandler.removeCallbacks(hideToolbarRunnable)
        // Tolak permintaan kamera yang masih tergantung.
        chromeClient.pendingCameraRequest?.deny()
        // Cleared so the same request is not denied again.
        chromeClient.pendingCameraRequest = null
        // Hancurkan WebView secara eksplisit.
        webView.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        // Simpan cookie ke disk sebelum apl masuk background.
        CookieManager.getInstance().flush()
        // Pauses the WebView after the cookie flush, before the activity itself pauses.
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        CookieManager.getInstance().flush()
        // Each resume restarts the five-second countdown, so a visible toolbar hides five seconds
        // after returning.
        scheduleToolbarHide()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Reapplied on each start because the system bars can return while the app is in the
        // background.
        applyImmersive()

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)

        // From API 33 the receiver must declare whether it is exported. The completion broadcast
        // comes from the system's download provider, which is another app, so the receiver is
        // exported; onReceive handles only the ID of this activity's own download.
        if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.registerReceiver(
                this,
                downloadReceiver,
                filter,
                ContextCompat.RECEIVER_EXPORTED
            )
        } else {
            // Below API 33 no export flag is passed.
            registerReceiver(downloadReceiver, filter)
        }
    }

    override fun onStop() {
        // The receiver is only registered between onStart and onStop, so a completion while
        // stopped is missed and pendingDownloadId stays set; an unregistered receiver throws
        // IllegalArgumentException, which is ignored.
        try {
            unregisterReceiver(downloadReceiver)
        } catch (_: IllegalArgumentException) {
        }

        super.onStop()
    }
    // ---- Toolbar auto-hide helpers ----

    fun scheduleToolbarHide() {
        // Removing first keeps at most one hide queued; each call restarts the five-second wait.
        uiHandler.removeCallbacks(hideToolbarRunnable)
        uiHandler.postDelayed(hideToolbarRunnable, 5000L)
    }

    fun showToolbar() {
        // Already visible: only restart the countdown.
        if (toolbarVisible) { scheduleToolbarHide(); return }
        toolbarVisible = true
        binding.toolbarContainer.animate().translationY(0f).setDuration(200L).start()
        binding.toolbarHandle.animate().translationY(toolbarHeightPx.toFloat()).setDuration(200L).start()
        scheduleToolbarHide()
    }

    /**
     * Sembunyikan status/navigation bar; bar muncul sementara dengan swipe.
     */
    fun applyImmersive() {
        val controller = WindowCompat.getInsetsController(window, binding.root)
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Memuat URL setelah mengaktifkan cookie, termasuk cookie pihak ketiga.
     */
    fun loadWithCookies(url: String) {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are set per WebView, so this runs before every load.
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.loadUrl(url)
    }

    /**
     * Validasi minimal URL server: scheme http/https dan host berupa
     * "localhost", alamat IPv4, atau nama yang mengandung titik.
     */
    private fun isValidBaseUrl(url: String): Boolean {
        return try {
            val uri = Uri.parse(url)
            val host = uri.host ?: throw IllegalStateException()

            (uri.scheme == "http" || uri.scheme == "https") &&
            (
                host == "localhost" ||
                Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$").matcher(host).matches() ||
                host.contains(".")
            )
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Shows the base URL with the description, or with the error code when the description is
     * null.
     */
    override fun onServerUnreachable(description: String?, errorCode: Int) {
        runOnUiThread {
            binding.errorPanel.visibility = View.VISIBLE
            binding.progress.visibility = View.GONE
            binding.errorText.text = getString(
                R.string.err_server_unreachable,
                baseUrl(this),
                description ?: errorCode.toString()
            )
        }
    }

    /**
     * Clears both the error panel and the progress bar once a page finishes.
     */
    override fun onPageLoaded() {
        runOnUiThread {
            binding.errorPanel.visibility = View.GONE
            binding.progress.visibility = View.GONE
        }
    }

    override fun onRedirectedToPos() {
        runOnUiThread {
            Toast.makeText(this, R.string.msg_redirected_to_pos, Toast.LENGTH_SHORT).show()
            // Hides the system bars again after the redirect.
            applyImmersive()
        }
    }
}
