package ru.ellalin.tsd

import android.graphics.Color

// Цвет источника — по фирменным цветам маркетплейсов.
object SourceColor {
    fun of(source: String): Int =
        Color.parseColor(if (source == "wb") "#7B1FA2" else "#005BFF")

    // очень бледный вариант того же цвета (~60% к белому)
    fun pale(source: String): Int {
        val c = of(source)
        // Moves each channel 60% toward 255 with integer division: red 123 becomes 123 + 132*6/10
        // = 202.
        val r = Color.red(c) + (255 - Color.red(c)) * 6 / 10
        val g = Color.green(c) + (255 - Color.green(c)) * 6 / 10
        val b = Color.blue(c) + (255 - Color.blue(c)) * 6 / 10
        return Color.rgb(r, g, b)
    }

    fun name(source: String): String = if (source == "wb") "Wildberries" else "Ozon"
}
