package ru.ellalin.tsd

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/** Настройки: сервер, токен устройства, broadcast сканера, сборка по стикерам; проверка связи. */
class SettingsActivity : Activity() {
    private lateinit var serverField: EditText
    private lateinit var tokenField: EditText
    private lateinit var actionField: EditText
    private lateinit var extraField: EditText
    private lateinit var stickerBox: CheckBox
    private lateinit var statusView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Настройки"

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(10), dp(14), dp(10))
        }
        fun field(caption: String, value: String, hint: String): EditText {
            col.addView(label(this, caption, 14f, true).apply { setPadding(0, dp(8), 0, 0) })
            return EditText(this).apply {
                setText(value); this.hint = hint; isSingleLine = true
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }.also { col.addView(it) }
        }
        serverField = field("Адрес сервера", Prefs.server(this), Prefs.DEFAULT_SERVER)
        tokenField = field("Токен устройства (из личного кабинета)", Prefs.token(this), "токен")
        actionField = field("Broadcast сканера: action", Prefs.customAction(this), "необязательно")
        extraField = field("Broadcast сканера: extra с кодом", Prefs.customExtra(this), "необязательно")
        stickerBox = CheckBox(this).apply {
            text = "Сборка по стикерам (Ozon)"; isChecked = Prefs.stickerMode(this@SettingsActivity)
        }
        col.addView(stickerBox)
        col.addView(row(btn("Сохранить") { save(); Toast.makeText(this, "Сохранено", Toast.LENGTH_SHORT).show() },
            btn("Проверить связь") { check() }))
        statusView = TextView(this).apply { textSize = 14f; setPadding(0, dp(8), 0, 0) }
        col.addView(statusView)
        setContentView(ScrollView(this).apply { addView(col) })
    }

    private fun save() {
        Prefs.save(this, serverField.text.toString(), tokenField.text.toString(),
            actionField.text.toString(), extraField.text.toString(), stickerBox.isChecked)
    }

    // Проверяем то, что введено на экране: сначала сохраняем.
    private fun check() {
        save()
        setStatus("Проверяю связь…", "#444444")
        val appCtx = applicationContext
        Thread {
            val r = Account.resolve(appCtx)
            val name = if (r != null && r.ok) Account.currentName(appCtx) else ""
            runOnUiThread {
                when {
                    r == null -> setStatus("Не задан токен устройства", "#B71C1C")
                    r.ok -> setStatus("Связь есть. Кабинет: ${name.ifEmpty { "—" }}", "#2E7D32")
                    else -> setStatus("Ошибка: ${Api.describe(r)}", "#B71C1C")
                }
            }
        }.start()
    }

    private fun setStatus(text: String, color: String) {
        statusView.text = text
        statusView.setTextColor(Color.parseColor(color))
    }
}
