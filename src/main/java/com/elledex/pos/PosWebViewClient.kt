package com.elledex.pos

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.net.toUri

/**
 * 처리하는 것:
 *  1. WebView 내부 URL(예: /pos.php?..., /foo.js)은 그대로 WebView가 처리
 *  2. 외부 URL(예: 카카오.com 등)은 시스템 브라우저로 오프로드
 *  3. 로그인 페이지를 거친 뒤 index.php에 도달하면 pos.php로 이동
 *  4. 메인 프레임 네트워크 에러 발생 시 에러 콜백 호출
 */
class PosWebViewClient(
    val callbacks: Callbacks
) : WebViewClient() {

    interface Callbacks {
        fun onServerUnreachable(description: String?, errorCode: Int)
        fun onPageLoaded()
        fun onRedirectedToPos()
    }

    /** 로그인 페이지를 떠난 직후 index.php에 도달하면 한 번만 pos.php로 이동한다 */
    var awaitingLoginResult = true

    /** Set when the main frame fails to load, and cleared when the next page starts. */
    private var mainFrameFailed = false

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        // The history update can be the only callback for index.php (for example on a server-side
        // redirect), so it is checked here too.
        if (maybeRedirectToPos(view, url)) return
        if (url.substringBefore('?').endsWith("/login.php")) {
            awaitingLoginResult = true
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        val url = request.url.toString()
        if (shouldGoToBrowser(view.context, url)) {
            openExternal(url)
            return true
        }
        // Returning true cancels the index.php load, since pos.php is loaded in its place.
        if (maybeRedirectToPos(view, url)) return true
        if (url.substringBefore('?').endsWith("/login.php")) {
            awaitingLoginResult = true
        } else if (!url.substringBefore('?').endsWith("/index.php")) {
            awaitingLoginResult = false
        }
        return false
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // 구버전 API 대비 폴백
        return shouldOverrideUrlLoading(view, SimpleRequest(url.toUri()))
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        mainFrameFailed = false
        maybeRedirectToPos(view, url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        maybeRedirectToPos(view, url)
        if (url.startsWith("data:").not()) {
            // 실제 페이지 로딩이 성공적으로 완료된 경우에만 성공 처리
            if (!url.contains("net::ERR") && !mainFrameFailed) {
                callbacks.onPageLoaded()
                // pos.php 로드 완료 시 immersive 재적용
                if (url.endsWith("/pos.php")) {
                    (callbacks as? com.elledex.pos.MainActivity)?.applyImmersive()
                }
            }
        }
    }

    /**
     * 로그인 결과를 기다리는 중에 index.php에 도달하면 한 번만 pos.php로 이동시킨다.
     * 그 외의 URL이면 아무 것도 하지 않는다.
     */
    fun maybeRedirectToPos(view: WebView, url: String): Boolean {
        // Once cleared, this flag is set again only by a visit to login.php, so index.php triggers
        // the jump to pos.php at most once per login.
        if (!awaitingLoginResult) return false
        if (!url.startsWith("http")) return false
        // The fragment and query are stripped first, so "/index.php?x=1#top" still matches.
        if (!url.substringBefore('#').substringBefore('?').endsWith("/index.php")) return false  // index.php만 감지
        awaitingLoginResult = false
        // The load is posted rather than called directly because this can run inside a navigation
        // callback, and loading a new URL there would race with the navigation in progress.
        view.post {
            val base = baseUrl(view.context)
            view.loadUrl("$base/pos.php")
        }
        callbacks.onRedirectedToPos()
        return true
    }

    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String?,
        failingUrl: String
    ) {
        // 하위 리소스 실패는 무시, 메인 프레임 실패만 처리
        if (failingUrl != view.url) return
        // WebView still reports onPageFinished for the failed URL; this keeps the error shown.
        mainFrameFailed = true
        callbacks.onServerUnreachable(description, errorCode)
    }

    private fun shouldGoToBrowser(context: android.content.Context, url: String): Boolean {
        if (url.isBlank()) return false
        val base = baseUrl(context)
        // POS 서버 origin으로 가는 요청은 모두 WebView 내부
        if (url.startsWith("$base/")) return false
        // http(s) 외 스킴(javascript:, about: 등)은 그대로
        if (!url.startsWith("http")) return false
        return true
    }

    private fun openExternal(url: String) {
        // This cast throws if callbacks is not a MainActivity.
        val activity = callbacks as com.elledex.pos.MainActivity
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, url.toUri())
            )
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.err_no_app, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 구버전 shouldOverrideUrlLoading(String)을 WebResourceRequest 기반 처리로 넘기기 위한 최소 구현.
     */
    class SimpleRequest(val uri: Uri) : WebResourceRequest {
        override fun getUrl(): Uri = uri
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
        override fun getMethod(): String = "GET"
        /**
         * The legacy callback only fires for top-level navigation, so main frame is reported as
         * true.
         */
        override fun isForMainFrame(): Boolean = true
        override fun hasGesture(): Boolean = false
        override fun isRedirect(): Boolean = false
    }
}
