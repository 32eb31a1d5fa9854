/*
 * Builds the About screen in code as a scrolling vertical column and runs a two-stage update flow
 * from its buttons. The check button calls Updater.check on a background thread and posts the
 * result back to the UI thread. When a newer version is found, it is kept in pending and the
 * install button appears. The install button downloads that version once and keeps the file in
 * downloaded, so later presses go straight to Updater.install. Each button's background work
 * disables the check button until it finishes.
 */
package ru.ellalin.tsd

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.util.Locale

/**
 * Страница «О программе»: лого, версия сборки, кнопка «Проверить обновления».
 * При наличии новой версии показывает статус и кнопку «Скачать и установить».
 */
class AboutActivity : Activity() {

  private lateinit var checkBtn: Button
  private lateinit var installBtn: Button
  private lateinit var statusView: TextView
  private lateinit var notesView: TextView
  private lateinit var progress: ProgressBar

  /**
   * Set only when a check finds a newer version; without it startInstall ignores the tap unless a
   * downloaded file still exists.
   */
  private var pending: UpdateInfo? = null
  /**
   * Cleared whenever a check finds a newer version, so a file fetched for an earlier pending
   * version is not installed in its place.
   */
  private var downloaded: File? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    title = "О программе"

    val col = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(dp(this@AboutActivity, 18), dp(this@AboutActivity, 24),
        dp(this@AboutActivity, 18), dp(this@AboutActivity, 18))
    }

    col.addView(ImageView(this).apply {
      setImageResource(R.drawable.logo)
    }, LinearLayout.LayoutParams(dp(this@AboutActivity, 96), dp(this@AboutActivity, 96)))

    col.addView(label(this, "Сканлайн ТСД", 22f, true).apply {
      gravity = Gravity.CENTER
      setPadding(0, dp(this@AboutActivity, 12), 0, 0)
    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    col.addView(label(this, "Версия ${versionName(this)} (сборка ${versionCode(this)})", 15f, false).apply {
      gravity = Gravity.CENTER
      setPadding(0, dp(this@AboutActivity, 4), 0, dp(this@AboutActivity, 4))
    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    col.addView(label(this, "Сбор кодов маркировки и штрихкодов для сервиса Сканлайн. " +
      "Работает без интернета: данные отправляются на сервер, когда появляется связь.", 13f, false
    ).apply {
      gravity = Gravity.CENTER
      setPadding(0, dp(this@AboutActivity, 4), 0, dp(this@AboutActivity, 10))
    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    col.addView(TextView(this).apply {
      text = "scanline.example"
      textSize = 17f
      gravity = Gravity.CENTER
      setTextColor(Color.parseColor("#1565C0"))
      paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
      setPadding(0, dp(this@AboutActivity, 6), 0, dp(this@AboutActivity, 14))
      setOnClickListener {
        // Any failure to open the link, for example when nothing handles ACTION_VIEW, is
        // swallowed, so the tap simply does nothing.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://scanline.example/"))) }
        catch (_: Exception) {}
      }
    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    checkBtn = btn(this, "Проверить обновления") { checkUpdates() }
    col.addView(checkBtn, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    statusView = TextView(this).apply {
      textSize = 14f
      gravity = Gravity.CENTER
      setPadding(0, dp(this@AboutActivity, 8), 0, dp(this@AboutActivity, 4))
    }
    col.addView(statusView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    // The horizontal style makes the bar determinate; values from the download callback are
    // assigned to it unchanged against this max of 100.
    progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
      max = 100
      visibility = View.GONE
    }
    col.addView(progress, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    // Stays hidden until a check reports a newer version.
    installBtn = btn(this, "Скачать и установить") { startInstall() }.apply { visibility = View.GONE }
    col.addView(installBtn, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    notesView = TextView(this).apply {
      textSize = 13f
      setTextColor(Color.parseColor("#444444"))
      setPadding(0, dp(this@AboutActivity, 8), 0, 0)
    }
    col.addView(notesView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    col.addView(label(this, "© Сканлайн", 12f, false).apply {
      gravity = Gravity.CENTER
      setTextColor(Color.parseColor("#777777"))
      setPadding(0, dp(this@AboutActivity, 24), 0, 0)
    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

    val scroll = ScrollView(this).apply { addView(col, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
    setContentView(scroll)
  }

  private fun setStatus(text: String, color: String) {
    statusView.text = text
    statusView.setTextColor(Color.parseColor(color))
  }

  private fun checkUpdates() {
    // Disabling the button prevents overlapping check threads, and hiding install and clearing
    // notes removes results left from an earlier check.
    checkBtn.isEnabled = false
    installBtn.visibility = View.GONE
    notesView.text = ""
    setStatus("Проверяю обновления…", "#444444")
    val appCtx: Context = applicationContext
    Thread {
      val r = Updater.check(appCtx)
      runOnUiThread {
        checkBtn.isEnabled = true
        val info = r.info
        // Branch order matters: an error wins over any info, and missing info means nothing is
        // published, so info is non-null in the last two branches.
        when {
          r.error != null -> setStatus("Не удалось проверить: ${r.error}", "#B71C1C")
          info == null -> setStatus("На сервере пока нет опубликованной версии", "#444444")
          r.newer -> {
            Prefs.setUpdateState(appCtx, info.versionCode, info.versionName)
            pending = info
            downloaded = null
            // The byte count is divided by 1,048,576 and printed with one decimal in the US
            // locale, so the separator is a dot; 15,728,640 bytes gives " (15.0 МБ)". A size of
            // zero or less omits the suffix.
            val sizeStr = if (info.size > 0) " (%.1f МБ)".format(Locale.US, info.size / 1_048_576.0) else ""
            setStatus("Доступна версия ${info.versionName}$sizeStr", "#E65100")
            installBtn.text = "Скачать и установить"
            installBtn.visibility = View.VISIBLE
            if (info.notes.isNotEmpty()) notesView.text = "Что нового:\n${info.notes}"
          }
          else -> {
            // A current-version result overwrites any previously stored update state with 0 and an
            // empty name.
            Prefs.setUpdateState(appCtx, 0, "")
            setStatus("Установлена актуальная версия", "#2E7D32")
          }
        }
      }
    }.start()
  }

  private fun startInstall() {
    // A file already downloaded by this activity instance is installed without downloading again;
    // a warning returned by install is shown in orange.
    val file = downloaded
    if (file != null && file.exists()) {
      val warn = Updater.install(this, file)
      if (warn != null) setStatus(warn, "#E65100")
      return
    }
    val info = pending ?: return
    installBtn.isEnabled = false
    checkBtn.isEnabled = false
    progress.progress = 0
    progress.visibility = View.VISIBLE
    setStatus("Скачиваю…", "#444444")
    val appCtx: Context = applicationContext
    Thread {
      var dl: File? = null
      var err: String? = null
      try {
        // Progress callbacks run on the worker thread and are passed to the UI thread before they
        // touch the bar.
        dl = Updater.download(appCtx, info) { p ->
          runOnUiThread { progress.progress = p }
        }
      } catch (e: Exception) {
        // An exception without a message falls back to its class name for the status text.
        err = e.message ?: e.javaClass.simpleName
      }
      // Copied into vals so the null check below smart-casts result to File for the install call.
      val result = dl
      val error = err
      runOnUiThread {
        progress.visibility = View.GONE
        installBtn.isEnabled = true
        checkBtn.isEnabled = true
        if (result == null) {
          setStatus("Не удалось скачать: $error", "#B71C1C")
        } else {
          downloaded = result
          // Relabelled because the next tap takes the direct-install branch at the top of
          // startInstall while the file exists.
          installBtn.text = "Установить"
          setStatus("Файл загружен, запускаю установку…", "#2E7D32")
          val warn = Updater.install(this, result)
          if (warn != null) setStatus(warn, "#E65100")
        }
      }
    }.start()
  }
}
