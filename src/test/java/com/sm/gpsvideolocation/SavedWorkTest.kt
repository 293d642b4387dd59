/*
 * Robolectric tests cover the saved-work gallery and its preview screen. Files are written into
 * the app's media directory with set modification times, and SavedWorkActivity lists them. Taps,
 * long presses and the delete dialog are checked against both the list and the files on disk.
 * ImageVideoPreviewActivity receives its path in the previewPath extra, and its video mode is
 * driven through the shadow VideoView's listeners with a MediaPlayer whose duration is registered
 * with ShadowMediaPlayer. Sharing is checked as a chooser wrapping ACTION_SEND with a content URI.
 */
package com.sm.gpsvideolocation

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppConstants
import app.dialog.getMediaDirectoryPath
import com.sm.gpsvideolocation.activities.ImageVideoPreviewActivity
import com.sm.gpsvideolocation.activities.SavedWorkActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SavedWorkTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dir: File

    @Before
    fun setUp() {
        forgetFileProviderRoots()
        ShadowEnvironment.addExternalDir("sd")
        // The selection flag is a shared static, so a test that ended in selection mode would
        // otherwise carry it into the next one.
        AppConstants.isSelectionMode = false
        // Empties the media directory, so each test sees only the files it writes itself.
        dir = File(app.getMediaDirectoryPath()).apply { listFiles()!!.forEach { it.delete() } }
    }

    /**
     * Files get non-empty content, which a share URI needs, and their times set the list order.
     */
    private fun file(name: String, time: Long) = File(dir, name).apply { writeText("data"); setLastModified(time) }

    /**
     * Returns the controller, so a test can drive lifecycle steps such as pause itself.
     */
    private fun <T : Activity> controller(c: Class<T>, path: String? = null) =
        Robolectric.buildActivity(c, Intent(app, c).putExtra("previewPath", path)).setup()

    private fun <T : Activity> start(c: Class<T>, path: String? = null) =
        controller(c, path).get().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    private fun row(a: Activity, i: Int) = listRow(a.v(R.id.rvSavedWork), i)

    /**
     * Consumes the next started activity. It must be a chooser holding a send intent of the given
     * MIME type with a content URI under the app's provider.
     */
    private fun shared(type: String) {
        val c = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, c.action)
        val s = c.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to type, s.action to s.type)
        val u = s.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content" to "com.sm.gpsvideolocation.provider", u.scheme to u.authority)
    }

    /**
     * Gives the resource id the play/pause icon was created from.
     */
    private fun icon(a: Activity) = shadowOf(a.v<ImageView>(R.id.ivPlayPause).drawable).createdFromResId

    @Test
    fun savedWorkListsNewestFirstWithBadgeTapPreviewsAndOptionShares() {
        val a = file("a.jpg", 1_000_000)
        val b = file("b.mp4", 3_000_000)
        val c = file("c.jpg", 2_000_000)
        val w = start(SavedWorkActivity::class.java)
        // Newest modified comes first, so the order is b (3,000,000), then c, then a. Only the
        // .mp4 row shows the video badge.
        assertEquals(listOf(VISIBLE, GONE, GONE), (0..2).map { row(w, it).findViewById<View>(R.id.ivVideoIndicator).visibility })
        val opened = (0..2).map {
            row(w, it).performClick()
            val n = shadowOf(app).nextStartedActivity
            assertEquals(ImageVideoPreviewActivity::class.java.name, n.component!!.className)
            n.getStringExtra("previewPath")
        }
        // Each tap opens the preview with that row's path.
        assertEquals(listOf(b, c, a).map { it.path }, opened)
        row(w, 0).findViewById<View>(R.id.ivWorkOption).performClick()
        shared("video/*")
        row(w, 1).findViewById<View>(R.id.ivWorkOption).performClick()
        shared("image/*")
    }

    @Test
    fun savedWorkEmptyFolderShowsEmptyText() {
        val w = start(SavedWorkActivity::class.java)
        assertEquals(VISIBLE to GONE, w.v<View>(R.id.llEmptyViewMain).visibility to w.v<View>(R.id.rvSavedWork).visibility)
        assertEquals(w.getString(R.string.empty_list), w.v<TextView>(R.id.tvEmptyText).text.toString())
    }

    @Test
    fun savedWorkSelectionSelectAllDeletesFiles() {
        val files = listOf(file("a.jpg", 1_000_000), file("b.mp4", 2_000_000))
        val w = start(SavedWorkActivity::class.java)
        val cb = w.v<CheckBox>(R.id.cbSelectAll)
        row(w, 0).performLongClick()
        assertEquals(VISIBLE to VISIBLE, cb.visibility to w.v<View>(R.id.ivDelete).visibility)
        // Selection mode hides the per-row option buttons.
        assertEquals(GONE, row(w, 1).findViewById<View>(R.id.ivWorkOption).visibility)
        row(w, 0).performClick()
        // Tapping the only selected row unselects it and leaves selection mode without opening a
        // preview.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(GONE, cb.visibility)
        row(w, 1).performLongClick()
        cb.performClick()
        assertTrue(cb.isChecked)
        w.v<View>(R.id.ivDelete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(com.module.R.id.tvYes).performClick()
        // Confirming removes the files themselves. The empty view then returns and the select-all
        // box hides.
        assertTrue(files.none { it.exists() })
        assertEquals(0, w.v<RecyclerView>(R.id.rvSavedWork).adapter!!.itemCount)
        assertEquals(VISIBLE to GONE, w.v<View>(R.id.llEmptyViewMain).visibility to cb.visibility)
    }

    @Test
    fun previewImageShowsImageAndShares() {
        val p = start(ImageVideoPreviewActivity::class.java, file("p.jpg", 1_000_000).path)
        assertEquals(VISIBLE to GONE, p.v<View>(R.id.ivImage).visibility to p.v<View>(R.id.rlVideo).visibility)
        p.v<View>(R.id.ivShare).performClick()
        shared("image/*")
    }

    @Test
    fun previewVideoPlayPauseSeekTimeAndCompletion() {
        val f = file("v.mp4", 1_000_000)
        // Registers a 3,725,000 ms duration for this path, so the prepared player reports it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.path), ShadowMediaPlayer.MediaInfo(3_725_000, 0))
        val mp = MediaPlayer().apply { setDataSource(f.path); prepare() }
        val p = start(ImageVideoPreviewActivity::class.java, f.path)
        val vv = p.v<VideoView>(R.id.videoView)
        val seek = p.v<SeekBar>(R.id.seekBar)
        val time = p.v<TextView>(R.id.tvTime)
        assertEquals(VISIBLE to GONE, p.v<View>(R.id.rlVideo).visibility to p.v<View>(R.id.ivImage).visibility)
        assertEquals(f.path, shadowOf(vv).videoPath)
        // Fires the prepared callback by hand with the player set up above.
        shadowOf(vv).onPreparedListener.onPrepared(mp)
        // The duration sets the seek bar maximum. The label drops zero padding, so 1 h 2 min 5 s
        // shows as "1:2:05".
        assertEquals(3_725_000 to "1:2:05", seek.max to time.text.toString())
        p.v<View>(R.id.ivPlayPause).performClick()
        assertTrue(vv.isPlaying)
        assertEquals(R.drawable.ic_pause_video_preview, icon(p))
        val arg = Bundle().apply { putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 65_000f) }
        // Moving the seek bar through its accessibility action seeks the video, and 65,000 ms
        // shows as "1:05".
        seek.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, arg)
        assertEquals(65_000 to "1:05", vv.currentPosition to time.text.toString())
        p.v<View>(R.id.ivPlayPause).performClick()
        assertFalse(vv.isPlaying)
        assertEquals(R.drawable.ic_play, icon(p))
        p.v<View>(R.id.ivPlayPause).performClick()
        // Completion sets the seek bar to the expected 10 and restores the play icon.
        shadowOf(vv).onCompletionListener.onCompletion(mp)
        assertEquals(10 to R.drawable.ic_play, seek.progress to icon(p))
    }

    @Test
    fun previewVideoStopsRefreshingTimeWhenPaused() {
        val f = file("v.mp4", 1_000_000)
        // There is no idle here: playback starts and the activity is paused directly through the
        // controller.
        val c = controller(ImageVideoPreviewActivity::class.java, f.path)
        val vv = c.get().v<VideoView>(R.id.videoView)
        val time = c.get().v<TextView>(R.id.tvTime)
        c.get().v<View>(R.id.ivPlayPause).performClick()
        c.pause()
        val shown = time.text.toString()
        vv.seekTo(65_000)
        // Advancing the clock 50 ms would let any pending time refresh run. The label staying
        // unchanged shows that pausing stopped the refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertEquals(shown, time.text.toString())
    }
}
