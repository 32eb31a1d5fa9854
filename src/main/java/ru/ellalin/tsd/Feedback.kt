package ru.ellalin.tsd

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

// Звук и вибрация на результат скана. Устройство без динамика или вибромотора — не ошибка.
object Feedback {
    private var tone: ToneGenerator? = null

    private fun beep(type: Int, ms: Int) {
        try {
            val t = tone ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100).also { tone = it }
            t.startTone(type, ms)
        } catch (_: Exception) {}
    }

    fun ok(c: Context) = beep(ToneGenerator.TONE_PROP_BEEP, 120)

    fun error(c: Context) {
        beep(ToneGenerator.TONE_CDMA_ABBR_INTERCEPT, 400)
        try {
            val v = c.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
            else @Suppress("DEPRECATION") v.vibrate(300)
        } catch (_: Exception) {}
    }
}
