/*
 * A preference row whose SeekBar sets the volume of the "sound" channel through
 * AndroidSoundManager and previews it with an ambient rain clip. The owner seeds the value with
 * setSavedProgress, and binding copies it into the bar. Dragging applies the volume live and plays
 * the clip, and releasing stops the clip and reports the final progress to the change listener.
 * The sound manager and the clip are created lazily; the clip is loaded through the manager, so
 * first use of the clip creates both.
 */
package yo.host.ui.options

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.sound.AndroidSoundManager
import audio.SoundSources
import viewutil.TextViewUtil
import theme.ThemeColors
import yo.app.R

class SoundPreference : Preference {
    private var seekBar: SeekBar? = null
    private var nameView: TextView? = null
    /**
     * Holds the value while no bar is bound, and keeps the last bar value across rebinds.
     */
    private var progress = 0
    private val volumeControl by lazy { createVolumeControl(this) }
    private val ambientSound by lazy { createAmbientSound(this) }
    /**
     * Set by startPreview so that stopPreview only touches volumeControl after a preview has
     * begun, and never creates the lazy manager just to stop it.
     */
    private var started = false

    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            applyVolume()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            ambientSound.play()
            startPreview()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            ambientSound.stop()
            val listener = onPreferenceChangeListener
            listener?.onPreferenceChange(this@SoundPreference, getProgress())
        }
    }

    private val valueListener = object : rs.lib.mp.event.ObjectEventListener<Any?> {
        fun onValueChanged(event: rs.lib.mp.event.Event) {
            ambientSound.stop()
        }

        override fun onEvent(event: Any?) {
            onValueChanged(event as rs.lib.mp.event.Event)
        }
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view = holder.itemView
        // On rebind, the old bar's position is saved and its listener removed, so a recycled view
        // no longer drives this preference.
        if (seekBar != null) {
            progress = seekBar!!.progress
            seekBar!!.setOnSeekBarChangeListener(null)
        }
        val result = view.findViewById<SeekBar>(R.id.seekBar)
        // The progress is set before the listener is attached, so this initial assignment does not
        // call applyVolume.
        result.progress = progress
        result.setOnSeekBarChangeListener(seekListener)
        result.setOnKeyListener { v, keyCode, event -> consumeKeyEvent(v, keyCode, event) }
        seekBar = result
        val nameResult = view.findViewById<TextView>(R.id.soundName)
        nameResult.text = title
        // From API 31, the name is tinted with the colorAccent of the DeviceDefault DayNight
        // theme.
        if (Build.VERSION.SDK_INT >= 31) {
            val theme = android.R.style.Theme_DeviceDefault_DayNight
            val typedArray = ThemeColors.resolve(context, theme, intArrayOf(android.R.attr.colorAccent))
            val value = typedArray.value
            nameResult.setTextColor(value)
        }
        TextViewUtil.configure(nameResult, false)
        nameView = nameResult
    }

    private fun applyVolume() {
        val sb = seekBar ?: throw IllegalStateException("Required value was null.")
        // Progress is divided by 100, so a progress of 40 gives volume 0.4f. The line above throws
        // if no bar is bound.
        val volume = sb.progress / 100f
        volumeControl.setVolume(volume)
    }

    fun startPreview() {
        started = true
        applyVolume()
        ambientSound.setVolume(0.6f)
        ambientSound.play()
    }

    fun stopPreview() {
        if (started) volumeControl.stop()
    }

    /**
     * Falls back to the stored progress when no bar is bound.
     */
    fun getProgress(): Int = seekBar?.progress ?: progress

    fun setProgress(value: Int) {
        setSavedProgress(value)
        val sb = seekBar ?: return
        if (sb.progress == value) return
        // Moving the bar fires onProgressChanged, which applies the volume before the preview
        // starts.
        sb.progress = value
        startPreview()
    }

    fun setSavedProgress(value: Int) {
        if (progress == value) return
        progress = value
    }

    override fun onDetached() {
        super.onDetached()
        // Stops the preview when the preference leaves its hierarchy, so sound does not outlive
        // the screen.
        stopPreview()
    }

    companion object {
        private fun createVolumeControl(p: SoundPreference) = AndroidSoundManager(p.context, "sound")

        private fun consumeKeyEvent(v: View, keyCode: Int, event: KeyEvent): Boolean = false

        private fun createAmbientSound(p: SoundPreference) = SoundSources.instance.load(p.volumeControl, "core/rain_universal.ogg")
    }
}
