package ru.ellalin.tsd

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.widget.EditText

// Сканер в режиме клавиатуры: печатает код в поле в фокусе и завершает его Enter или переводом
// строки. Текст до него уходит в onCode, поле очищается.
class Wedge(private val field: EditText, private val onCode: (String) -> Unit) {

    init {
        field.setOnKeyListener { _, keyCode, e ->
            val enter = keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            // Enter съедаем целиком (и нажатие, и отпускание), чтобы в поле не попал перевод строки.
            if (enter && e.action == KeyEvent.ACTION_DOWN) submit(field.text.toString())
            enter
        }
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val t = s.toString()
                val i = t.indexOfAny(charArrayOf('\n', '\r'))
                if (i >= 0) submit(t.substring(0, i))
            }
        })
    }

    private fun submit(text: String) {
        field.setText("")
        if (text.isNotBlank()) onCode(text)
    }

    fun focus() {
        field.requestFocus()
    }
}
