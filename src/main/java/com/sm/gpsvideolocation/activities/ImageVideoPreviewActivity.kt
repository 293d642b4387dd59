/*
 * Previews one media file whose path comes from the launch intent, as a Glide-loaded image or as a
 * VideoView with a play/pause button, seek bar and time label. onCreate calls init, which reads
 * the path, and setupMedia picks the branch with isVideoFile. For video, the prepared callback
 * sets the seek bar range to the duration in milliseconds and parks the player at 10 ms. While the
 * video plays, a runnable on the handler re-posts itself every 10 ms to copy the player position
 * into the seek bar and label. Play clicks, seek-bar touches, completion and onPause start or stop
 * that loop by posting or removing the runnable.
 */
package com.sm.gpsvideolocation.activities

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.VideoView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.sm.gpsvideolocation.R

import ids.ViewIds

import base.BaseActivity

import listeners.CompletionListener

import app.dialog.AppConstants
import app.dialog.applyEdgeToEdge
import app.dialog.applyStatusBarInset
import app.dialog.isVideoFile
import app.dialog.shareMediaFile

class ImageVideoPreviewActivity : BaseActivity(), CompletionListener {
   
    /**
     * Set once in init from the intent extra and read by setupMedia, the video player and the
     * share button.
     */
    private var mediaPath: String=""
    /**
     * Built while the activity is constructed on the main thread, so the progress runnable runs on
     * the UI thread and may touch views.
     */
    private val handler = Handler()
    // Refreshes the seek bar and time label every 10 ms while the video plays
    private val progressRunnable = object : Runnable {
        override fun run() {
            // Once the activity is finishing the runnable stops re-posting itself, which ends the
            // loop.
            if (!isFinishing) {
                updateProgressViews()
                handler.postDelayed(this, 10)
            }
        }
    }

    private fun init() {

        val layoutImage = findViewById<RelativeLayout>(ViewIds.rlContainer)
        applyStatusBarInset(layoutImage)
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        applyEdgeToEdge(this, toolbar)


        val decorView = window.decorView
        // These flags let content draw beneath the status bar and request dark status bar icons.
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        decorView.systemUiVisibility = uiOptions

        val title = findViewById<AppCompatTextView>(ViewIds.tvTitle)
        title?.text = ""
        // The !! throws if the intent lacks the previewPathKey extra, so the activity cannot open
        // without a path.
        mediaPath = intent.getStringExtra(AppConstants.previewPathKey)!!
        setupMedia()

        val ivBack = findViewById<AppCompatImageView>(ViewIds.ivBack)
        ivBack?.setOnClickListener { v: View -> onBackClicked(v) }

        val ivShare = findViewById<AppCompatImageView>(ViewIds.ivShare)
        ivShare?.setOnClickListener { v: View -> onShareClicked(v) }
    }

