@file:JvmName("Ui")

package ru.ellalin.tsd

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

// Общие помощники экранов, которые строятся кодом. Формы без контекста — для вызова из Activity.

fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density + 0.5f).toInt()

fun label(c: Context, text: String, sizeSp: Float, bold: Boolean): TextView = TextView(c).apply {
    this.text = text
    textSize = sizeSp
    if (bold) setTypeface(typeface, Typeface.BOLD)
}

fun btn(c: Context, text: String, onClick: () -> Unit): Button = Button(c).apply {
    this.text = text
    isAllCaps = false
    setOnClickListener { onClick() }
}

// Две кнопки (или любые view) рядом, поровну по ширине.
fun row(c: Context, a: View, b: View): LinearLayout = LinearLayout(c).apply {
    orientation = LinearLayout.HORIZONTAL
    addView(a, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    addView(b, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
}

@JvmName("dpIn") fun Context.dp(v: Int): Int = dp(this, v)
@JvmName("btnIn") fun Context.btn(text: String, onClick: () -> Unit): Button = btn(this, text, onClick)
@JvmName("rowIn") fun Context.row(a: View, b: View): LinearLayout = row(this, a, b)

// Кнопка, залитая цветом (вкладки маркетплейсов).
fun Context.colorBtn(text: String, color: Int, onClick: () -> Unit): Button = btn(this, text, onClick).apply {
    backgroundTintList = ColorStateList.valueOf(color)
    setTextColor(Color.WHITE)
}

fun versionName(c: Context): String =
    c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: ""

@Suppress("DEPRECATION")
fun versionCode(c: Context): Int {
    val info = c.packageManager.getPackageInfo(c.packageName, 0)
    return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt() else info.versionCode
}
