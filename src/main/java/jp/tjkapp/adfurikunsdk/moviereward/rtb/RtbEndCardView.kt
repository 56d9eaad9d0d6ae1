/*
 * Builds the end card shown after a video. setup reads an RtbEndCard and puts its content into a
 * WebView (HTML markup or a URL) or an ImageView (a downloaded image file). When the card has a
 * click URL, setup lays a transparent overlay over the content, then creates an error TextView
 * that can cover everything. The stored size is used later by changeSize to refit the content
 * views to the screen. Clicks open the browser only while isClickEnabled is true, so the owner can
 * enable them after setup. Errors found at setup, or later by the WebView client, hide the content
 * and fire the error callback.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.xshield.dc

import jp.tjkapp.adfurikunsdk.moviereward.R
import jp.tjkapp.adfurikunsdk.moviereward.Util

/**
 * エンドカードを表示するView
 */
internal class RtbEndCardView : RelativeLayout {
    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs)

    /**
     * Requested end card size. setup replaces a missing or non-positive dimension with
     * MATCH_PARENT (-1), and a static image may then swap in its intrinsic size.
     */
    var endCardWidth = 0
    var endCardHeight = 0

    /**
     * Checked when a tap happens, not when listeners are attached, so changing it after setup
     * takes effect on existing listeners.
     */
    var isClickEnabled = false

    private var webView : WebView? = null
    private var imageView : ImageView? = null
    private var clickOverlay : View? = null
    private var errorView : TextView? = null
    private var endCard : RtbEndCard? = null
    private var onClickCallback : (() -> Unit)? = null
    private var onErrorCallback : (() -> Unit)? = null

    /**
     * エンドカードURL/背景設定
     */
    fun setup(info: RtbEndCard?, onClickCallback: (() -> Unit)? = null, onErrorCallback: (() -> Unit)? = null)
    {
        this.endCard = info
        this.endCardWidth = info?.width ?: 0
        this.endCardHeight = info?.height ?: 0

        // If either dimension is unusable, both become MATCH_PARENT. For example, 320x0 becomes
        // -1x-1, which also makes changeSize skip resizing.
        if (this.endCardWidth <= 0 || this.endCardHeight <= 0) {
            this.endCardWidth = ViewGroup.LayoutParams.MATCH_PARENT
            this.endCardHeight = ViewGroup.LayoutParams.MATCH_PARENT
        }

        this.onClickCallback = onClickCallback
        this.onErrorCallback = onErrorCallback

        // このリソースタイプの場合はリソースをHTMLデータとして読み込む
        val dataResourceType = dc.`ʎɎǒˏ`(786815351)
        // true means content was placed or there was nothing to place. false, including any
        // exception thrown while building views, makes the error view show below.
        var result : Boolean = try {
            when (info?.resourceType) {
                "IFrameResource", dataResourceType -> {
                    webView = WebView(context).apply {
                        this.webViewClient = EndCardWebViewClient()
                        this.settings.loadWithOverviewMode = true
                        this.settings.useWideViewPort = true
                        this.settings.javaScriptEnabled = true
                        this.settings.cacheMode = WebSettings.LOAD_NO_CACHE
                        // These turn off scrollbars on this layout itself, not on the WebView
                        // being configured.
                        this@RtbEndCardView.isVerticalScrollBarEnabled = false
                        this@RtbEndCardView.isHorizontalScrollBarEnabled = false
                    }
                    this.addView(webView)
                    info?.resource?.let { resource ->
                        when (info.resourceType) {
                            // This resource type carries the HTML markup itself, handed over as
                            // base64 so no character is read as URL encoding. IFrameResource
                            // carries a URL to load.
                            dataResourceType -> webView?.loadData(Base64.encodeToString(resource.toByteArray(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64")
                            else -> webView?.loadUrl(resource)
                        }
                    }
                    webView?.layoutParams = LayoutParams(endCardWidth, endCardHeight)
                    webView?.isClickable = false
                    true
                }
                "StaticResource" -> {
                    // A null dlImagePath yields true with no image added. An unreadable file makes
                    // createFromPath return null, which leaves run with false and so shows the
                    // error view.
                    info?.dlImagePath?.run {
                        val drawable = Drawable.createFromPath(this.toString()) ?: return@run false
                        // Width and height are -1 here whenever setup fell back to MATCH_PARENT.
                        // So a 0x0 end card with a 300x250 image is laid out at 300x250, and
                        // changeSize can later scale it.
                        if (endCardWidth <= 0 || endCardHeight <= 0) {
                            endCardWidth = drawable.intrinsicWidth
                            endCardHeight = drawable.intrinsicHeight
                        }
                        imageView = ImageView(context).apply {
                            this.scaleType = ImageView.ScaleType.FIT_XY
                        }
                        addView(imageView)
                        imageView?.setImageDrawable(drawable)
                        imageView?.layoutParams = LayoutParams(endCardWidth, endCardHeight)
                        true
                    } ?: true
                }
                else -> false
            }
        } catch (e: Exception) {
            false
        }

        // The overlay is added after the content so it sits above it and catches taps meant for
        // the click URL; it has the same size as the content.
        val click = endCard?.click ?: ""
        if (!click.isBlank()) {
            clickOverlay = View(context).apply {
                layoutParams = LayoutParams(endCardWidth, endCardHeight)
                // Uses the callback passed into setup, captured by the lambda, rather than the
                // stored field.
                setOnClickListener { handleClickWithCallback(click, onClickCallback, it) }
            }.also {
                addView(it)
            }
        }
        // Called on success too, so the error view always exists (GONE when unused) and is stacked
        // above every other child.
        setErrorView(if (result) View.GONE else View.VISIBLE)
    }

    /**
     * 画面サイズに合わせてエンドカードの表示サイズを変更
     */
    fun changeSize(screenWidth: Int, screenHeight: Int) {
        // Runs only with positive sizes, so MATCH_PARENT end cards keep their full-size layout.
        // One centred LayoutParams instance, sized by Util.convertMoviePlayerSizeByScreen from the
        // screen and end card sizes, is shared by all three content views.
        if (screenWidth > 0 && screenHeight > 0 && endCardWidth > 0 && endCardHeight > 0) {
            Util.convertMoviePlayerSizeByScreen(screenWidth, screenHeight, endCardWidth, endCardHeight).let {
                val layoutParams = LayoutParams(it.x, it.y).apply {
                    addRule(CENTER_IN_PARENT)
                }
                imageView?.layoutParams = layoutParams
                webView?.layoutParams = layoutParams
                clickOverlay?.layoutParams = layoutParams
            }
        }
    }

    /**
     * クリック時に外部ブラウザを開く
     */
    private fun handleClick(clickUrl: String, view: View) {
        // Used by the error view's listener; it reads the onClickCallback field stored by setup.
        if (isClickEnabled) {
            Util.openExternalBrowser(clickUrl)
            onClickCallback?.invoke()
        }
    }
    private fun handleClickWithCallback(clickUrl: String, callback: (()->Unit)?, view: View) {
        if (isClickEnabled) {
            Util.openExternalBrowser(clickUrl)
            callback?.invoke()
        }
    }

    inner class EndCardWebViewClient : WebViewClient() {
        /**
         * Every reported load error switches to the error view and fires onErrorCallback again on
         * each call.
         */
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            setErrorView(View.VISIBLE)
        }
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // A link inside the WebView opens externally only when all of these hold: clicks are
            // enabled, the end card has no click URL of its own (the overlay covers that case),
            // the scheme passes Util's check, and the browser call succeeds. Otherwise, returning
            // false lets the WebView load the link itself.
            if (!(isClickEnabled && (endCard?.click.isNullOrBlank())
                        && Util.isValidExternalBrowserScheme(request?.url.toString())
                        && Util.openExternalBrowser(request?.url))) {
                return false
            }
            onClickCallback?.invoke()
            return true
        }
    }

    /**
     * エラー表示用Viewをセットアップ
     * 必要なタイミングで表示/非表示を切り替え
     */
    private fun setErrorView(visibility: Int) {
        // Built once on the first call and reused, so later calls only change visibility.
        if (errorView == null) {
            errorView = TextView(context).apply {
                // 国コードに応じて日本語または英語のエラーテキストを表示
                val isJa = (Util.getCountryCodeFromRegion() == dc.`ʎɎǒˏ`(785935335))
                setText(if (isJa)
                    R.string.adfurikun_rtb_endcard_error_message_ja else
                    R.string.adfurikun_rtb_endcard_error_message_en)
                this.setBackgroundColor(Color.parseColor(dc.`ʒʔ̔Ɠ`(-1399801582)))
                this.setTextColor(Color.WHITE)
                this.gravity = Gravity.CENTER
                this.setTextSize(if (isJa) 28f else 32f)
                this.visibility = visibility
            }.also {
                addView(it)
            }
            errorView?.layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // Tapping the error view opens the same click URL, since it covers the content and
            // overlay. endCard is already set by setup when this runs.
            val click = endCard?.click ?: ""
            if (!click.isNullOrBlank()) {
                errorView?.setOnClickListener { handleClick(click, it) }
            }
        }

        // エラーが発生して表示する場合は他Viewを非表示にする
        if (visibility == View.VISIBLE) {
            errorView?.visibility = visibility
            imageView?.visibility = View.GONE
            webView?.visibility = View.GONE
            clickOverlay?.visibility = View.GONE
            onErrorCallback?.invoke()
        }
    }
}
