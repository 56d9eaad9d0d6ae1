/*
 * Shows one in-house native ad as either an image slideshow or a video with an end card, reading
 * its files, URLs and timing from the shared worker held in the companion object. In image mode
 * the constructor takes over the worker's prepared files and shows the first; movieStart() then
 * posts a Handler task that advances one file per interval until finish(). In video mode
 * setupMediaPlayer() adds a TextureView whose surface callback builds the MediaPlayer;
 * onPrepared() starts playback and onCompletion() shows the end card and calls finish(). pause(),
 * resume() and destroy() drive both modes, and the finished flag gates replay and some click
 * handling.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.SurfaceTexture
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import com.xshield.dc

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * The class is its own MediaPlayer listener, so prepare, seek, completion and error callbacks for
 * the player it creates all come back to this instance.
 */
class AdfurikunInHouseNativeAd(mContext: Context, mAdWidth: Int, mAdHeight: Int) :
    MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener {

    companion object {
        /**
         * 動画情報
         */
        internal var sAdNetworkWorker: NativeAdWorker_9998? = null

        // プライバシーポリシーを開く
        private fun openPrivacyPolicy(v: View) {
            // When there is no worker or no URL, an empty string is passed to the browser helper
            // instead of skipping the call.
            val privacyUrl = sAdNetworkWorker?.privacyPolicyUrl ?: ""
            Util.openExternalBrowser(privacyUrl)
        }

        /**
         * Used by the end card; the click is reported to the worker only when a landing page URL
         * exists and the browser helper reports that it opened it.
         */
        private fun onLinkClick(v: View) {
            sAdNetworkWorker?.let {
                val url = it.lpUrl // ランディングページ
                if(url!=null&&Util.openExternalBrowser(url)) {
                    it.onClick()
                }
            }
        }

        /**
         * Used by the image view in image mode. With FINISH timing, taps are ignored until
         * finish() has set inst.finished; with any other timing, the landing page opens at once.
         */
        private fun onLinkClickAfterFinish(inst: AdfurikunInHouseNativeAd, v: View) {
            sAdNetworkWorker?.let {
                if(it.clickValidTiming == NativeAdWorker_9998.ClickValidTiming.FINISH &&
                    !inst.finished) {
                    return
                }
                val url = it.lpUrl
                if(url!=null&&Util.openExternalBrowser(url)) {
                    it.onClick()
                }
            }
        }

        /**
         * Used by the video surface; taps count only when the worker's timing is ALWAYS, so with
         * other timings the video area does nothing.
         */
        private fun onLinkClickAlways(v: View) {
            sAdNetworkWorker?.let {
                if(it.clickValidTiming == NativeAdWorker_9998.ClickValidTiming.ALWAYS) {
                    val url = it.lpUrl // ランディングページ
                    if(url!=null&&Util.openExternalBrowser(url)) {
                        it.onClick()
                    }
                }
            }
        }

        private fun toggleSound(inst: AdfurikunInHouseNativeAd, v: View) {
            // Flips the current state and updates both the icon and the player volume in one call.
            inst.applySoundState(!inst.soundOn)
        }

        /**
         * Runs on the main looper as the advance task. Example with three files: adIndex goes 0 to
         * 1 and 2, loading each file, and the third tick makes it 3, which is out of range, so
         * finish() is called instead of loading.
         */
        private fun showNextAd(inst: AdfurikunInHouseNativeAd) {
            inst.adIndex++
            if(inst.adFiles.size > inst.adIndex) {
                val file = inst.adFiles[inst.adIndex]
                inst.loadMedia(file)
                // The next tick is re-armed only while a task exists. destroy() clears
                // advanceTask, so no further slides are scheduled after it.
                inst.advanceTask?.let {
                    // The countdown is reset to a full interval for each slide, so pause()
                    // measures the time left from this new deadline.
                    inst.remainingMs = inst.slideIntervalMs
                    inst.deadline = System.currentTimeMillis() + inst.remainingMs
                    inst.handler?.postDelayed(it, inst.slideIntervalMs)
                }
            } else {
                inst.finish()
            }
        }
    }

    /**
     * Needed for inflation, the views created here, and dp-to-pixel conversion.
     */
    private var context: Context
    /**
     * Container size used to fit the video and end card; changed only through changeAdSize() with
     * positive values.
     */
    private var adWidth: Int = 0
    private var adHeight: Int = 0
    /**
     * Intrinsic size of the end card image, 0 until setupEndCard() decodes one; while either is 0
     * the end card layout is left untouched.
     */
    private var endCardWidth: Int = 0
    private var endCardHeight: Int = 0
    /**
     * Image mode only: this instance's own copy of the worker's files, in display order, indexed
     * by adIndex.
     */
    private val adFiles = ArrayList<File>()
    private var imageMode: Boolean = false
    private var videoPath = ""
    /**
     * Playback position saved by pause() and sought to in onPrepared(), so a rebuilt player
     * continues where it stopped.
     */
    private var savedPosition = 0

    var mainView: View?= null
    private var contentLayout: FrameLayout?= null
    private var textureView: TextureView?=null
    private var endCardView: ImageView?=null
    private var surfaceTexture: SurfaceTexture?=null
    private var playerSurface: Surface?=null
    /**
     * Null until a surface is available, and reset to null by releasePlayer(); resume() uses null
     * to decide whether to rebuild.
     */
    private var mediaPlayer: MediaPlayer?=null
    private var soundOnIcon: Bitmap?=null
    private var soundOffIcon: Bitmap?=null
    private var soundButton: ImageView?= null
    private var privacyIcon: ImageView?= null
    private var adView: AdfurikunRewardAdView?= null
    private var imageDrawable: Drawable?= null
    private var animatedDrawable: AnimatedImageDrawable? = null
    private var gifStream: InputStream? = null
    /**
     * Starts from the SDK sound option; applySoundState() keeps it in step with the icon and
     * volume.
     */
    private var soundOn: Boolean = false
    private var handler: Handler?=null
    /**
     * The slideshow tick; cancelTimer() removes it from the handler, and showNextAd() re-arms it
     * only while it is non-null.
     */
    private var advanceTask: Runnable?=null
    /**
     * Time each image stays on screen, derived from the worker's close seconds divided by the
     * number of files.
     */
    private var slideIntervalMs: Long = 0
    private var adIndex: Int = 0
    /**
     * Time left on the current slide, captured on pause and used to re-post the tick on resume.
     */
    private var remainingMs: Long = 0
    /**
     * Wall-clock time, from System.currentTimeMillis(), at which the current slide is due to
     * advance.
     */
    private var deadline: Long = 0
    /**
     * Set once by finish() and never cleared, so replay in prepareMediaPlayer() and FINISH-timed
     * clicks both depend on it.
     */
    private var finished: Boolean = false

    init {
        context = mContext
        adWidth = mAdWidth
        adHeight = mAdHeight
        // Provisional value; it is replaced by the worker's content flag a few lines below.
        imageMode = true
        videoPath = ""
        // NativeAd 用レイアウトXMLをインフレート
        mainView = LayoutInflater.from(context).inflate(R.layout.adfurikun_native_ad, null)
        // The view IDs come from the inflated layout; any view missing from it stays null and the
        // later calls that use it do nothing.
        mainView?.let {
            // レイアウトから各種ビューを取得
            contentLayout = it.findViewById(R.id.fl_main_content)
            endCardView = it.findViewById(R.id.iv_end_card)
            soundButton = it.findViewById(R.id.iv_sound_icon)
            privacyIcon = it.findViewById(R.id.iv_privacy_policy_icon)
        }
        // 画像広告か動画広告かの判定
        imageMode = (sAdNetworkWorker?.isImageContents == 1)
        // 広告音声の初期化
        if (AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.ENABLE) {
            // Otherwise sound stays off, which mutes the player once applySoundState() runs during
            // preparation.
            soundOn = true
        }
        // 広告ファイルを取得
        val success: Boolean = if (imageMode) {
            // Copies the worker's files into adFiles and tries to show the first one; false means
            // no file or nothing could be displayed.
            loadPreparedAds()
        } else {
            val videoFiles = sAdNetworkWorker?.preparedAdList()
            videoFiles?.let {
                if(it.isNotEmpty()) {
                    // Only the first prepared file is used as the video; setupEndCard() reads the
                    // second entry of the same list for the end card.
                    videoPath = it[0].toString()
                    true
                } else {
                   false
                }
            } ?: false
        }
        // On failure, destroy() releases what was set up, but construction still goes on to create
        // the handler and views.
        if (!success) {
            // 有効な再生ファイルがない場合は失敗通知
            sAdNetworkWorker?.failedPlaying(errorMessage = dc.ǌƑˎˌ(-161506434))
            destroy()
        }
        // The handler uses the main looper, so slide ticks run on the UI thread, where they may
        // touch views.
        handler = Handler(Looper.getMainLooper())
        setupPrivacyIcon()
        // The end card and sound button exist only for video; image mode shows just the privacy
        // icon.
        if(!imageMode) {
            setupEndCard()
            setupSoundButton()
        }
    }

    // 広告用MediaPlayerの初期化
    fun setupMediaPlayer() {
        // Image mode never creates a player, so calling this is harmless there.
        if(imageMode) {
            return
        }
        // The view is created once; later calls keep the existing TextureView and its listener.
        if(textureView == null) {
            textureView = TextureView(context)
            textureView?.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            textureView?.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(
                    texture: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                    // Surface利用可能時MediaPlayerの作成
                    surfaceTexture = texture
                    // Preparation starts only here or on resume, because the player needs this
                    // texture to build its Surface.
                    prepareMediaPlayer()
                }

                override fun onSurfaceTextureSizeChanged(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {

                }

                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    // The player is released as soon as the surface goes away; resume() later sees
                    // a null player and rebuilds it.
                    releasePlayer()
                    return false
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

                }
            }
            // Added on top of whatever the content layout already holds, and it fills the layout
            // until updateVideoLayout() resizes it.
            contentLayout?.addView(this.textureView)
            contentLayout?.setOnClickListener {
                onLinkClickAlways(it)
            }
        }
    }

    /**
     * Non-positive sizes are ignored, so the previous size and layout stay in place.
     */
    fun changeAdSize(width: Int, height: Int) {
        if(width > 0 && height > 0) {
            adWidth = width
            adHeight = height
            updateVideoLayout()
        }
    }

    // 動画サイズに応じたレイアウトの更新
    private fun updateVideoLayout() {
        // Any exception while reading player sizes or applying layouts is swallowed, leaving the
        // current layout as it was.
        try {
            // 各種サイズの算出
            val videoWidth = mediaPlayer?.videoWidth ?: 0
            val videoHeight = mediaPlayer?.videoHeight ?: 0
            // Before the player is prepared, its video size reads 0, so the video layout is
            // skipped until startPlayback() calls this again.
            if (adWidth > 0 && adHeight > 0 && videoWidth > 0 && videoHeight > 0) {
                // The helper receives the container size and the media size and returns the size
                // to apply; the same call fits both the video and the end card.
                val calcedSize = Util.convertMoviePlayerSizeByScreen(
                    adWidth, adHeight, videoWidth, videoHeight
                )
                val videoLayout = FrameLayout.LayoutParams(
                    calcedSize.x,
                    calcedSize.y, Gravity.CENTER
                )
                // 動画レイアウトを適用
                if (mediaPlayer != null) {
                    textureView?.layoutParams = videoLayout
                }
            }
            // Runs independently of the video branch, so the end card can be sized even when no
            // player exists.
            if (adWidth > 0 && adHeight > 0 && endCardWidth > 0 && endCardHeight > 0) {
                val calcedSize = Util.convertMoviePlayerSizeByScreen(
                    adWidth, adHeight, endCardWidth, endCardHeight
                )
                val endCardLayout = RelativeLayout.LayoutParams(
                    calcedSize.x,
                    calcedSize.y
                )
                endCardLayout.addRule(RelativeLayout.CENTER_IN_PARENT)
                // エンドカードレイアウトを適用
                endCardView?.layoutParams = endCardLayout
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Can run from the constructor on failure and again later; each step checks for null, so
     * repeated calls only release what is still held.
     */
    fun destroy() {
        // タイマー
        cancelTimer()
        handler = null
        advanceTask = null
        // 画像とGIF
        imageDrawable = null
        val sdkVersion = Build.VERSION.SDK_INT
        // AnimatedImageDrawable exists only from API 28, matching the check used when it is
        // created in loadMedia().
        if(sdkVersion >= Build.VERSION_CODES.P) {
            animatedDrawable?.stop()
            animatedDrawable = null
        }
        gifStream = null
        adView?.destroy()
        // テクスチャービューキャッシュの削除
        if(sdkVersion < Build.VERSION_CODES.P) {
            textureView?.destroyDrawingCache()
        }
        // メディアプレイヤー
        releasePlayer()
        surfaceTexture = null
        // サウンドアイコン
        soundOnIcon = null
        soundOffIcon = null
    }

    private fun finish() {
        // Marks the end for replay checks and FINISH-timed clicks; this flag is never reset.
        finished = true
        sAdNetworkWorker?.finishPlaying()

        // エンドカードなど広告表示の有無に関わらず広告ファイルの期限更新
        // Last-modified times are refreshed for both the shown files and the worker's list,
        // whether or not an end card is displayed.
        AdfurikunAdDownloadManager.setLastModified(adFiles)
        AdfurikunAdDownloadManager.setLastModified(sAdNetworkWorker?.preparedAdList())
    }

    /**
     * Image mode records the time left before removing the tick; video mode saves the position
     * only when the player was actually playing.
     */
    fun pause() {
        if(imageMode) {
            cancelTimer(true)
        } else {
            mediaPlayer?.let {
                if (it.isPlaying) {
                    it.pause()
                    savedPosition = it.currentPosition
                }
            }
        }
    }

    /**
     * In image mode any pending tick is removed first, so re-posting in extendDeadline() cannot
     * leave two ticks queued.
     */
    fun resume() {
        if(imageMode) {
            cancelTimer()
            extendDeadline()
        } else {
            mediaPlayer?.let {
                // If the player was released (for example, when the surface was destroyed), it is
                // rebuilt and playback starts from onPrepared(), unless the video has finished.
                startPlayback()
            } ?: prepareMediaPlayer()
        }
    }

    /**
     * Starts the slideshow in image mode; video playback is started by player preparation instead.
     */
    fun movieStart() {
        if(imageMode) {
            scheduleNextAd()
        }
    }

    /**
     * Replaces whatever is shown with a new view for the file and returns true only when an image,
     * animated drawable or GIF stream was attached; exceptions leave the result false.
     */
    private fun loadMedia(file: File): Boolean {
        var result = false
        try {
            val sdkVersion = Build.VERSION.SDK_INT
            // Stops and drops the previous animation and view before decoding, so only one
            // drawable source is live at a time.
            if(sdkVersion >= Build.VERSION_CODES.P) {
                animatedDrawable?.stop()
                animatedDrawable = null
            }
            adView?.destroy()
            gifStream = null
            imageDrawable = null
            val name = file.name
            // ファイルの拡張子をもとにどのメソッドで読み込むかを決める
            if(AdfurikunAdDownloadManager.getFileExtensionSuffix(name) == "gif") {
                if(sdkVersion >= Build.VERSION_CODES.P) {
                    val source: ImageDecoder.Source = ImageDecoder.createSource(file)
                    val drawable:Drawable = ImageDecoder.decodeDrawable(source)
                    animatedDrawable = drawable as? AnimatedImageDrawable
               } else {
                    // Below API 28 the raw stream is handed to the ad view's GIF player instead of
                    // being decoded here.
                    gifStream = FileInputStream(file)
               }
            } else {
                // 画像ファイルを読み込む
                imageDrawable = DrawableWrapper.createFromPath(file.absolutePath)
            }
            // The whole content layout is cleared, so the new view replaces the previous slide
            // rather than stacking on it.
            contentLayout?.apply {
                removeAllViews()
                val view = AdfurikunRewardAdView(this@AdfurikunInHouseNativeAd.context)
                // A still image wins; otherwise the animated drawable, then the GIF stream, is
                // tried, and only the first available one is used.
                imageDrawable?.let {
                    view.setImageDrawable(it)
                    result = true
                } ?: run {
                    val animated = animatedDrawable
                    if(sdkVersion >= Build.VERSION_CODES.P && animated != null) {
                        view.setImageDrawable(animated)
                        animatedDrawable?.start()
                        result = true
                    } else {
                        gifStream?.let {
                            view.playGifImage(it)
                            result = true
                        }
                    }
                }
                view.setOnClickListener {
                    onLinkClickAfterFinish(this@AdfurikunInHouseNativeAd, it)
                }
                // The view is added and kept even when the result is false, so a later loadMedia()
                // or destroy() still tears it down.
                addView(view)
                adView = view
            }
        } catch (e: Exception) {
        }
        return result
    }

    /**
     * Copies the worker's prepared list into adFiles, then calls clear() on the list returned by a
     * second preparedAdList() call, taking ownership of the files for this instance.
     */
    private fun loadPreparedAds(): Boolean {
        adFiles.addAll(sAdNetworkWorker?.preparedAdList() ?: ArrayList<File>())
        sAdNetworkWorker?.preparedAdList()?.clear()
        if(adFiles.isNotEmpty()) {
            // Only the first file is shown here; later files are loaded by showNextAd() once
            // movieStart() has scheduled the ticks.
            return loadMedia(adFiles[0])
        }
        return false
    }

    /**
     * With interval set, the time left is taken from the deadline before the tick is removed; it
     * can go negative if the deadline has already passed, which extendDeadline() clamps.
     */
    private fun cancelTimer(interval: Boolean = false) {
        if(interval) {
            remainingMs = deadline - System.currentTimeMillis()
        }
        advanceTask?.let {
            handler?.removeCallbacks(it)
        }
    }

    /**
     * With zero or one file there is nothing to advance, so no tick is posted and the slideshow
     * never calls finish().
     */
    private fun scheduleNextAd() {
        if(adFiles.size <= 1) {
            return
        } else {
            // Example: closeSec 15 with 3 files gives 15 * 1000 / 3 = 5000 ms per slide, so the
            // last tick, and finish(), comes about 15 s after start.
            slideIntervalMs = (sAdNetworkWorker?.closeSec ?: NativeAdWorker_9998.DEFAULT_CLOSE_SEC) * 1000L / adFiles.size
        }
        // The runnable holds this instance, and showNextAd() reposts the same runnable after each
        // slide.
        val sched = Runnable { showNextAd(this) }
        advanceTask = sched
        remainingMs = slideIntervalMs
        deadline = System.currentTimeMillis() + remainingMs
        handler?.postDelayed(sched, slideIntervalMs)
    }

    /**
     * After the last slide adIndex equals the file count, so a resume after the end posts nothing.
     */
    private fun extendDeadline() {
        if(adFiles.size <= 1 || adFiles.size <= adIndex) {
            return
        }
        advanceTask?.let {
            if (remainingMs < 0) {
                remainingMs = 0L
            }
            // Example: paused with 2000 ms left, the tick is re-posted after 2500 ms; paused past
            // the deadline, it fires 500 ms after resume.
            remainingMs += 500
            deadline = System.currentTimeMillis() + (remainingMs)
            handler?.postDelayed(it, remainingMs)
        }
    }

    /**
     * Builds or resets the player for videoPath on the current texture and starts async
     * preparation; errors are reported to the worker as failed playback.
     */
    private fun prepareMediaPlayer() {
        // The player needs a live SurfaceTexture. onSurfaceTextureAvailable calls this again once
        // one exists. Once the video has finished, the end card stays and nothing is replayed.
        if (finished || textureView?.isAvailable == false) return
        textureView?.apply {
            visibility = View.VISIBLE
            var fis: FileInputStream? = null
            try {
                // Any Surface from an earlier preparation is released before a new one is built on
                // the stored texture.
                playerSurface?.release()
                val surface = Surface(this@AdfurikunInHouseNativeAd.surfaceTexture)
                playerSurface = surface
                // An existing player is reset and reused, so its listeners stay registered; only a
                // new player gets the listeners and keep-screen-on flag.
                mediaPlayer?.let {
                    it.reset()
                } ?: MediaPlayer().apply {
                    this.setOnPreparedListener(this@AdfurikunInHouseNativeAd)
                    this.setOnCompletionListener(this@AdfurikunInHouseNativeAd)
                    this.setOnSeekCompleteListener(this@AdfurikunInHouseNativeAd)
                    this.setOnErrorListener(this@AdfurikunInHouseNativeAd)
                    this.setScreenOnWhilePlaying(true)
                    mediaPlayer = this
                }
                // Applied before the data source is set, so a muted ad starts silent and the sound
                // icon matches the stored state.
                applySoundState(soundOn)
                mediaPlayer?.apply {
                    // 音声属性の設定
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val audioAttrs = AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                        setAudioAttributes(audioAttrs)
                    } else {
                        setAudioStreamType(AudioManager.STREAM_MUSIC)
                    }
                    val stream = FileInputStream(videoPath)
                    fis = stream
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns,
                    // which is why the stream is closed in finally while preparation goes on.
                    setDataSource(stream.fd)
                    setSurface(surface)
                    // Preparation continues in the background; onPrepared() seeks to the saved
                    // position and starts playback.
                    prepareAsync()
                }
            } catch (e: Exception) {
                sAdNetworkWorker?.failedPlaying(errorMessage = e.toString())
            } finally {
                try {
                    fis?.close()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Starting an already-playing player is avoided; the layout is refreshed first because the
     * video size is known only after preparation.
     */
    private fun startPlayback() {
        mediaPlayer?.let {
            if(!it.isPlaying) {
                updateVideoLayout()
                it.start()
            }
        }
    }

    /**
     * Example: on sets both channels to 0.5 and shows the on icon; off sets both to 0 and shows
     * the off icon. The volume changes only while a player exists, but the state is still stored.
     */
    private fun applySoundState(on: Boolean) {
        if (on) {
            soundButton?.setImageBitmap(soundOnIcon)
            mediaPlayer?.setVolume(0.5f, 0.5f)
        } else {
            soundButton?.setImageBitmap(soundOffIcon)
            mediaPlayer?.setVolume(0f, 0f)
        }
        soundOn = on
    }

    /**
     * Resets and releases the player, then frees its Surface; the SurfaceTexture itself is left to
     * the caller.
     */
    private fun releasePlayer() {
        // プレイヤーリソースの解放
        mediaPlayer?.let {
            it.reset()
            it.release()
        }
        mediaPlayer = null
        // The player's surface goes with it.
        playerSurface?.release()
        playerSurface = null
    }

    /**
     * Decodes the embedded base64 image, scales it to 15 dp square and makes the icon open the
     * privacy policy; a null decode leaves the icon without an image but still clickable.
     */
    private fun setupPrivacyIcon() {
        privacyIcon?.let { icon ->
            val base64 =
                "iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAYAAACM/rhtAAAL90lEQVR4AbVZBVRcSdPtz2Xdd+PuLkRxIkjcBYisu7tr3D24hfBj6x53wbLEE2zCMMjgMsLcv+4H6cNGyGqfcx8v3dW37uuuapmoX1IA/FXwN4EiQkN3/ttoLHIrLja/UVJamlBaWppqNpeWlJSY6wm+s45ttKFt6M6d/xYoglyNnOpGuKHBsWPH/iFQxLlzOT2KikqWlZjNF0rLKlBsrsaZC4XYe/gCEr9KQ0T8YRB8Zx3baENb9jFJX3IIFKG5m8F1G/iFjVCnT+e2MJmKNsnIWMsq6rDn0HksWr/DMfHJeNs/xkdalXuYXeBQnmEg+M66v0sbbWjLPuxLDnKRU6D9/NoR1NOZYzAGlJSUmkke/0UKpj2dYFWjw+1qbISjx/RojAjYBrd5sXCbfwWkjm20oS37sC85yEXOHIMpQKAI7fMKNCvuUn5RkMVaj4PHL2LOC0lW5RLm6Dw1Gs6BsXBtFDBk7jY4XQdsow1t2Yd9yUEucpKbPgSKoO9mBcaJgUBJ+YvRVPKVxQZExh+xqTER9naTo+AuIzMyIJaOfxPYlxzkIie56YO+6FOgNVyGfmkaB/nSoaq2Hos27rAo1zAHiV1kFJzmaGe/GeQgFznJvVh80Bd9ChRBLVeOoK7MkyGvs6FB3Mgwh8eC7Rjmr6fsDwG5yEluNTIU9EWf9C24SqBO9xxDsX+NxYEITqtbgzgS/pmgD/qiT/q+mGMKEGhNWm2KpL2xuMy871iWxEe4ncEtX9mELAZDBcP8G8B/E1c5ZZ22E8zVYH+2yTQTl+0aEkmNDbfTt0k0UItAUZvOHEOBeVNRuRWzn0+ytpcgdg7UMddANicaTrMi0GdqGPpPD8eQ2ZFSH32FSNrFYPDsKPSbHi62oegzJUQQzL8YMD0Uw2dHwDUgCi4B0eyPwWLPmOwgPumbGqhFoKiND5V5ztjDWFRui/08Dco1tN59/nYtjk6dxOGgGWHoNG4j+k9aj57j16P7hC0UfIXIBnEDRUj/yZvQZ/xa9PZbRaCX4AGvFVD9l0J1FDivxYjZ4RjpL9yzo5nd9O2ghoLiCis1CZTiw2AqW2Yqs2Pq04nWrlOjMKLJUkIBznMjofqtwLc/psi2VYkCkxlvL0oQJ+vgHBCtp2u4TGn3KWEYHRiMs+cNKCouQb6xWCM7x4j0E+fx5bdH8PpHEnu9FuNfozYIf4SEQDToe6os5tRCTQKluPHnF1Vc+OFAFrjac2qbTtkI/2i089sC38CNqK6uxeVy+NgpqA6L4CLk/AjaU2CnCcHwCdyMqqoaNFfq6+txIvMiZj++VTJ5NUWKrxjREGanFmriAUNlGUvdjOY6fLBup0MC1cF4EGc69twkXlTnpYiO2wkWu90OFgqY9ehmPOC9CcPl653kYxoEBmGs/wbZysrAUlxciu0JO5D42V589+MxikJtbZ0WWlFRhSdfjYByXQvP+dGSoGEOaqEmalOGwuo38opsGP9Egq1n496qA54jMzMUasRSXMy6BBabzQa7fD1LXOIeqDaL4RYYJbEXrQV6U6C5HCxZ2Zeg1PNQ934A1f4TmdaP8eCzQTh5OluLzDOYcJfHcgyeHoLe0yNBLXnFNlCbMhRXJ6SdLcOtcvIYTnFNRo+ZpoavwTuL4sApYdl3IBU5uUaw5OQV4Fa3ZRgwLRhD51BgtBZobhRI294+y+A8Kxiu/uFwnhMmnKugur8v4vO1yKCI70T8CnjMi8Et4yOsaWdLKTBBGYpqUr87kAvlEWp3bbKdMa5c/COhWnyC/Yd+0kSPP78OX393ECwOhwPvLfk/qMGr5GOiwEDvNP5qgS09l2HgtBAM4WowKwqjF0RJ/C7G8nVJmjct4zxUjyXwnCdt7iF2aqI2lWuqLon5/CcKdLjq5YXxFI22vpvhG7ABZeWVYCkwFUPd+RI+WBKjiQ8clr73fyyjEyGjGCUCt14lsJXXci49HOWGxVnsWnpvBGO4sqoaLIZLhejsvQoj5oSLlhAHNVGbyjHV1G/dfhzKKxSu82MZ7A3JEcivXIqI2B1aTNJnEnPqMahur+tpLpcgn7xwI9r4boKzrGkdmxM4tzHb5W/HcVvgPXedtjMVmjF08tqGmB8VAmqiNpVdUFu/5X8CwxyXBTI5hs0Kgxq0GOcuGMBisVrx4ZJITF+wAl5TP8YPOw5r4cxw1XEJPAIj0YGOmx9BERiFVj6bMPWhjcximvFciB6+q2SnCedgOagpu0AEyqMk6vNMKM/QegrUySEr/esfxurk4PLC5aGuzoJagfyVuoa2bBFxs+tSDJkRjM7jKXD9zwS28GQihcCpMQY9GGdOK/Du4u1gHLP8dPIiVN/GGPQMqY+WKaY2lV1oSf16fx4FMkmgk6PdIuzZn6GTofniADNdDV2FPpO2YOzcnwvs5bMczrND4C4j7BYQgd4TN0Op15GSdlYzxCZI+HRaitELYxiDdmqiNpVlqks4eroCd0lqc5lhcnCafCQ5eBtjKS2twKoNiVi6JlEyLxkrN3wqiRKLz77cpx0w09UDH6HfpI0icN0V6+ArUF0WQXVdCtXyE9zmsghff3+EH675PWauQxfZ350DYnDXhAgrNVGbOptf++Z5E+Ani2OPaVHwmh8jybEMYTE/auc796Q2LLaDl8s0rIAauBLqro/l3x+gSHYKFma6X+B6qBEr4BewXgSW6cxfujoOqzd9itDo7/HdjmPcl9mkQ+eTlYlQ/VfICEehx7RIjBMt1HS+wPKGOpVX6XaxsB5vr9nt+IePJAq3tqErZefI19P7hsSicluD0fOjwHYXydaxCyKh2izCjt2p2llM/G4o9QEmLtgIZveNirGgRNbReKgByzFSlpeRMnp/9Q5zUAs1ncqqdFM8LJwzWi58sTcPt/uF2+/0DcaL7yXozf7MuTwo15UYJFnIIGcSDZY45TFJuW7AS+9tB235IafO5MoIroR34BZw2bDZ7KipqQOTqrqmFgyZPFnvjhw/jS1h36K7zyqoIavkoBCOwZI8IwO3cS+2f7HXAGoKDc36t5KHOmWoW3ahGJj0VKK19fhQTHgkCg+/vA0PvRgFvwUh6D4xqPGAqs99DYfNmRLwkhRzngoHbRe+KKdmyeSBU7ci4JlILHw+HPOfCQHh/0QQGNftRkt4tJd47L4cvScHgQnJMyTPAN0lxKiBWs7k1y0TKMXHocySHqeNVltIMneU4HonEfOfsVtxm/cWdJscwh3imqdn1jnNikSrcUG4VWzv9g3CQBE9SNDCT+rGbMZtYzbi1tEbcffYTdxluNxQlGwE0eDWSA5+uOxi3OIcocmZOFNgs1KTQOl7aGZu3abzRcD055Kt3aZEymWGV0NueRTS/P2Dds4C/uWRn+C7hnAQ5OJu0vRO4sT+vNSLT/qmBmoRKGrTl6Z9p4tanLpkN3910AjlHWbnkjOU100trBnQEe2ugNMVuNZFiz54gqfPrw8WgBr2pRS1EChqa7x24h8ClXKx1j+3ElgXm2bjhu02/8+/dtIHfdEnfVODQGviC6FHMi27LiivGnh77X6Lcg0CCYb+CRd3cpKbPuiLPulbcO1fFt6VSoEiMnJtX10saxDJr+MUME7+qJ8+yDVcOMlNH/RFnwJFNNXCh0ZcHP4mUFL+ki4dcqqAtbEZtr9JfHSRIGamkfi3imNfcpCLnOTOqQToiz4FWsNl8NEU+iJPpGRbg7IqgM8OFGLac59aZQlycDvkCDjPi9Vina4FLYq228E+7Kvcgx3k+lw4s8oZc9YggSJu9PObRtOvOHrR6n/C4DCfLAS2JJ3GxKeSrGpsqP1W2RZ7T5djvn+DAJcrwLrh0kYb2rIP+5KDXOQ8fL42QKCIpj6bG0ENxoFeglKqW6Tk2jelX4ItU8jjdxfgtdX7HL6PJ9payclDeYXYBQ41OgQE31nHNtrQln0yTQA5yPWdLCUCRR865q4BPpqDTndiT2Zlj5Tc+mXpBlw4YQTSLgE7My2I32PCluSzWBWTAYLvrGMbbWjLPuxLDoEiNHcz4OOG4Fc2/eWTm/jRLJtbSi7eFMcJ6flIlZEpSTOgnuA769hGG9qyj0ARcb/ivyH+H6dai8N+kbnMAAAAAElFTkSuQmCC"
            val iconSource = GlossomAdsUtils.decodeBase64(base64)
            val size = GlossomAdsUtils.convertDpToPixel(context, 15).toInt()
            iconSource?.apply {
                Bitmap.createScaledBitmap(this, size, size, true)?.let {
                    icon.setImageBitmap(it)
                }
            }
            icon.setOnClickListener {
                openPrivacyPolicy(it)
            }
        }
    }

    /**
     * Uses the second entry of the worker's prepared list as the end card image, records its
     * intrinsic size for layout, and wires taps to the landing page.
     */
    private fun setupEndCard() {
        // エンドカード画像の設定
        endCardView?.let { endCard ->
            try {
                sAdNetworkWorker?.preparedAdList()?.let {
                    // With one file or fewer, there is no end card image, but the click listener
                    // is still attached below.
                    if(it.size > 1) {
                        // 画像を取得してエンドカードに適用
                        val d = DrawableWrapper.createFromPath(
                            it[1].toString()
                        )
                        endCardWidth = d?.intrinsicWidth ?: 0
                        endCardHeight = d?.intrinsicHeight ?: 0
                        endCard.setImageDrawable(d)
                    }
                }
            } catch (e: Exception) {

            }
            // タップされた場合の処理を設定
            endCard.setOnClickListener {
                onLinkClick(it)
            }
        }
    }

    /**
     * Decodes both sound icons at 20 dp square and shows the button; its image is first set when
     * applySoundState() runs during player preparation.
     */
    private fun setupSoundButton() {
        val size = GlossomAdsUtils.convertDpToPixel(context, 20).toInt()
        // 比率を保ったまま小さく、スピーカーあり
        val iconOnSource = GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAEn0lEQVR4AV2Uc3AkWxSH79q2bdu2bduM0ZMOJy/mxMnaG07MP7JZTNaKs7ZRb95kZn7v3K5KL07V1xdV97s8zX6P7Ozs6gTj/Pz5s83nzz82fPz83fv9xy/n3r//dO7jx69eX7/+WPv27Y9WBCPkMZXIFQDVCVZY+Kr5uw+f/Z49f/312bOXeFxQhDt370nw+rPnL/H8xZvPb99/9iwvL29MyGM5/CN3PH/+eiSJXpWUPsHly9EIDgnWq4JUupCQEF1QUJBOpQrkdX10dAzKy5+R/NXTFy/eDiJkh7zk0tJnI0pKyv/NyMiCu7ub1sfHx0ASo6+vD+zs7ODm5obAwECoVCqjt5eXwcrKQpuWlo6i4tJvBQVlAwkurcY/7N69e00KCoufJyenwF60+8/H2xv/uLpi39492LljOy6cPw8fH28Igi0cHOxhamKCSxcvwszMRBsXF4+CguKShw8f1icY458HDx575uVdw9bNm7Q7d+zAhnXrsHTxYgQGBKCsrAw8NBoNlixaKIn5ZLm5uUhLS8OiBfO0Gs1NPHpU5EgwdutWcYvc3LyPgiDAy9PTcOb0aURERIAmwu+Rn68BPQTagYiioiLY24u4e/cudu/aqXd3c8f16/mv8/NLG9F2H66Ii0vAoYMH9Fqt1oi/Qq/Xg0d6ejroTPmkSE5OxqmTJ5GakoLQkBDjkkULDJmZ2bhz5/58lnfthjI0NAzmZma6ysEGg0HCaDQSBvBIIYmfn6+0Kn5BKSQ7deoUoqOj0a9n1wr+KvLybgh0yzlRfMmHDx3UVVRUgAcXUchyHjk5ORg9cgTu378PTw8PpKamIiI8HGq1Go0Z00VFRSEzK0fF6OojnZ2c+ZZ1FPI2ufR3YVZWFkaNGC4JPdzdpRXys46Pj+NnS+8zlI4iPZCp1SlOrkpX7N+3V4e/gmSyMCEhAWFhodJte9AKefvs2TM4TdsmYUUYHZtanWTNYmISFqtUwZgyfpzhypUrxtLSUnoCj0C5/Mf2k5KS4sgjjihJSRHGxhxJH4S3fiT5rYjVWeFr4+CB1fjOrgsr9/T8EOGY+XEbz5g65Ur4H9eL7pJgRY2UeOJhpU0XuOdSsaPYqFiO9L/XE1AMiEXrYmyOH+xxuQvzjI1T2UafJ6dqQqf5VTMG5zMpm9bRq3FShQoxDdHK8F5Mqr5WNzIWbS3dWxcQGPvIUxttlsg2mMLwaJi6aGdqQqO1y8cLAsyWFIoIeEPODZdmSKFMbrVgAkQiMP5RaIWLhAo9Hvv9MxQn89QRIw/jlfjYONeXC/i5bVnFx4j2zJvNJZ+vjmuNk/MlsXHBwgEg0eIiIOlnT3bc0bO3RlTnfPxUUZdtUbS8dmL2WRBEMh9Pj+K5/D6VVUFoHqQPX42cEmCkjOzw1PBtFzs+uvJimXnssUgoNGqnlnJ5DFoxPyTtbTF9tasxiOlvZHRrI2ZbaDW2NahZzK9k5VMXk0OGjEXC2GNs44IBzpsvX1HqsZEJa2DolhEwJzzOmn+L2XmKK17/ghrPc51ZwttWLBPDN9jjQnTvNWHiQn0SVuQ3MWpkeXTiJT5gLrrPvI1OJs2Ts1M5Ir4/tTptahjZsxYJPzlaUPl8lSwj36OHhIyrvb41V8Rv6P8Vh4bSN3pUj3x5/M3ncu+xu0K3DKGTUNnYTmBbjwzeSutZkuWbXeAqlGR6fdk/HwcT+XUhXS19rlOLoB+pLGqzlVZuA6uX3z7SZbh2ZPtxKlo08MkAkA4kXnA9cZPvg47OEJD+WavUkNk3UjFUOjczE7OZVuJnWc4KBu6HXT0+0Ww7JYuF5L1qJmVkbO5WJjsWwv8ZgAW8DgDXV2O+lTXn6oRUAw0KdWYJkr5UlGlHo6pY25IQjFlUPvWfB9MjvJWr60pURjOc0fGHM9s6Xro02ImA80ZbyBC4aM4+vjhJLYHxcxprxJi8HxPDVjFeD9nd/TNDmE0bM39Un6zAfXNUJ7SKT4zlDTZKMBR47msWZRdgHS+nq8jaGzDrzRlu/q93+BCfPV9Jq4PhJhFmr2BTqfkuPvGrWThH+zwN7OxXIfVXz6x3xtQL8o5U2VB/TTJ7v0q7z3L6bA9uIJ7zRQ73pQ3q9nLzEFz+ApPy47+D+MTX86X0FvD1AA+lPwwDpjxdD5mUUr0kjO2XVsjHIbXSUH/PZy1lMrVGd8/7cvcvHa+tVlO5O9MjA9DbtwC3lZpcdTHPeL1yF43nt4T5hVqYfvr/7aKOLz7BI3Q5bpKRrsB7Aq27rxy2XJStcU9HUZ5eBOUfk0m2F/OPH9FXrqIdUpOpyyo/P+fWKZI6N/a7dR5pMMoQNYlaVt43eFRPWF5lrpKaT6UxUcYe5s00Qz5FwXP+e3ujbiG8PmhFhv5yYtaecWCmNNKeETY9E4xCQxaSZ1B6udzaUuMGJ5RE5YF3hiOO51nTfsI3l0Yxn3z1hl+BW/eUW3zbtrdMIdnj+C7yuSBGFYJDV+jvbxDRzQfMP3VHj7YuMOuwZXe/Wnr3W8X7T75qRzq2Znj6qLgZ7IbMqJxjH8vItODJ3SvNbq5I4lHP/bCwKXaQmNa3dE4yMVEe3idn09bzwufN63qP7r5p1z31aPbr4o+0GwGrjUFE6onxvmM02H7ihdNs6z2pEOQ9eOZVqA6YM8vO33xTOP7dMdhCzEY31wA9NK5XDuf1HcZ1cf39WjGxm82dfqNF8f6S2vWfXybfUd7t/z3DN8dW8v11xK2t1hK+/hq+ccYDOAdl2pTIQ84DGo1c0umTF7Qtt1y7h2DG3D0JfbUy7vt/NKKVLvxMiUjoSDuSOpGMPvOY2SeedS2p+Mef/DN9KK9e3+ObjlGqnL+r1ZgHB7NqejLgU5HGrV6OsJRs3SXnGnm2rKhH3FbF1nO77RWmmkOTlsDfXqWrXTIvNq/Ppn0Yv0eWa1wNB2H0IKjFz1jyxcmuuQ/dznrX7x2tIYmVuXkBTY0GBBXbtOF3h7ssJtq8vjcrPWcuMHVIa2GGeTu/pVkHXEmSoX7zNC8gqbuqJNqlm4wjb/PdHqNa0Pnnj7bdOTHd2zVdOdJp6+D4uNPN56dXyMmUTkjWtsLnc4LfzAn+EJ0EAAAAABJRU5ErkJggg==")
        iconOnSource?.apply {
            soundOnIcon = Bitmap.createScaledBitmap(this, size, size, true)
        }
        // 比率を保ったまま小さく、スピーカーなし
        val iconOffSource = GlossomAdsUtils.decodeBase64(dc.`_̓ȏƒǑ`(1860961521))
        iconOffSource?.apply {
            soundOffIcon = Bitmap.createScaledBitmap(this, size, size, true)
        }
        // サウンドのアイコンの設定
        this.soundButton?.apply {
            visibility = View.VISIBLE
            // Each tap flips the state through toggleSound(), which updates icon and volume
            // together.
            setOnClickListener {
                toggleSound(this@AdfurikunInHouseNativeAd, it)
            }
        }
    }

    /**
     * Natural end of the video: the player is released, the sound control hidden, the end card
     * shown, and finish() marks the ad complete.
     */
    override fun onCompletion(mediaPlayer: MediaPlayer) {
        // 動画終了した場合リソースを解放
        releasePlayer()
        // サウンドアイコンを非表示に
        soundButton?.visibility = View.GONE
        // エンドカードを表示
        endCardView?.visibility = View.VISIBLE
        finish()
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // Returning true tells MediaPlayer the error was handled, so onCompletion() is not called
        // and the end card is not shown for a failed video.
        sAdNetworkWorker?.failedPlaying(what, extra.toString())
        return true
    }

    /**
     * savedPosition is 0 on first play, so this seek matters only when the player is rebuilt after
     * a pause.
     */
    override fun onPrepared(mp: MediaPlayer) {
        mediaPlayer?.seekTo(savedPosition)
        // 再生開始
        startPlayback()
    }

    override fun onSeekComplete(mp: MediaPlayer?) {

    }
}
