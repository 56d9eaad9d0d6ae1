/*
 * Plays a downloaded RTB video ad full screen in its own activity, then shows a close button and,
 * when the content has one, an end card. onCreate checks the file and builds the views. The
 * TextureView listener then calls prepareVideo once a surface exists. prepareAsync leads to
 * onPrepared, a seek to pausedPosition, and onSeekComplete, which switches on pause and resume
 * handling and starts the per-second countdown and the periodic played-time reports on one
 * main-thread Handler. Pause, resume, the skip dialog and surface loss all stop or restart that
 * same player and those two runnables, and every reporting call goes to the shared
 * sAdNetworkWorker.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnErrorListener
import android.media.MediaPlayer.OnPreparedListener
import android.media.MediaPlayer.OnSeekCompleteListener
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.TextureView.SurfaceTextureListener
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.WindowCompat
import com.xshield.dc
import java.io.FileInputStream
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker_Rtb
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieOptions
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsUtils
import jp.tjkapp.adfurikunsdk.moviereward.R
import jp.tjkapp.adfurikunsdk.moviereward.Util

/**
 * Implements the four MediaPlayer listener interfaces itself, so the single player built in
 * prepareVideo reports preparation, seeks, completion and errors straight back to this activity.
 */
class AdfurikunRTBAd : Activity(), OnPreparedListener, OnSeekCompleteListener, OnCompletionListener, OnErrorListener {

    /**
     * Seconds still left on the on-screen countdown. It starts at the video duration and drops by
     * one on each tick, and both tracking points and skip-icon timing are judged against it.
     */
    private var countdownSeconds = 0

    /**
     * Wall-clock milliseconds from System.currentTimeMillis. Their difference gives the elapsed
     * seconds that are reported and the delay left before the next played-time event.
     */
    private var playStartTime = 0L
    private var lastPlayedTime = 0L
    /**
     * Seconds between played-time events, read from the worker. Zero or less turns played-time
     * reporting off entirely, because no runnable is created and scheduling is skipped.
     */
    private var playedEventInterval = 0

    /**
     * Only stored here. A change schedules a video and end card resize; the value itself is not
     * read elsewhere in this class.
     */
    private var orientation = Configuration.ORIENTATION_PORTRAIT
    /**
     * Player position in milliseconds, saved when playback pauses. onPrepared seeks to it, so a
     * rebuilt player carries on where the old one stopped; a first start seeks to 0.
     */
    private var pausedPosition = 0
    /**
     * Kept so onPause and onResume can tell that the dialog itself paused playback. It is cleared
     * on cancel and on completion, so the next skip tap builds a new dialog.
     */
    private var skipDialog: AlertDialog? = null

    // UI Settings
    private var rootLayout: RelativeLayout? = null
    private var mainContentLayout: RelativeLayout? = null
    private var endCardView: RtbEndCardView? = null
    private var soundIcon: ImageView? = null
    private var countdownLayout: RelativeLayout? = null
    private var countdownText: TextView? = null
    private var closeButtonLayout: RelativeLayout? = null
    private var closeButton: ImageView? = null
    private var skipIcon: ImageView? = null
    private var privacyPolicyIcon: ImageView? = null

    // Runnable
    private var handler: Handler? = null
    private var countdownRunnable: Runnable? = null
    private var playedIntervalRunnable: Runnable? = null

    // Resource
    private var textureView: TextureView? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var mediaPlayer: MediaPlayer? = null
    private var soundOnBitmap: Bitmap? = null
    private var soundOffBitmap: Bitmap? = null

    // Play State
    private var seekComplete = false
    /**
     * completed is set in onCompletion and, once true, makes pause, resume, countdown scheduling
     * and click-through do nothing. seekComplete above is set on the first finished seek and must
     * be true before pausePlayback or resumePlayback act, so lifecycle calls that arrive before
     * the video is positioned are ignored.
     */
    private var completed = false
    /**
     * Marks that closeAd has already reported the close, so onDestroy does not report it a second
     * time.
     */
    private var closed = false
    /**
     * True when the content has no end card or there is no content at all. In that case the player
     * is kept instead of released when playback ends or the surface goes away, and the end card is
     * never set up, shown or resized.
     */
    private var endCardEmpty = false

    // Media State
    private var videoPath: String = ""
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Starts true and turns false in onCreate when the SDK-wide sound option is DISABLE.
     * prepareVideo reapplies it to every new or reset player.
     */
    private var soundOn = true


    /** Activity callbacks */
    override fun onCreate(savedInstanceState: Bundle?) {
        dc.`ɔǒ̏Ȍ`(this)
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.adfurikun_rtb_ad)
        Util.setOnApplyWindowInsetsListener(findViewById(R.id.rl_parent))
        // A null configuration falls back to portrait.
        orientation = resources.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT

        // Bind UI
        rootLayout = findViewById(R.id.rl_parent)
        mainContentLayout = findViewById(R.id.fl_main_content)
        endCardView = findViewById(R.id.rtb_end_card_view)
        soundIcon = findViewById(R.id.iv_sound_icon)
        countdownLayout = findViewById(R.id.fl_countdown)
        countdownText = findViewById(R.id.tv_countdown)
        closeButtonLayout = findViewById(R.id.fl_close_button)
        closeButton = findViewById(R.id.iv_close_button)
        skipIcon = findViewById(R.id.iv_skip_icon)
        privacyPolicyIcon = findViewById(R.id.iv_privacy_policy_icon)

        if (AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.DISABLE) {
            soundOn = false
        }

        // Show ad
        val dlVideoPath = sAdNetworkWorker?.rtbContent?.video?.dlVideoPath
        // The video must already be a local file. A null worker, missing content or a path that is
        // not a regular file reports a failure and closes the activity before any control is set
        // up.
        if (dlVideoPath == null || !dlVideoPath.isFile) {
            sAdNetworkWorker?.failedPlaying(errorMessage = dc.ǌƑˎˌ(-161506434))
            closeAd()
            return
        }