    /**
     * Minutes are not zero-padded and hours appear only when nonzero. For example, 3,725,000 ms
     * gives hour 1, minute 2 and second 5, so "1:2:05", while 65,000 ms gives "1:05". The nullable
     * return type is never null here.
     */
    private fun formatTime(milliseconds: Long): String? {
        val hour = (milliseconds / (1000 * 3600)).toInt()
        val minute = (milliseconds % (1000 * 3600) / (1000 * 60)).toInt()
        val second = (milliseconds % (1000 * 60) / 1000).toInt()
        var str = ""
        if (hour > 0) {
            str += "$hour:"
        }
        str += "$minute:"
        if (second < 10) {
            str += "0"

        }
        str += second
        return str
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    private fun onShareClicked(view: View) {
        shareMediaFile(mediaPath)
    }

    private fun initVideoPlayer() {
        val videoView =findViewById<VideoView>(ViewIds.videoView)
        videoView.setVideoPath(mediaPath)

        videoView.setOnPreparedListener { mediaPlayer: MediaPlayer ->
            onVideoPrepared(
                mediaPlayer
            )
        }

        videoView.setOnCompletionListener { mediaPlayer: MediaPlayer ->
            onVideoCompleted(
                mediaPlayer
            )
        }
        setupSeekBar()
        findViewById<AppCompatImageView>(ViewIds.ivPlayPause)
            .setOnClickListener { view: View -> onPlayClicked(view) }
    }

    /**
     * The duration is in milliseconds, so seek bar progress and VideoView positions share one unit
     * throughout.
     */
    private fun onVideoPrepared(mp: MediaPlayer) {
        if (!isFinishing) {
            findViewById<VideoView>(ViewIds.videoView)?.pause()
            val seekBar = findViewById<AppCompatSeekBar>(ViewIds.seekBar)
            seekBar.max = mp.duration
            val textViewTotalTime = findViewById<AppCompatTextView>(ViewIds.tvTime)
            textViewTotalTime.text = formatTime(mp.duration.toLong())
            // Parks at 10 ms, the same position onVideoCompleted rewinds to.
            findViewById<VideoView>(ViewIds.videoView)?.seekTo(10)
        }
    }

    /**
     * Stops the refresh loop, rewinds to 10 ms, moves the seek bar to match and restores the play
     * icon so the next click starts again.
     */
    private fun onVideoCompleted(mp: MediaPlayer) {
        if (!isFinishing) {
            handler.removeCallbacks(progressRunnable)
            findViewById<VideoView>(ViewIds.videoView)?.seekTo(10)
            findViewById<AppCompatSeekBar>(ViewIds.seekBar)?.progress = 10

            findViewById<AppCompatImageView>(ViewIds.ivPlayPause)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_play
                    )
                )
        }

    }

    private fun onPlayClicked(view: View) {
        // A missing VideoView counts as not playing and falls into the start branch. Starting
        // schedules the first refresh 10 ms later.
        if (findViewById<VideoView>(ViewIds.videoView)?.isPlaying == true) {
            handler.removeCallbacks(progressRunnable)
            pausePlayback()
        } else {
            handler.postDelayed(progressRunnable, 10)
            startPlayback()
        }
    }

    private fun pausePlayback() {
        val videoView = findViewById<VideoView>(ViewIds.videoView)
        // Does nothing unless the video is playing, so onPause can call it for images and idle
        // videos.
        if (videoView != null && videoView.isPlaying) {
            videoView.pause()
            findViewById<AppCompatImageView>(ViewIds.ivPlayPause)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_play
                    )
                )
        }
    }

    private fun setupSeekBar() {
        findViewById<AppCompatSeekBar>(ViewIds.seekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // User drags to 0 are ignored, so the video never seeks to position 0 from the
                    // bar.
                    if (progress < 1) return
                    findViewById<VideoView>(ViewIds.videoView)?.seekTo(seekBar.progress)
                    updateProgressViews()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Stops the loop during a drag so it cannot pull the thumb back to the player
                // position.
                handler.removeCallbacks(progressRunnable)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Removing before re-posting leaves at most one refresh chain pending. When
                // paused, the label is refreshed once instead.
                handler.removeCallbacks(progressRunnable)
                if (findViewById<VideoView>(ViewIds.videoView)?.isPlaying == true) {
                    handler.postDelayed(progressRunnable, 10)
                } else {
                    updateProgressViews()
                }
            }
        })
    }

    private fun setupMedia() {
        if (isVideoFile(mediaPath)) {
            findViewById<RelativeLayout>(ViewIds.rlVideo)?.visibility = View.VISIBLE

            findViewById<AppCompatImageView>(ViewIds.ivImage)?.visibility =
                View.GONE

            initVideoPlayer()
        } else {
            findViewById<RelativeLayout>(ViewIds.rlVideo)?.visibility = View.GONE
            val imageView =findViewById<AppCompatImageView>(ViewIds.ivImage)
            imageView?.visibility = View.VISIBLE
            // The !! throws if the layout has no ivImage view.
            Glide.with(this).load(mediaPath).into(imageView!!)
        }
    }

    private fun updateProgressViews() {
        val seekBar = findViewById<AppCompatSeekBar>(ViewIds.seekBar)
        val videoView = findViewById<VideoView>(ViewIds.videoView)
        // This assumes the VideoView exists. currentPosition is in milliseconds, matching the seek
        // bar maximum set in onVideoPrepared.
        seekBar?.progress = videoView.currentPosition
        val textViewCurrentTime = findViewById<AppCompatTextView>(ViewIds.tvTime)
        textViewCurrentTime.text = formatTime(videoView.currentPosition.toLong())
    }

    private fun startPlayback() {
        findViewById<VideoView>(ViewIds.videoView)?.start()
        findViewById<AppCompatImageView>(ViewIds.ivPlayPause)
            .setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_pause_video_preview
                )
            )
    }

    
    override fun getLayoutId(): Int
        = R.layout.activity_image_video_preview

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Turns ads off through BaseActivity before the base result handling runs.
        BaseActivity.setAdsEnabled(false)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Hands back this activity as its own CompletionListener, whose onComplete is empty.
     */
    override fun getActivityCallback(): CompletionListener?
        = this

    override fun onComplete() {
       
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        init()
    }

    override fun onPause() {
        super.onPause()
        // Pauses only if the video is playing; images and idle video are unaffected. The refresh
        // loop stops with it and starts again with the next play.
        handler.removeCallbacks(progressRunnable)
        pausePlayback()
    }
}
