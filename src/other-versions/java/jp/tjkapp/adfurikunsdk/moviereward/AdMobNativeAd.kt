/*
 * Loads one AdMob native ad, lays it out as either a sized view or a carousel card, and forwards
 * ad events to a Listener. load() builds an AdLoader whose loaded callback stores the ad and
 * reports onLoadSuccess. Its AdListener turns failures, opens and non-video impressions into
 * Listener calls. After a load, setup() inflates a NativeAdView around the stored ad and
 * changeAdSize() rescales it, while createCarouselView() builds a separate view tree from a
 * NativeAd the caller passes in. The fields nativeAd, nativeAdView and listener are shared by
 * these paths, and destroy() clears them so that a load completing afterwards is discarded.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.xshield.dc

import java.util.HashMap

class AdMobNativeAd {
    /**
     * Callbacks for load results and ad events. onLoadSuccess receives the NativeAd typed as Any,
     * plus whether its media has video, and onLoadFail receives the LoadAdError code.
     */
    interface Listener {
        fun onLoadSuccess(nativeAd: Any, isVideo: Boolean)
        fun onLoadFail(errorCode: Int)
        fun onClick()
        fun onAdImpression()
        fun onVideoStart()
        fun onVideoFinish()
    }

    /**
     * Set by load() and cleared by destroy(). handleNativeAdLoaded treats null here as destroyed
     * and drops the arriving ad.
     */
    private var adLoader: AdLoader? = null
    /**
     * The ad most recently delivered. Non-null is what isPrepared() reports, and setup() and the
     * impression callback both read it.
     */
    private var nativeAd: NativeAd? = null
    /**
     * Built by setup(). changeAdSize() does nothing while it is null.
     */
    private var nativeAdView: NativeAdView? = null
    private var listener: Listener? = null
    /**
     * Both listener objects are created lazily by their getters and reused by every load() until
     * destroy() clears them, after which the next load creates new ones.
     */
    private var adListener: AdListener? = null
    private var nativeAdLoadedListener: NativeAd.OnNativeAdLoadedListener? = null

    fun getNativeAdView(): View? = nativeAdView

    fun isPrepared(): Boolean = nativeAd != null

    /**
     * Releases the view and the ad and drops every reference. Callbacks arriving after this find
     * no listener, and a late ad is destroyed because adLoader is null.
     */
    fun destroy() {
        nativeAdView?.destroy()
        nativeAdView = null
        nativeAd?.destroy()
        nativeAd = null
        adLoader = null
        adListener = null
        nativeAdLoadedListener = null
        listener = null
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun load(
        activity: Activity?,
        adUnitId: String?,
        adMobAdChoicesPlacement: Int,
        userConsent: Boolean?
    ) {
        // Returns without calling onLoadFail when there is no activity or the unit id is null or
        // blank, so the listener hears nothing in that case.
        if (activity == null || adUnitId == null || adUnitId.isBlank()) return

        // The loaded listener receives the ad itself, while the AdListener only reports failures
        // and events, so both are registered on the same loader.
        val adLoaderBuilder = AdLoader.Builder(activity, adUnitId).apply {
            val options = NativeAdOptions.Builder()
                .setAdChoicesPlacement(adMobAdChoicesPlacement)
                .build()
            withNativeAdOptions(options)
            getNativeAdLoadedListener()?.let { forNativeAd(it) }
            withAdListener(getAdListener())
        }
        adLoader = adLoaderBuilder.build()
        val adRequestBuilder = AdRequest.Builder()
        // userConsent maps to the AdMob adapter's npa extra: true sends "0" (personalized
        // allowed), false sends "1" (non-personalized), and null adds no extra, so the request
        // carries no consent signal.
        userConsent?.let {
            val extras = Bundle()
            extras.putString("npa", if (it) "0" else "1")
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        // Completion arrives asynchronously through the two listeners registered above, not as a
        // return value.
        adLoader?.loadAd(adRequestBuilder.build())
    }

    /**
     * The ad is stored before the listener is called, so isPrepared() already returns true inside
     * onLoadSuccess. An ad that arrives after destroy() is destroyed at once, and a stored ad is
     * destroyed when a new one replaces it.
     */
    private fun handleNativeAdLoaded(ad: AdMobNativeAd, loadedAd: NativeAd) {
        if (ad.adLoader == null) {
            loadedAd.destroy()
            return
        }
        ad.nativeAd?.destroy()
        ad.nativeAd = loadedAd
        // Registers video start and end callbacks here, so the listener hears them even before
        // setup() builds a view.
        ad.setupVideoCallbacks(loadedAd)
        ad.listener?.let {
            // isVideo is true only when mediaContent exists and reports video content; a missing
            // mediaContent yields false.
            it.onLoadSuccess(loadedAd, loadedAd.mediaContent?.hasVideoContent() == true)
        }
    }

    private fun getNativeAdLoadedListener(): NativeAd.OnNativeAdLoadedListener? {
        if (nativeAdLoadedListener == null) {
            // The lambda passes this instance explicitly, and the handler reads and writes the
            // same fields through that reference.
            nativeAdLoadedListener = NativeAd.OnNativeAdLoadedListener { loadedAd ->
                handleNativeAdLoaded(this, loadedAd)
            }
        }
        return nativeAdLoadedListener
    }

    private fun getAdListener(): AdListener {
        if (adListener == null) {
            adListener = object : AdListener() {
                override fun onAdLoaded() { super.onAdLoaded() }
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    // Failures are reported only by the numeric LoadAdError code; the error
                    // message is not passed on.
                    listener?.onLoadFail(adError.code)
                }
                override fun onAdOpened() {
                    super.onAdOpened()
                    // onAdOpened, not onAdClicked, is what reaches the listener as onClick;
                    // onAdClicked only calls super.
                    listener?.onClick()
                }
                override fun onAdClicked() { super.onAdClicked() }
                override fun onAdClosed() { super.onAdClosed() }
                override fun onAdImpression() {
                    super.onAdImpression()
                    // 動画はImpressionでは送信しない
                    nativeAd?.let {
                        // Because the check compares with false, an ad without mediaContent also
                        // sends no impression, and neither does an impression that arrives before
                        // any ad is stored.
                        if (it.mediaContent?.hasVideoContent() == false) {
                            listener?.onAdImpression()
                        }
                    }
                }
            }
        }
        // Non-null here because it was assigned just above whenever it was missing.
        return adListener!!
    }

    /**
     * Only ads with video get callbacks: start and end go to the listener, while mute, play and
     * pause only call super. Each call assigns a fresh callbacks object, so the second call from
     * setup() replaces the one set at load time.
     */
    private fun setupVideoCallbacks(nativeAd: NativeAd) {
        nativeAd.mediaContent?.videoController?.let {
            if (!it.hasVideoContent()) return

            it.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
                override fun onVideoEnd() {
                    super.onVideoEnd()
                    listener?.onVideoFinish()
                }

                override fun onVideoMute(isMute: Boolean) {
                    super.onVideoMute(isMute)
                }

                override fun onVideoPlay() {
                    super.onVideoPlay()
                }

                override fun onVideoPause() {
                    super.onVideoPause()
                }

                override fun onVideoStart() {
                    super.onVideoStart()
                    listener?.onVideoStart()
                }
            }
        }
    }

    /**
     * Does nothing until an ad is stored or when activity is null. Each call builds a new
     * NativeAdView from the inflated layout, registers its asset views, fills them from the ad,
     * and then sizes it with changeAdSize().
     */
    fun setup(activity: Activity?, width: Int, height: Int) {
        activity ?: return
        nativeAd?.also { nativeAd ->

            val nativeAdView = NativeAdView(activity).also { adView ->
                val inflater = LayoutInflater.from(activity)
                val areaLayouts = inflater.inflate(R.layout.adf_admob_native_layout, null)
                adView.addView(areaLayouts)

                val container = adView.findViewById<RelativeLayout>(R.id.admob_native_media_view_area)
                val mediaView = MediaView(activity)
                // A fixed id lets the findViewById(101) below locate this MediaView inside the
                // inflated tree.
                mediaView.id = 101
                val mediaLayoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                mediaLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                mediaView.layoutParams = mediaLayoutParams
                container.addView(mediaView)

                adView.mediaView = adView.findViewById(101)
                adView.headlineView = adView.findViewById(R.id.admob_native_headline)
                adView.bodyView = adView.findViewById(R.id.admob_native_body)
                adView.callToActionView = adView.findViewById(R.id.admob_native_call_to_action)
                adView.iconView = adView.findViewById(R.id.admob_native_icon)
                adView.advertiserView = adView.findViewById(R.id.admob_native_advertiser)
                // 今回使用しないアセット
                adView.starRatingView = null
                adView.priceView = null
                adView.storeView = null

                (adView.headlineView as TextView).text = nativeAd.headline ?: ""
                (adView.bodyView as TextView).text = nativeAd.body ?: ""
                (adView.advertiserView as TextView).text = nativeAd.advertiser ?: ""

                // The call-to-action and icon views are made visible only when the asset exists;
                // changeAdSize() resizes them only in that visible state.
                val callToAction = nativeAd.callToAction
                callToAction?.let {
                    (adView.callToActionView as TextView).text = it
                    adView.callToActionView?.visibility = View.VISIBLE
                }

                val icon = nativeAd.icon
                icon?.let { nativeIcon ->
                    val drawable = nativeIcon.drawable
                    drawable?.let {
                        (adView.iconView as ImageView).setImageDrawable(it)
                        adView.iconView?.visibility = View.VISIBLE
                    }
                }
                nativeAd.mediaContent?.let { content ->
                    adView.mediaView?.let { it.setMediaContent(content) }
                }

                // Binding happens after every asset view is registered and filled.
                adView.setNativeAd(nativeAd)
                setupVideoCallbacks(nativeAd)
            }
            // Stored before changeAdSize(), which reads this field rather than the local value.
            this.nativeAdView = nativeAdView
            changeAdSize(width, height)
        }
    }

    fun changeAdSize(width: Int, height: Int) {
        val nativeAdView = this.nativeAdView ?: return

        // Example: 1280x720 gives 1.78 / 1.78 = 1.0, and 640x720 gives 0.89 / 1.78 = 0.5. A zero
        // or negative side falls back to 1.0.
        fun computeAspectScale(width: Int, height: Int) : Float {
            if (width > 0 && height > 0) {
                // このレイアウトは 16:9 を基準にしているため、その比率と実際の比率の差分で調整する
                val base = 16.0f / 9.0f
                val ratio = width.toFloat() / height.toFloat()
                return ratio / base
            }
            return 1.0f
        }

        val scale = computeAspectScale(width, height)

        // Button height scales with the aspect factor, and icon and text sizes derive from it.
        // Example at 1280x720: button 144px, icon 115px, title text 43.2px, other text 28.8px.
        // Media height is 576px, which is 80% of height and not scaled by the aspect factor.
        val baseButtonH = height * 0.2f * scale
        val baseIconHeight = baseButtonH * 0.8f
        val baseTitle = baseButtonH * 0.3f
        val baseStandard = baseButtonH * 0.2f
        val baseMediaHeight = height * 0.8f

        // Sizes are raw pixels, applied directly to the inflated root area inside the
        // NativeAdView.
        nativeAdView.findViewById<RelativeLayout>(R.id.admob_native_parent)
            .layoutParams = FrameLayout.LayoutParams(width, height)

        nativeAdView.mediaView?.let {
            it.layoutParams =
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, baseMediaHeight.toInt())
        }
        (nativeAdView.iconView as ImageView).run {
            if (this.visibility == View.VISIBLE) {
                val iconHeight = baseIconHeight.toInt()
                this.layoutParams.width = iconHeight
                this.layoutParams.height = iconHeight
            }
        }
        // Text sizes are set in pixels, so they follow the passed dimensions rather than screen
        // density.
        nativeAdView.headlineView.run { (this as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTitle) }
        nativeAdView.bodyView.run { (this as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, baseStandard) }
        nativeAdView.advertiserView.run { (this as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, baseStandard) }
        (nativeAdView.callToActionView as TextView).run {
            if (this.visibility == View.VISIBLE) {
                // The button takes the icon's height and the title text size.
                this.layoutParams.height = baseIconHeight.toInt()
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTitle)
            }
        }
    }

    /**
     * Builds a standalone card for a NativeAd given as detail, independent of the stored ad and
     * view. The outer vertical layout has weightSum 7.3, shared by three children weighted
     * bodySize, infoSize and buttonSize; with the defaults of 0, each child gets zero height.
     * Returns null when detail is not a NativeAd.
     */
    fun createCarouselView(
        context: Context,
        detail: Any?,
        width: Int,
        height: Int,
        bodySize: Float = 0f,
        infoSize: Float = 0f,
        buttonSize: Float = 0f
    ): HashMap<String, View>? {
        val nativeView = NativeAdView(context).also {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        val nativeAd = detail as? NativeAd
        if (nativeAd != null) {
            val linearLayout = LinearLayout(context)  // 全体のレイアウト
            with(linearLayout) {
                orientation = LinearLayout.VERTICAL
                weightSum = 7.3f
                layoutParams = LinearLayout.LayoutParams(
                    width,
                    height
                )
                removeAllViews()
            }
            // The media block stacks a top bar, media area and bottom bar weighted 2, 6 and 2 of
            // weightSum 10, so they take 20%, 60% and 20% of its height.
            val mainLayout = LinearLayout(context)
            val mainLayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                bodySize
            ).also {
                it.gravity = Gravity.CENTER
            }
            with(mainLayout) {
                orientation = LinearLayout.VERTICAL
                weightSum = 10f
                layoutParams = mainLayoutParams
                setPadding(2, 2, 2, -2)
                this.removeAllViews()
            }
            val topBar = View(context).also {
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    2f
                )
                it.layoutParams = layoutParams
                val backgroundDrawable = GradientDrawable()
                with(backgroundDrawable) {
                    val baseAlphaColor = dc.`Əˑɓ_`(516155744)
                    this.setColor(Color.parseColor(baseAlphaColor))
                    this.shape = GradientDrawable.RECTANGLE
                    // Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left.
                    // Only the top-right pair has both radii non-zero, so only that corner is
                    // rounded.
                    this.cornerRadii = floatArrayOf(
                        0f, 15f,
                        15f, 15f,
                        15f, 0f,
                        0f, 0f
                    )
                }
                val background = LayerDrawable(arrayOf<Drawable>(backgroundDrawable))
                // Insets of 2px on the left and right leave a narrow strip at each side of the bar
                // without the fill.
                background.setLayerInset(
                    0,
                    2,
                    0,
                    2,
                    0
                )
                it.background = background
            }
            val mediaLayout = LinearLayout(context)
            with(mediaLayout) {
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    6f
                )
                this.layoutParams = layoutParams
                this.orientation = LinearLayout.VERTICAL
                val baseAlphaColor = dc.`Əˑɓ_`(516155744)
                this.setBackgroundColor(Color.parseColor(baseAlphaColor))
                this.weightSum = 10f
            }
            val bottomBar = View(context).also {
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    2f
                )
                it.layoutParams = layoutParams
                val baseAlphaColor = dc.`Əˑɓ_`(516155744)
                it.setBackgroundColor(Color.parseColor(baseAlphaColor))
            }
            mainLayout.addView(topBar, 0)
            mainLayout.addView(mediaLayout, 1)
            mainLayout.addView(bottomBar, 2)
            linearLayout.apply {
                this.removeView(mainLayout)
                this.addView(mainLayout, 0)
            }
            val mediaView = MediaView(context).also {
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                it.layoutParams = layoutParams
                mediaLayout.addView(it)
            }
            val baseRelative = RelativeLayout(context).also {
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    infoSize
                )
                it.layoutParams = layoutParams
                it.setPadding(12, 5, 12, 5)
            }
            val headlineView = TextView(context).also {
                val layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                    addRule(RelativeLayout.ALIGN_PARENT_TOP)
                }
                it.layoutParams = layoutParams
                it.setTextColor(Color.BLACK)
                it.setLineSpacing(0.5f, 1.0f)
                val fontFamily = dc.`_͎ɍɒ_`(-2049047395)
                it.typeface = Typeface.create(fontFamily, Typeface.BOLD)
                it.id = 232342
                it.maxLines = 3
                it.ellipsize = TextUtils.TruncateAt.END
                // Carousel text sizes are converted from dp with dpToPx, so unlike changeAdSize()
                // they follow screen density: 14dp at density 2.0 is 28px.
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(context, 14).toFloat())
                baseRelative.addView(it, 0)
            }
            val adInfoText = TextView(context).also {
                val layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.apply {
                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    setMargins(0, 0, 3, 0)
                }
                it.layoutParams = layoutParams
                it.setTextColor(Color.parseColor(dc.`ʏ͔ǌɑ`(-1368210596)))
                it.text = "広告"
                it.id = 100
                it.setPadding(6, 6, 6, 6)
                val gradientDrawable = GradientDrawable()
                with(gradientDrawable) {
                    cornerRadius = 9f
                    setStroke(3, Color.parseColor(dc.`Əˑɓ_`(516155744)))
                    this.setColor(Color.parseColor(dc.`Əˑɓ_`(516155744)))
                }
                it.background = gradientDrawable
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(context, 10).toFloat())
                baseRelative.addView(it, 1)
            }
            val advertiserView = TextView(context).also {
                val layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                    // Placed to the right of the view with id 100, which is the label built above,
                    // and aligned to the bottom edge.
                    addRule(RelativeLayout.RIGHT_OF, 100)
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                }
                it.layoutParams = layoutParams
                it.setTextColor(Color.parseColor(dc.`ʏ͔ǌɑ`(-1368210596)))
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(context, 10).toFloat())
                baseRelative.addView(it, 2)
            }
            // The button container takes the buttonSize weight. Its text is fixed rather than
            // taken from the ad's callToAction.
            val callToActionLayout = createButtonContainer(context, buttonSize)
            val callToActionText = TextView(context).also {
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                ).apply {
                    gravity = Gravity.CENTER
                    topMargin = 3
                }
                it.layoutParams = layoutParams
                it.setTextColor(Color.parseColor(dc.`Ɏ̑ˎƓ`(-412362789)))
                it.text = "詳しくはこちら"
                it.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(context, 13).toFloat())
                val fontFamily = dc.`_͎ɍɒ_`(-2049047395)
                it.typeface = Typeface.create(fontFamily, Typeface.NORMAL)
                callToActionLayout.removeView(it)
                callToActionLayout.addView(it)
            }
            linearLayout.apply {
                this.addView(baseRelative, 1)
                this.addView(callToActionLayout, 2)
            }
            headlineView.text = nativeAd.body
            advertiserView.text = nativeAd.advertiser

            // Media is bound only when the ad has mediaContent. The FIT_CENTER scale type is set
            // either way, fitting images inside the area.
            nativeAd.mediaContent?.apply {
                mediaView.setMediaContent(this)
            }
            mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
            // All assets are registered before setNativeAd, and the built layout is added as the
            // NativeAdView's child.
            nativeView.let {
                it.headlineView = headlineView
                it.bodyView = adInfoText
                it.advertiserView = advertiserView
                it.callToActionView = callToActionLayout
                it.mediaView = mediaView
                it.setNativeAd(nativeAd)
                it.addView(linearLayout)
            }
            // The map holds two entries: the outer layout, and the NativeAdView that contains it.
            return HashMap<String, View>().also {
                it[dc.`ʏ͔ǌɑ`(-1368376684)] = linearLayout
                it[dc.`Əˑɓ_`(515969320)] = nativeView
            }
        }
        return null
    }

    companion object {
        /**
         * A null context or missing display metrics gives density 0, so every size becomes 0px.
         * The result is truncated: for example, 13dp at density 1.5 gives 19.5, which becomes
         * 19px.
         */
        private fun dpToPx(context: Context?, dp: Int): Int =
            (dp * (context?.resources?.displayMetrics?.density ?: 0f)).toInt()

        /**
         * Builds the button frame, weighted by buttonSize, with a light grey 2px border on a white
         * fill.
         */
        private fun createButtonContainer(context: Context, buttonSize: Float): FrameLayout {
            return FrameLayout(context).also {
                it.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    buttonSize
                ).also { params ->
                    params.gravity = Gravity.CENTER
                }
                val background = GradientDrawable()
                with(background) {
                    setStroke(2, Color.parseColor("#dddddd"))
                    this.setColor(Color.WHITE)
                    shape = GradientDrawable.RECTANGLE
                    // With the same x/y corner order, only the bottom two pairs have both radii
                    // non-zero, so only the bottom corners are rounded.
                    cornerRadii = floatArrayOf(
                        15f, 0f,
                        15f, 0f,
                        15f, 15f,
                        15f, 15f
                    )
                }
                val drawable = LayerDrawable(arrayOf<Drawable>(background))
                // A 6px top inset leaves a gap above the drawn button background inside the frame.
                drawable.setLayerInset(
                    0,
                    0,
                    6,
                    0,
                    0
                )
                it.background = drawable
            }
        }
    }
}