        videoPath = dlVideoPath.toString()
        // The TextureView is added now, but the player is only built once its surface becomes
        // available, so the handler and the setups below are in place by the time playback starts.
        setupVideoView()
        // Missing content or a missing end card counts as empty, which selects the keep-the-player
        // path in releasePlayer.
        endCardEmpty = sAdNetworkWorker?.rtbContent?.endCard?.isEmptyResource() ?: true
        // All delayed work (countdown ticks, played-time events, resizes) is posted on this
        // main-looper handler, so it runs on the UI thread.
        handler = Handler(Looper.getMainLooper())
        setupSkipIcon()
        setupCloseButton()
        setupPrivacyPolicyIcon()
        setupCountdown()
        setupPlayedInterval()
        setupSoundIcon()
        setupEndCard()
    }

    override fun onDestroy() {
        super.onDestroy()
        // When closeAd already ran, the close was reported there. Otherwise, for example when the
        // system finishes the activity, the close is reported and the SDK's playing state is
        // released here.
        if (closed) {
            return
        }
        sAdNetworkWorker?.adClose()
        AdfurikunSdk.releaseAdPlaying()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Disable back button
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            false
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        dc.`ɔǒ̏Ȍ`(event)
        // Consume all touches
        return true
    }

    override fun onPause() {
        super.onPause()
        // While the skip dialog is open, showSkipDialog has already paused playback and the dialog
        // buttons decide what happens next, so the lifecycle leaves playback alone.
        if (skipDialog?.isShowing == true) {
            // Do nothing
        } else {
            pausePlayback()
        }
    }

    override fun onResume() {
        super.onResume()
        if (skipDialog?.isShowing == true) {
            // Do nothing
        } else {
            // Passing true also sends a RESUME tracking event. resumePlayback itself does nothing
            // until the first seek has finished.
            resumePlayback(true)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The new orientation is stored, and the video and end card are resized 100 ms later
        // through scheduleVideoResize.
        updateOrientation(newConfig.orientation)
    }


    /** MediaPlayer callbacks */
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        // Seeks to the saved position (0 on first play) and starts at once. It is the finished
        // seek, in onSeekComplete, that switches on the countdown and pause/resume handling.
        this.mediaPlayer?.seekTo(pausedPosition)
        startPlayback()
    }

    override fun onSeekComplete(mediaPlayer: MediaPlayer) {
        // This runs on every finished seek, including the one after a rebuilt player is prepared,
        // so the worker's startPlaying is called again each time. resumePlayback(false) then
        // restarts the timers without a RESUME event.
        sAdNetworkWorker?.startPlaying()
        seekComplete = true
        resumePlayback(false)
    }

    override fun onCompletion(mediaPlayer: MediaPlayer) {
        // Both timers are cancelled first, and completed then blocks scheduleCountdown, so no tick
        // or played-time event fires after the end.
        cancelCountdown()
        cancelPlayedInterval()
        completed = true

        // Update UI
        soundIcon?.visibility = View.GONE
        countdownLayout?.visibility = View.GONE
        closeButtonLayout?.visibility = View.VISIBLE
        // The end card is shown and made clickable only when the content has one; otherwise only
        // the close button appears over the kept player.
        if (!endCardEmpty) {
            endCardView?.visibility = View.VISIBLE
            endCardView?.isClickEnabled = true
        }
        skipIcon?.visibility = View.GONE

        // Clean up media
        releasePlayer(true, endCardEmpty)
        sAdNetworkWorker?.sendDisplayedCloseButtonEvent()
        sAdNetworkWorker?.finishPlaying()
        skipDialog = null
    }

    override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        // The what code is passed as the error code and extra as the message text.
        sAdNetworkWorker?.failedPlaying(what, extra.toString())
        destroyAd()
        closeAd()
        // Returning true marks the error as handled, so MediaPlayer does not follow it with an
        // onCompletion call.
        return true
    }


    /** Private Methods */
    // Update UI state
    private fun updateOrientation(orientation: Int) {
        this.orientation = orientation
        scheduleVideoResize()
    }

    // Update sound state
    private fun setSoundOn(isSoundOn: Boolean, isSendTracking: Boolean) {
        // Updates the icon bitmap, the player volume and the stored flag together. Volume is 0.5
        // on both channels when on and 0 when off. Tracking is sent only for user taps, not when
        // prepareVideo reapplies the state.
        if (isSoundOn) {
            soundIcon?.setImageBitmap(soundOnBitmap)
            mediaPlayer?.setVolume(0.5f, 0.5f)
        } else {
            soundIcon?.setImageBitmap(soundOffBitmap)
            mediaPlayer?.setVolume(0f, 0f)
        }
        if (isSendTracking) {
            sAdNetworkWorker?.sendTracking(if (isSoundOn) RtbTrackingEventType.UN_MUTE else RtbTrackingEventType.MUTE)
        }
        soundOn = isSoundOn
    }

    // Apply round background
    private fun applyRoundBackground(view: View?) {
        // A null view is skipped. A corner radius far larger than these small views gives their
        // background fully rounded ends.
        view?.let { v ->
            v.background = GradientDrawable().apply {
                cornerRadius = 1000f
                setColor(Color.parseColor(dc.ǌƑˎˌ(-161535650)))
            }
        }
    }

    // Volume button event
    private fun onSoundIconClicked(view: View) {
        // Flips the current state and sends MUTE or UN_MUTE tracking.
        setSoundOn(!soundOn, isSendTracking = true)
    }

    // Termination events
    private fun onCloseButtonClicked(view: View) {
        // Player and timers are released by destroyAd before closeAd reports the close and
        // finishes the activity.
        destroyAd()
        closeAd()
    }

    // Skip
    private fun showSkipDialog(view: View) {
        // Opens only when no dialog is currently showing, so repeated taps do not stack dialogs.
        if (skipDialog == null || skipDialog?.isShowing != true) {
            // The dialog is built on the SDK's current activity rather than on this one. When that
            // is null, no dialog appears and playback keeps running.
            AdfurikunSdk.currentActivity?.let { activity ->
                val isJa = Util.getCountryCodeFromRegion() == dc.ʎɎǒˏ(785935335)

                // A region check picks between the _ja and _en string resources. The dialog is not
                // cancelable, so only the buttons close it: confirm sends SKIP and ends the ad,
                // cancel resumes playback.
                skipDialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog)
                    .setTitle(if (isJa) R.string.adfurikun_rtb_skip_dialog_title_ja else R.string.adfurikun_rtb_skip_dialog_title_en)
                    .setMessage(if (isJa) R.string.adfurikun_rtb_skip_dialog_message_ja else R.string.adfurikun_rtb_skip_dialog_message_en)
                    .setPositiveButton(if (isJa) R.string.adfurikun_rtb_skip_dialog_positive_btn_ja else R.string.adfurikun_rtb_skip_dialog_positive_btn_en) { dialog, which -> onSkipDialogConfirm(dialog, which) }
                    .setNegativeButton(if (isJa) R.string.adfurikun_rtb_skip_dialog_negative_btn_ja else R.string.adfurikun_rtb_skip_dialog_negative_btn_en) { dialog, which -> onSkipDialogCancel(dialog, which) }
                    .setCancelable(false)
                    .create()
                skipDialog?.show()
                // Pausing follows the show; pausePlayback does nothing before the first seek
                // completes.
                pausePlayback()
            }
        }
    }
    private fun onSkipDialogConfirm(dialog: DialogInterface, which: Int) {
        sAdNetworkWorker?.sendTracking(RtbTrackingEventType.SKIP)
        destroyAd()
        closeAd()
    }
    private fun onSkipDialogCancel(dialog: DialogInterface, which: Int) {
        // Sends a RESUME event. The reference is cleared afterwards, so a later tap builds a fresh
        // dialog.
        resumePlayback(true)
        skipDialog = null
    }

    // Countdown timer
    private fun setupCountdown() {
        applyRoundBackground(countdownLayout)

        // Set initial second
        val video = sAdNetworkWorker?.rtbContent?.video
        // Duration falls back to 5 seconds when the content has no video.
        val duration = video?.duration ?: 5
        countdownSeconds = duration
        countdownText?.text = duration.toString()
        countdownLayout?.visibility = View.VISIBLE

        // Countdown runnable
        countdownRunnable = Runnable {
            countdownSeconds--
            // Tracking
            video?.tracking?.let { tracking ->
                tracking.playedPoints?.let { points ->
                    if (points.isNotEmpty()) {
                        for (point in points) {
                            // Points with null or empty urls are skipped. A point with sec 0 would
                            // need countdownSeconds to equal duration, which no tick reaches
                            // because the counter drops before the check.
                            if (!point.urls.isNullOrEmpty() && countdownSeconds == duration - point.sec) {
                                sAdNetworkWorker?.sendTracking(point.urls)
                            }
                        }
                    }
                }
            }
            // Continue counting
            if (countdownSeconds > 0) {
                countdownText?.text = countdownSeconds.toString()
                scheduleCountdown()
                // Set the skip button when it is the time to skip
                val skipOffset = video?.skipOffset ?: 0
                // The skip icon appears once skipOffset seconds have played. With duration 30 and
                // skipOffset 5 it becomes visible when countdownSeconds is 25 or less; a zero or
                // missing offset never shows it.
                if (skipOffset > 0 && duration - skipOffset >= countdownSeconds && !completed) {
                    skipIcon?.visibility = View.VISIBLE
                }
            }
        }
    }
    private fun scheduleCountdown() {
        // The same runnable object is posted each time, so removeCallbacks in cancelCountdown
        // clears any pending tick.
        if (!completed) {
            countdownRunnable?.let { handler?.postDelayed(it, 1000) }
        }
    }
    private fun cancelCountdown() {
        countdownRunnable?.let { handler?.removeCallbacks(it) }
    }

    // Click through
    private fun onClickThrough(clickThrough: String, view: View) {
        // Taps on the video after completion do nothing. Before completion they open the
        // click-through URL in the external browser and send CLICK_VIDEO.
        if (!completed) {
            Util.openExternalBrowser(clickThrough)
            sAdNetworkWorker?.sendTracking(RtbTrackingEventType.CLICK_VIDEO)
        }
    }
    private fun onEndCardClicked() {
        // Handed to the end card as its click callback in setupEndCard; only the tracking event is
        // sent here.
        sAdNetworkWorker?.sendTracking(RtbTrackingEventType.CLICK_ENDCARD)
    }

    // Set media player
    private fun setupVideoView() {
        // Created in code and added to the main content layout. Its listener drives player
        // creation and release.
        val textureView = TextureView(this)
        this.textureView = textureView
        textureView.surfaceTextureListener = surfaceTextureListener
        mainContentLayout?.addView(textureView)

        // Click through
        val clickThrough = sAdNetworkWorker?.rtbContent?.video?.clickThrough
        // A click listener is attached only when the content has a non-blank click-through URL.
        if (!clickThrough.isNullOrBlank()) {
            textureView.setOnClickListener { view -> onClickThrough(clickThrough, view) }
        }
    }
    private val surfaceTextureListener: SurfaceTextureListener = object : SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            val previous = surfaceTexture
            // Stored before prepareVideo, which builds its Surface from surfaceTexture.
            surfaceTexture = surface
            prepareVideo()
            // A texture that a kept player still drew into is released once the player has moved
            // to the new one.
            previous?.release()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            // Do nothing
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            // The player is released here when an end card exists. prepareVideo rebuilds it on the
            // next resume or available surface. With no player drawing into the texture the view
            // releases it; a kept player still does, and it is released when the next one comes.
            releasePlayer(false, endCardEmpty)
            // When a kept player still exists, the texture stays referenced, and the false return
            // leaves its release to the next onSurfaceTextureAvailable.
            if (mediaPlayer == null) {
                surfaceTexture = null
            }
            return mediaPlayer == null
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            // Do nothing
        }
    }

    // Set video
    private fun prepareVideo() {
        // Needs both the view and an available surface; otherwise it returns and waits for
        // onSurfaceTextureAvailable.
        val textureView = textureView ?: return

        if (!textureView.isAvailable) {
            return
        }

        textureView.visibility = View.VISIBLE

        var fis: FileInputStream? = null
        try {
            val surface = Surface(surfaceTexture!!)
            // An existing player is reset to idle and reused with its listeners; only a newly
            // built player gets them attached.
            if (mediaPlayer != null) {
                mediaPlayer?.reset()
            } else {
                mediaPlayer = MediaPlayer()
                mediaPlayer?.setOnPreparedListener(this)
                mediaPlayer?.setOnCompletionListener(this)
                mediaPlayer?.setOnSeekCompleteListener(this)
                mediaPlayer?.setOnErrorListener(this)
                mediaPlayer?.setScreenOnWhilePlaying(true)
            }
            // Reapplies the current sound state to the player volume and the icon without sending
            // tracking.
            setSoundOn(soundOn, isSendTracking = false)
            val player = mediaPlayer ?: return
            // Android O and later take AudioAttributes; older versions take the stream type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
            } else {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
            // The player keeps its own reference once setDataSource(fd) returns, so the stream is
            // closed in finally whatever the outcome.
            fis = FileInputStream(videoPath)
            player.setDataSource(fis.fd)
            player.setSurface(surface)
            // Preparation is asynchronous. onPrepared carries on from here, and onError handles a
            // failed preparation.
            player.prepareAsync()
        } catch (e: Exception) {
            // Any exception in the setup above, including the early return path's siblings,
            // reports failure with the exception text and ends the ad.
            sAdNetworkWorker?.failedPlaying(errorMessage = e.toString())
            destroyAd()
            closeAd()
        } finally {
            try {
                fis?.close()
            } catch (e: Exception) {
                // Do nothing
            }
        }
    }

    // Endcard view
    private fun setupEndCard() {
        if (!endCardEmpty) {
            endCardView?.let { cardView ->
                val content = sAdNetworkWorker?.rtbContent
                if (content != null) {
                    cardView.setup(
                        content.endCard,
                        { onEndCardClicked() },
                        { sendEndCardInfo(content) }
                    )
                }
            }
        }
    }
    private fun sendEndCardInfo(content: RtbContent) {
        // Reports resource type and resource only when the content has an end card.
        content.endCard?.let { endCard ->
            sAdNetworkWorker?.sendShowDefaultEndCardInfo(endCard.resourceType, endCard.resource)
        }
    }

    // Skip icon
    private fun setupSkipIcon() {
        skipIcon?.let { icon ->
            // Set image
            val originBitmap = GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAAGQAAAAhCAMAAAAYqf65AAACmlBMVEX///8AAAD9/f3+/v78/Pz7+/vn5+fy8vLm5ub39/f19fX09PTo6Ojl5eX29vbz8/P4+PjT09NjY2PW1tZkZGTV1dU4ODjp6elxcXHR0dHx8fHu7u7Q0NDFxcXv7+9ycnLU1NTk5OS/v79zc3Pc3Nzw8PDf39/6+vrX19ekpKSurq7s7Oze3t6fn5/j4+NnZ2czMzPHx8fi4uLr6+uTk5O9vb3S0tLq6urh4eG4uLjGxsZDQ0NcXFyioqJlZWV2dnbg4OCamppCQkJGRkacnJyYmJiysrJAQEBISEisrKxra2uPj491dXWoqKilpaVHR0dwcHCwsLCNjY1FRUWOjo4/Pz9/f3+QkJB5eXnExMSCgoKtra1KSkqBgYFJSUnCwsL5+flvb2+UlJR8fHwxMTGqqqqenp6IiIgYGBibm5tZWVkXFxcGBgaDg4MsLCx3d3ft7e2KioqZmZlTU1PPz886OjonJydERETOzs4fHx+VlZW3t7ciIiIdHR3a2trY2NgHBweMjIw7OzttbW2+vr50dHQuLi4oKCinp6fNzc3JycmAgIDMzMx7e3skJCSLi4tPT08ODg68vLympqZdXFwjIyNQUFDZ2dmzs7NaWVnIyMi5ubm7u7tdXV1hYWF9fX1MTEwICAidnZ3Ly8ugoKC2trZiYWHi4eHBwcEcHBwNDQ20tLQPDw9sa2uhoaE+Pj45ODiSkpIgICCWlpZOTk4VFRVYWFiXl5fh4OACAgLKysrAwMBXV1doaGgvLy8wMDCjo6NgYGCpqalubm4DAwMyMjJfXl7o5+dWVlZeXV0qKio8PDx+fn49PT1ZWFhfX181NTWEhIQUFBSGhoYQEBC6urppaWl4eHiRkZHDw8NqampSUlJcW1sLCwudZbJwAAAExklEQVR4Xr2Wg7MkSxfEM8/pHuPatu21bdu2bfvZtm2bn83/5UX33J6eu3F3Y2Nf3JcxUZURUxO/yTqnugtPvj5+1qgB1Kzxc15CU0eBJ3MA5SlIH4c9tRhg5S5FRjFMGTAZYsIzChk+CAZQgsxp/UBUJMEqblHxpe5PLGMgFIeoYYUz1AG54w0oYrh8d2nMiBMi92Ev3CTiwrXsdKrRu74zvye3X8r1fIXZUVIBqCLSAhiwZKDijbALEWhFc/uyvLCp0JWc77epgnwyG9IvpfVYWF2KIpDGZwAVlE+sAURtyPPPheIQwfZ5r9BSWwSyk0ssiMLAAjIPogqo9t0c/xV+4oHhMASBFay2TfQ9TmoFxIJ0/c/jQAwkLSFTZq6bzs8LYGzgn5MgKqro7GnOhaqqKDQhkSCZZDdiZHtpMIt32xDvP8g78gBRQdfgOMTEBXKCH6j07Q5ARnBhEkw4BRQ40oS2eJtbOTkAiVemcjqnxiAp/JZckwQ1+yZ5gOszIbFiqw1B8P6iMkTTU6Mw64r8webupwvilRaEMli6lckQm9HZ82xy52QHksarB8j5DQC67kmAjCVLevvShgQQ3UEuQB6ZjpzHWD+U5MZ0J4ugm0uLFvKpWIUfGkdy8Tv8woEc5vojbMoXfOAmMVFEzln7UVcAMCzI4yInLIYFSUXOp+QdMxbdx5FhZwP9Z/hXjOUTHhiKKrLx5Zpd5BAHci+5eS85orL4wYQkOoEkMwpneGFBTgTrrWiKDhuSxUu5QPZZfuUc4g7yBZQd4SMQGDuY1gBkPspqF/IheXgvhzW/6nMgotDU10p/IrkqBzKGV9rIbsBEtg0p5CIAxhZe8vcWYScH56JyNrdFgMzxrAFgnuFUF0K++yJ5V1WKC4EACIQuZpF3Qdt4J/kvQKQXksXzUOhansqJtb9vFv87782VaWQyUEbmw0BwRR/IW2RKFcJ/8LgQiKEAKuawHjjIxkYuLoMacciUWNcVeiFQxSE6el9x1IKYCGS5kAPHr5JjvMBwt7vipyw8kl9Ax3Be3VBuDKEyvl0TAPhLOdu0Uwcnc2L7spKP/72FJ31oyIjtZqkL+WwT/7QMMBMPoyDvQm5kub94NtkD2cCFqPsLV0WADrIKOdM5txU4bfeCQlD0N7bDUtVm/h3+bUwZDiQPck58Cu/kP1sA6fNYEczktNK5hZvIa37IQesBmU9ei2C/fU7+QzaNnkT+LmAHkTb+PgRTTPiHcWgQF8ld9etIjrYh0YnkFD9EYCQmMXD5j7T05aIgoEM40w8cOsexSD939hhyTnHu1yQn1UIAgSeFQzRWnPZvVhdBSxaTrB7ttPCg1dmAocB1SRBsSd+fXFcOyxcUbxeFZPo8kuTzROAtZE3S0csVBhSWIh5f0DaKpJDPC6C2Y3cYgYYCAILy88XWBBvy3fcuxJFrFXFFre5yv1RncKyijwyBSsxh+A8JSVRE1Rrcd7yKiGUNRIdxDSAifV/8rlVR+yO9YFGgN8mPCZB+/pGbzdvIamu+iVT78wp/y3J1ITeWILqEMwDFravf28rNF0pt2IvblNj3rlu4QSoAuW3ZN8g9rb/BXbgpuTzUOYAKlaePw/GT+0b+Wg260WzZfT///xdL4xWenMFdsgAAAABJRU5ErkJggg==")
            if (originBitmap != null) {
                val targetBitmap: Bitmap = Bitmap.createScaledBitmap(
                    originBitmap,
                    GlossomAdsUtils.convertDpToPixel(this, 48).toInt(),
                    GlossomAdsUtils.convertDpToPixel(this, 20).toInt(),
                    true
                )
                icon.setImageBitmap(targetBitmap)
            }
            // Set click listener
            icon.setOnClickListener { view -> showSkipDialog(view) }
        }
    }

    // Sound icon
    private fun setupSoundIcon() {
        // Both bitmaps are scaled to a 28 dp square. They appear only through setSoundOn, which
        // prepareVideo calls for each player, and the icon is made visible and clickable even when
        // decoding fails.
        val intSoundSize = GlossomAdsUtils.convertDpToPixel(this, 28).toInt()
        val originOnBitmap = GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAEn0lEQVR4AV2Uc3AkWxSH79q2bdu2bduM0ZMOJy/mxMnaG07MP7JZTNaKs7ZRb95kZn7v3K5KL07V1xdV97s8zX6P7Ozs6gTj/Pz5s83nzz82fPz83fv9xy/n3r//dO7jx69eX7/+WPv27Y9WBCPkMZXIFQDVCVZY+Kr5uw+f/Z49f/312bOXeFxQhDt370nw+rPnL/H8xZvPb99/9iwvL29MyGM5/CN3PH/+eiSJXpWUPsHly9EIDgnWq4JUupCQEF1QUJBOpQrkdX10dAzKy5+R/NXTFy/eDiJkh7zk0tJnI0pKyv/NyMiCu7ub1sfHx0ASo6+vD+zs7ODm5obAwECoVCqjt5eXwcrKQpuWlo6i4tJvBQVlAwkurcY/7N69e00KCoufJyenwF60+8/H2xv/uLpi39492LljOy6cPw8fH28Igi0cHOxhamKCSxcvwszMRBsXF4+CguKShw8f1icY458HDx575uVdw9bNm7Q7d+zAhnXrsHTxYgQGBKCsrAw8NBoNlixaKIn5ZLm5uUhLS8OiBfO0Gs1NPHpU5EgwdutWcYvc3LyPgiDAy9PTcOb0aURERIAmwu+Rn68BPQTagYiioiLY24u4e/cudu/aqXd3c8f16/mv8/NLG9F2H66Ii0vAoYMH9Fqt1oi/Qq/Xg0d6ejroTPmkSE5OxqmTJ5GakoLQkBDjkkULDJmZ2bhz5/58lnfthjI0NAzmZma6ysEGg0HCaDQSBvBIIYmfn6+0Kn5BKSQ7deoUoqOj0a9n1wr+KvLybgh0yzlRfMmHDx3UVVRUgAcXUchyHjk5ORg9cgTu378PTw8PpKamIiI8HGq1Go0Z00VFRSEzK0fF6OojnZ2c+ZZ1FPI2ufR3YVZWFkaNGC4JPdzdpRXys46Pj+NnS+8zlI4iPZCp1SlOrkpX7N+3V4e/gmSyMCEhAWFhodJte9AKefvs2TM4TdsmYUUYHZtanWTNYmISFqtUwZgyfpzhypUrxtLSUnoCj0C5/Mf2k5KScPzYMQi2tsjMzJSeVBaVokJh7NGhtSEyIgqxsepZJIxpHBYW/mbDurV8Jn37Fk14iV30Hm/cuIHKc9Vobkj9vj4+dJt3oBBspafUvCbT79y+HSR8duLEiXqMPiwiIsrB28sb40cP186cNhWzpk9D9w5tJIGVpQUeP37Mtyu1RUpDSwsL3Lp1CzwtqU/r7+eP8PBIK4Ix/hFDQuoG+AcWmhw5ir7dO2unTBiPGVOnEJMlCadT6xaYPkVqY/bMGfz9STLToybw9wu4J4piTYKxCxcuVCMYHXRvd3ePj/v37cPAPj21Qwf0048ZOdw4bdJETCUmjR+LsSOHUznOOKhPTz2XHTxwgN6k+2tvpXdXQnLxDyNzdYK5uLj0VjorC2ysrLFo/nwMGdDP0Ld7lwpC16d7Z13fHl0raCIDz2mFoIDSRXlPqVR2JWQHr3DkjiNHjtRxdnS2s7UVXvK/yt7de7Bty1Zs27oVe/fsgamJKd208NzJwcl6xYoVNQl57N9Cefscc3PzBvYK+3miINpSqAQbIVBhq7ARRcfZpqam9QhGyGMq+R8L0w4eH/I0uAAAAABJRU5ErkJggg==")
        if (originOnBitmap != null) {
            soundOnBitmap = Bitmap.createScaledBitmap(originOnBitmap, intSoundSize, intSoundSize, true)
        }
        val originOffBitmap = GlossomAdsUtils.decodeBase64(dc.`_̓ȏƒǑ`(1860961521))
        if (originOffBitmap != null) {
            soundOffBitmap = Bitmap.createScaledBitmap(originOffBitmap, intSoundSize, intSoundSize, true)
        }
        soundIcon?.let { icon ->
            icon.visibility = View.VISIBLE
            icon.setOnClickListener { view -> onSoundIconClicked(view) }
        }
    }

    // Close button
    private fun setupCloseButton() {
        // The whole rounded layout, not just the 24 dp image inside it, is the click target that
        // ends the ad.
        applyRoundBackground(closeButtonLayout)

        // Set image
        val origin = GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAE6UlEQVR4Xu2aV88dNRBAT+hNPPB/QhUgRA0CQu+htwgEAhIQoSMQvfeS0JtAIET9R4gHegk6sEaXq7u7Htv7RZ++69e1xzPH41l7POtY423dGrefJYClB6xxAsstsMYdYBkES7bAAcB24FDgKeDmXehFuwGPABcDXwJnAj9G9IkC2B/4HFg/M4kQrgJ2RiZu0FfjXwLOm5H1HXAs8FOu/AiA/YDPgEMWCH8WuHwFIWj8K8A5C3T5toPwcw6EXAAa/ylw2IDQF4BLVgDC7sCrwFkDunwDHAeMQsgBsG9n/OEZRF/u9uNfGX1Lumj868AZGYO/Bo4fg5AD4H3g5IwJU5fXgAuA1hD26ILvaQFd3gNOHeqfA+B3wMkj7Q3gfODPyKCBvs7/JnBKUJ7B0MDd23IAGGld0WhTYYNULYQ9gbeCXph0fRq4ohZAieulOd/pgtUfUXpdf41/G9hQMN5YoRcObsUcD3Bug49ufXqBIu5Dg1YUwl6AAE8smNNf5EVjxis3F0CCMPb76dP1Q2AjYDzJaRovOKN4tLllN+UYHwVg/6EDyJiiHwNG8N9GOu4N+OfxRBdtzwOXRs4iEQ9IygjhxW5/RRX0MGUk/7VnoMbrLcdEBQPPdAEvdCQvAZA8QdoXFijqXcKgNg9hH+Aj4OgCmcX3kVIAaft4B3C/RdsXwEnAL91AT5tukSOjgoDHgWsKxv0zpAZAGi/9ywoU8PqaIvwnwBEFMrwKby4Y99+QWgAJwhNjB44eJT2vq0POPWNexEPADTXGt/CA2fkfA66uVShz/APATZl9B7u18IDZCR4Grmuh2ICMe4FbWs3RGoB6PQhc30rBOTl3AVtbyp4CgPrdD9zYUlFgG3B7Y5nVf4Ehfe5pmDDVcAE0b1N5QFL0TmBLpdaOv7tSRu/wqQE48R3AbYUG3AroSZO1qQF4bzBZWpJQ0Whvdub8Q+f7CK0pASjbS1Op8ckOZXjcngTCVACU68qXXJYWLeBkKfcpACjTm6IZmZZtEgitAUxlfAIZTniMrUBLAMp6rgtaY/PWfHcOb59NYkIrAMopzQ2UwGj2FtkCgDJMR/kuGG0+pdlK/hRFKbB5BWsB1BifUtfqVJpj9OHjyprtUAPAsSpgFjbaTK/7i0yPFove+nNlmpESQlErBeC40lRY3+OpENwS5xZYUgyhBIBjnuwKIqK6jr0c10BQJytVQi0KoMZ4n9YsZxl7Nq95fDE3GUrLRQFIefC1tQe/RVW69pjxabgQjBNnh5bz386hNHkEQKnxOzrjo8/kQnDLDJXC9PExQXttDrxcAKXG19YI+CotBMvfou3RnARtDoD7ClPQFjXowtGVnzc0Uhc0P3Y0iZoD4AfgwCB+ixp03Vrj07SlEL4HDhrSPQfAB8EKDYsadNlWxs9CiBZpqIt1Cb0tB0BOjWCa4N3O+Gg1SK6D6Qn+UQaN6oR9BZzQokxOeUNVokn50lKYXONnPcE/y1C5XFaNoAJzPCBNbLmZpbIHL9DYig7rh6Za+fkpLdwSwqIawOwq0SgA+y8qljZG6JIrZXyCsah2cNJi6TSx5fK6+1HdfvRWl1v8FHX3sf5CMFdoPaKVJ26L7ErxEg+YVcgavl1l+DwYT425x+z/jY3EgLHVWJXflwBW5bI1VHrpAQ1hrkpRSw9YlcvWUOm/Aa812kErBGjPAAAAAElFTkSuQmCC")
        if (origin != null) {
            val size = GlossomAdsUtils.convertDpToPixel(this, 24).toInt()
            val target = Bitmap.createScaledBitmap(origin, size, size, true)
            closeButton?.setImageBitmap(target)
        }

        // Set click listener
        closeButtonLayout?.setOnClickListener { view -> onCloseButtonClicked(view) }
    }

    // Played interval
    private fun setupPlayedInterval() {
        // A missing worker gives 0, which disables played-time reporting.
        playedEventInterval = sAdNetworkWorker?.playedEventInterval ?: 0
        if (playedEventInterval > 0) {
            // Both stamps start equal, so the first scheduled event waits one full interval.
            playStartTime = System.currentTimeMillis()
            lastPlayedTime = System.currentTimeMillis()

            // Create a runnable to be used to send the played interval event
            playedIntervalRunnable = Runnable {
                // Each run stamps the time and reports whole seconds since setup (10 500 ms gives
                // 10), then posts itself again one full interval later.
                lastPlayedTime = System.currentTimeMillis()
                val elapsedTime = (lastPlayedTime - playStartTime) / 1000
                sAdNetworkWorker?.sendPlayedIntervalEvent(elapsedTime.toInt())
                playedIntervalRunnable?.let { runnable ->
                    handler?.postDelayed(runnable, playedEventInterval * 1000L)
                }
            }

            // Send the first played event immediately
            sAdNetworkWorker?.sendPlayedIntervalEvent(0)
        }
    }
    /**
     * The delay is the part of one interval not yet covered by lastPlayedTime minus playStartTime.
     * With a 5 s interval and no event sent yet, timeSpent is 0 and the delay is 5000 ms; once
     * timeSpent is 12 000 ms the delay is 0, so an event fires right away on resume.
     */
    private fun schedulePlayedInterval() {
        if (playedEventInterval > 0) {
            if (lastPlayedTime > 0) {
                playedIntervalRunnable?.let { runnable ->
                    val timeSpent = lastPlayedTime - playStartTime
                    val nextTime = playedEventInterval * 1000L
                    val delayTime = if (timeSpent < nextTime) nextTime - timeSpent else 0L
                    handler?.postDelayed(runnable, delayTime)
                }
            }
        }
    }
    private fun cancelPlayedInterval() {
        playedIntervalRunnable?.let { handler?.removeCallbacks(it) }
    }

    // Privacy policy icon
    private fun setupPrivacyPolicyIcon() {
        // The return inside let is a non-local return that leaves setupPrivacyPolicyIcon.
        privacyPolicyIcon?.let { icon ->
            // Hide the icon when there is no opt-out URL
            val url = sAdNetworkWorker?.rtbContent?.optOut?.url
            if (url.isNullOrBlank()) {
                icon.visibility = View.GONE
                return
            }

            // A valid opt-out uses the downloaded image. Otherwise an embedded image at 20 dp is
            // shown.
            val isValid = sAdNetworkWorker?.rtbContent?.optOut?.isValid ?: false
            val size20dp = GlossomAdsUtils.convertDpToPixel(this, 20).toInt()
            val maxSize = GlossomAdsUtils.convertDpToPixel(this, 200).toInt()
            var intrinsicWidth = size20dp
            var intrinsicHeight = size20dp

            if (isValid) {
                // 画像取得
                val path = sAdNetworkWorker?.rtbContent?.optOut?.dlImagePath?.toString()
                val drawable = Drawable.createFromPath(path)

                // 画像サイズ調整
                drawable?.let { img ->
                    val scaling = if (img.intrinsicWidth <= maxSize && img.intrinsicHeight <= maxSize) {
                        if (img.intrinsicWidth > img.intrinsicHeight) {
                            size20dp.toFloat() / img.intrinsicHeight
                        } else {
                            size20dp.toFloat() / img.intrinsicWidth
                        }
                    } else if (img.intrinsicWidth <= img.intrinsicHeight) {
                        maxSize.toFloat() / img.intrinsicHeight
                    } else {
                        maxSize.toFloat() / img.intrinsicWidth
                    }
                    // A zero factor keeps the 20 dp default size.
                    if (scaling != 0f) {
                        intrinsicWidth = (img.intrinsicWidth * scaling).toInt()
                        intrinsicHeight = (img.intrinsicHeight * scaling).toInt()
                    }

                    // アイコンに設定
                    icon.setImageDrawable(img)
                }
            } else {
                GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAYAAACM/rhtAAAL90lEQVR4AbVZBVRcSdPtz2Xdd+PuLkRxIkjcBYisu7tr3D24hfBj6x53wbLEE2zCMMjgMsLcv+4H6cNGyGqfcx8v3dW37uuuapmoX1IA/FXwN4EiQkN3/ttoLHIrLja/UVJamlBaWppqNpeWlJSY6wm+s45ttKFt6M6d/xYoglyNnOpGuKHBsWPH/iFQxLlzOT2KikqWlZjNF0rLKlBsrsaZC4XYe/gCEr9KQ0T8YRB8Zx3baENb9jFJX3IIFKG5m8F1G/iFjVCnT+e2MJmKNsnIWMsq6rDn0HksWr/DMfHJeNs/xkdalXuYXeBQnmEg+M66v0sbbWjLPuxLDnKRU6D9/NoR1NOZYzAGlJSUmkke/0UKpj2dYFWjw+1qbISjx/RojAjYBrd5sXCbfwWkjm20oS37sC85yEXOHIMpQKAI7fMKNCvuUn5RkMVaj4PHL2LOC0lW5RLm6Dw1Gs6BsXBtFDBk7jY4XQdsow1t2Yd9yUEucpKbPgSKoO9mBcaJgUBJ+YvRVPKVxQZExh+xqTER9naTo+AuIzMyIJaOfxPYlxzkIie56YO+6FOgNVyGfmkaB/nSoaq2Hos27rAo1zAHiV1kFJzmaGe/GeQgFznJvVh80Bd9ChRBLVeOoK7MkyGvs6FB3Mgwh8eC7Rjmr6fsDwG5yEluNTIU9EWf9C24SqBO9xxDsX+NxYEITqtbgzgS/pmgD/qiT/q+mGMKEGhNWm2KpL2xuMy871iWxEe4ncEtX9mELAZDBcP8G8B/E1c5ZZ22E8zVYH+2yTQTl+0aEkmNDbfTt0k0UItAUZvOHEOBeVNRuRWzn0+ytpcgdg7UMddANicaTrMi0GdqGPpPD8eQ2ZFSH32FSNrFYPDsKPSbHi62oegzJUQQzL8YMD0Uw2dHwDUgCi4B0eyPwWLPmOwgPumbGqhFoKiND5V5ztjDWFRui/08Dco1tN59/nYtjk6dxOGgGWHoNG4j+k9aj57j16P7hC0UfIXIBnEDRUj/yZvQZ/xa9PZbRaCX4AGvFVD9l0J1FDivxYjZ4RjpL9yzo5nd9O2ghoLiCis1CZTiw2AqW2Yqs2Pq04nWrlOjMKLJUkIBznMjofqtwLc/psi2VYkCkxlvL0oQJ+vgHBCtp2u4TGn3KWEYHRiMs+cNKCouQ76xWCM7x4j0E+fx5bdH8PpHEnu9FuNfozYIf4SEQDToe6os5tRCTQKluPHnF1Vc+OFAFrjac2qbTtkI/2i089sC38CNqK6uxeVy+NgpqA6L4CLk/AjaU2CnCcHwCdyMqqoaNFfq6+txIvMiZj++VTJ5NUWKrxjREGanFmriAUNlGUvdjOY6fLBup0MC1cF4EGc69twkXlTnpYiO2wkWu90OFgqY9ehmPOC9CcPl653kYxoEBmGs/wbZysrAUlxciu0JO5D42V589+MxikJtbZ0WWlFRhSdfjYByXQvP+dGSoGEOaqEmalOGwuo38opsGP9Egq1n496qA54jMzMUasRSXMy6BBabzQa7fD1LXOIeqDaL4RYYJbEXrQV6U6C5HCxZ2Zeg1PNQ934A1f4TmdaP8eCzQTh5OluLzDOYcJfHcgyeHoLe0yNBLXnFNlCbMhRXJ6SdLcOtcvIYTnFNRo+ZpoavwTuL4sApYdl3IBU5uUaw5OQV4Fa3ZRgwLRhD51BgtBZobhRI294+y+A8Kxiu/uFwnhMmnKugur8v4vO1yKCI70T8CnjMi8Et4yOsaWdLKTBBGYpqUr87kAvlEWp3bbKdMa5c/COhWnyC/Yd+0kSPP78OX393ECwOhwPvLfk/qMGr5GOiwEDvNP5qgS09l2HgtBAM4WowKwqjF0RJ/C7G8nVJmjct4zxUjyXwnCdt7iF2aqI2lWuqLon5/CcKdLjq5YXxFI22vpvhG7ABZeWVYCkwFUPd+RI+WBKjiQ8clr73fyyjEyGjGCUCt14lsJXXci49HOWGxVnsWnpvBGO4sqoaLIZLhejsvQoj5oSLlhAHNVGbyjHV1G/dfhzKKxSu82MZ7A3JEcivXIqI2B1aTNJnEnPqMahur+tpLpcgn7xwI9r4boKzrGkdmxM4tzHb5W/HcVvgPXedtjMVmjF08tqGmB8VAmqiNpVdUFu/5X8CwxyXBTI5hs0Kgxq0GOcuGMBisVrx4ZJITF+wAl5TP8YPOw5r4cxw1XEJPAIj0YGOmx9BERiFVj6bMPWhjcximvFciB6+q2SnCedgOagpu0AEyqMk6vNMKM/QegrUySEr/esfxurk4PLC5aGuzoJagfyVuoa2bBFxs+tSDJkRjM7jKXD9zwS28GQihcCpMQY9GGdOK/Du4u1gHLP8dPIiVN/GGPQMqY+WKaY2lV1oSf16fx4FMkmgk6PdIuzZn6GTofniADNdDV2FPpO2YOzcnwvs5bMczrND4C4j7BYQgd4TN0Op15GSdlYzxCZI+HRaitELYxiDdmqiNpVlqks4eroCd0lqc5lhcnCafCQ5eBtjKS2twKoNiVi6JlEyLxkrN3wqiRKLz77cpx0w09UDH6HfpI0icN0V6+ArUF0WQXVdCtXyE9zmsghff3+EH675PWauQxfZ350DYnDXhAgrNVGbOptf++Z5E+Ani2OPaVHwmh8jybEMYTE/auc796Q2LLaDl8s0rIAauBLqro/l3x+gSHYKFma6X+B6qBEr4BewXgSW6cxfujoOqzd9itDo7/HdjmPcl9mkQ+eTlYlQ/VfICEehx7RIjBMt1HS+wPKGOpVX6XaxsB5vr9nt+IePJAq3tqErZefI19P7hsSicluD0fOjwHYXydaxCyKh2izCjt2p2llM/G4o9QEmLtgIZveNirGgRNbReKgByzFSlpeRMnp/9Q5zUAs1ncqqdFM8LJwzWi58sTcPt/uF2+/0DcaL7yXozf7MuTwo15UYJFnIIGcSDZY45TFJuW7AS+9tB235IafO5MoIroR34BZw2bDZ7KipqQOTqrqmFgyZPFnvjhw/jS1h36K7zyqoIavkoBCOwZI8IwO3cS+2f7HXAGoKDc36t5KHOmWoW3ahGJj0VKK19fhQTHgkCg+/vA0PvRgFvwUh6D4xqPGAqs99DYfNmRLwkhRzngoHbRe+KKdmyeSBU7ci4JlILHw+HPOfCQHh/0QQGNftRkt4tJd47L4cvScHgQnJMyTPAN0lxKiBWs7k1y0TKMXHocySHqeNVltIMneU4HonEfOfsVtxm/cWdJscwh3imqdn1jnNikSrcUG4VWzv9g3CQBE9SNDCT+rGbMZtYzbi1tEbcffYTdxluNxQlGwE0eDWSA5+uOxi3OIcocmZOFNgs1KTQOl7aGZu3abzRcD055Kt3aZEymWGV0NueRTS/P2Dds4C/uWRn+C7hnAQ5OJu0vRO4sT+vNSLT/qmBmoRKGrTl6Z9p4tanLpkN3910AjlHWbnkjOU100trBnQEe2ugNMVuNZFiz54gqfPrw8WgBr2pRS1EChqa7x24h8ClXKx1j+3ElgXm2bjhu02/8+/dtIHfdEnfVODQGviC6FHMi27LiivGnh77X6Lcg0CCYb+CRd3cpKbPuiLPulbcO1fFt6VSoEiMnJtX10saxDJr+MUME7+qJ8+yDVcOMlNH/RFnwJFNNXCh0ZcHP4mUFL+ki4dcqqAtbEZtr9JfHSRIGamkfi3imNfcpCLnOTOqQToiz4FWsNl8NEU+iJPpGRbg7IqgM8OFGLac59aZQlycDvkCDjPi9Vina4FLYq228E+7Kvcgx3k+lw4s8oZc9YggSJu9PObRtOvOHrR6n/C4DCfLAS2JJ3GxKeSrGpsqP1W2RZ7T5djvn+DAJcrwLrh0kYb2rIP+5KDXOQ8fL42QKCIpj6bG0ENxoFeglKqW6Tk2jelX4ItU8jjdxfgtdX7HL6PJ9payclDeYXYBQ41OgQE31nHNtrQln0yTQA5yPWdLCUCRR865q4BPpqDTndiT2Zlj5Tc+mXpBlw4YQTSLgE7My2I32PCluSzWBWTAYLvrGMbbWjLPuxLDoEiNHcz4OOG4Fc2/eWTm/jRLJtbSi7eFMcJ6flIlZEpSTOgnuA769hGG9qyj0ARcb/ivyH+H6dai8N+kbnMAAAAAElFTkSuQmCC")?.let {
                    icon.setImageBitmap(Bitmap.createScaledBitmap(it, size20dp, size20dp, true))
                }
            }

            // The computed size, or the 20 dp default, is applied, and the icon is pinned
            // bottom-start with 16 dp margins.
            icon.layoutParams = RelativeLayout.LayoutParams(
                intrinsicWidth, intrinsicHeight
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                marginStart = GlossomAdsUtils.convertDpToPixel(this@AdfurikunRTBAd, 16).toInt()
                bottomMargin = GlossomAdsUtils.convertDpToPixel(this@AdfurikunRTBAd, 16).toInt()
            }
            icon.setOnClickListener {
                openPrivacyPolicy(it)
            }
        }
    }
    private fun openPrivacyPolicy(view: View) {
        // An empty string is used when the URL is missing, though the icon is hidden in that case.
        val url = sAdNetworkWorker?.rtbContent?.optOut?.url ?: ""
        Util.openExternalBrowser(url)
    }


    /** Media lifecycle */
    private fun startPlayback() {
        mediaPlayer?.let { player ->
            if (!player.isPlaying) {
                scheduleVideoResize()
                player.start()
            }
        }
    }

    private fun pausePlayback() {
        // Before the first seek, or after completion, nothing happens and no tracking is sent.
        if (completed || !seekComplete) {
            return
        }

        // Pause player
        cancelCountdown()
        cancelPlayedInterval()
        mediaPlayer?.let { player ->
            if (player.isPlaying) {
                player.pause()
                // The position is saved only when the player was actually playing; otherwise the
                // previous value stays.
                pausedPosition = player.currentPosition
            }
        }

        // Tracking
        sAdNetworkWorker?.sendApplicationStateEvent(false)
        sAdNetworkWorker?.sendTracking(RtbTrackingEventType.PAUSE)
    }

    private fun resumePlayback(isSendTracking: Boolean) {
        if (completed || !seekComplete) {
            return
        }

        // Resume player
        cancelCountdown()
        cancelPlayedInterval()
        scheduleCountdown()
        schedulePlayedInterval()
        if (mediaPlayer != null) {
            startPlayback()
        } else {
            // The player is null after onSurfaceTextureDestroyed released it. prepareVideo
            // rebuilds it, and onPrepared seeks back to pausedPosition.
            prepareVideo()
        }

        // Tracking
        sAdNetworkWorker?.sendApplicationStateEvent(true)
        if (isSendTracking) {
            sAdNetworkWorker?.sendTracking(RtbTrackingEventType.RESUME)
        }
    }

    private fun releasePlayer(isCompleted: Boolean, isDisableEndCard: Boolean) {
        // Returning early when there is no end card keeps the player. destroyAd passes false, so
        // it always releases.
        if (isDisableEndCard) {
            return
        }

        mediaPlayer?.let {
            it.reset()
            it.release()
        }
        mediaPlayer = null
        // The TextureView is hidden only on completion or destroy; after surface loss it stays so
        // that a new surface can arrive.
        if (isCompleted) {
            textureView?.visibility = View.GONE
        }
    }

    fun destroyAd() {
        // Cancels the timers and drops the handler, so later posts such as resizes do nothing. It
        // then releases the player unconditionally and drops the bitmaps. Exceptions are swallowed
        // so that callers still reach closeAd.
        try {
            cancelCountdown()
            cancelPlayedInterval()
            handler = null
            countdownRunnable = null
            playedIntervalRunnable = null
            // destroyDrawingCache is called only below Android P.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                textureView?.destroyDrawingCache()
            }

            releasePlayer(true, false)
            surfaceTexture = null
            soundOnBitmap = null
            soundOffBitmap = null
        } catch (e: Exception) {
            // Do nothing
        }
    }

    // Close the ad
    private fun closeAd() {
        // Set before finish so that onDestroy skips a second close report.
        closed = true
        sAdNetworkWorker?.adClose()
        AdfurikunSdk.releaseAdPlaying()
        finish()
    }

    // Video resize
    private fun scheduleVideoResize() {
        // Waits 100 ms. Does nothing once destroyAd has cleared the handler.
        handler?.postDelayed({
            resizeVideo()
        }, 100)
    }

    private fun resizeVideo() {
        try {
            // Get the size of the display
            val displaySize = Util.getDisplaySize(this)
            val displayWidth = displaySize.x
            val displayHeight = displaySize.y

            // The content's dimensions are preferred. The player's own dimensions are used only
            // when the content reports zero or less.
            videoWidth = sAdNetworkWorker?.rtbContent?.video?.media?.width ?: 0
            videoHeight = sAdNetworkWorker?.rtbContent?.video?.media?.height ?: 0

            // When the video size from the ad content is invalid,
            // obtain the width / height set to the media player and set the size using it
            if (mediaPlayer != null && (videoWidth <= 0 || videoHeight <= 0)) {
                videoWidth = mediaPlayer?.videoWidth ?: 0
                videoHeight = mediaPlayer?.videoHeight ?: 0
            }

            // If the display size is more than 0 and the video size is more than 0,
            // resize the video according to the size of the display and the size of the video
            if (displayWidth > 0 && displayHeight > 0 && videoWidth > 0 && videoHeight > 0) {
                // The scaled size is centred, and it is applied only while a player exists;
                // otherwise the view keeps its current layout.
                val size = Util.convertMoviePlayerSizeByScreen(displayWidth, displayHeight, videoWidth, videoHeight)
                val layoutParams = RelativeLayout.LayoutParams(size.x, size.y)
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                if (mediaPlayer != null) {
                    textureView?.layoutParams = layoutParams
                }
            }
            // The end card is resized to the display even when the video size is unknown.
            if (!endCardEmpty) {
                endCardView?.changeSize(displayWidth, displayHeight)
            }
        } catch (e: Exception) {
            // Do nothing
        }
    }

    companion object {
        /**
         * A shared static slot read throughout the activity. When it is null at onCreate, the
         * video path resolves to null and the activity closes at once, and every other worker call
         * is skipped through the safe calls.
         */
        internal var sAdNetworkWorker: AdNetworkWorker_Rtb? = null
    }
}
