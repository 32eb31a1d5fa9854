/*
 * Listens for scanner broadcasts and passes each decoded text to onCode, with a label built from
 * the intent action. start registers one receiver for the built-in action list plus an optional
 * custom action from Prefs, and stop unregisters it. A second start does nothing until stop is
 * called. extract tries the known extra keys first and then falls back to any extra that reads as
 * text.
 */
package ru.ellalin.tsd

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

// Приём сканов от встроенного сканера ТСД в broadcast-режиме.
// Дополнительные action и extra берутся из настроек (Prefs).

class ScanInput(private val ctx: Context, private val onCode: (source: String, data: String) -> Unit) {

    companion object {
        // Известные action broadcast-сканеров
        val ACTIONS = listOf(
            "android.intent.ACTION_DECODE_DATA",
            "android.intent.action.SCANRESULT",
            "scan.rcv.message",
            "nlscan.action.SCANNER_RESULT",
            "com.android.server.scannerservice.broadcast",
            "device.scanner.EVENT",
            "com.hsm.scanner.result",
            "com.symbol.datawedge.api.RESULT_ACTION",
            "com.honeywell.decode.intent.action.EDIT_DATA",
            "com.zebra.scanner.DECODE",
        )
        // Возможные ключи-extra с данными скана (пробуем по порядку)
        val KEYS = listOf("barcode_string", "value", "scannerdata", "SCAN_BARCODE1",
            "barcode", "data", "EXTRA_EVENT_DECODE_VALUE", "com.symbol.datawedge.data_string",
            "barcode_data", "decode_data", "result")
    }

    private var receiver: BroadcastReceiver? = null

    /**
     * The custom action is added only when it is non-empty and not already listed, so the filter
     * holds no duplicates.
     */
    private fun actions(): List<String> {
        val l = ACTIONS.toMutableList()
        val custom = Prefs.customAction(ctx)
        if (custom.isNotEmpty() && !l.contains(custom)) l.add(custom)
        return l
    }

    fun start() {
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                val code = extract(i)
                if (!code.isNullOrBlank()) onCode("сканер (${i.action ?: "?"})", code)
            }
        }
        val f = IntentFilter().apply { actions().forEach { addAction(it) } }
        try {
            // From API 33 runtime receivers need an export flag. EXPORTED lets broadcasts sent by
            // other apps reach this receiver.
            if (Build.VERSION.SDK_INT >= 33)
                ctx.registerReceiver(r, f, Context.RECEIVER_EXPORTED)
            else @Suppress("DEPRECATION") ctx.registerReceiver(r, f)
            // receiver is kept only after registration succeeds. A failure leaves it null, so
            // start can be tried again.
            receiver = r
        } catch (_: Exception) { receiver = null }
    }

    fun stop() {
        val r = receiver ?: return
        // Errors from unregistering are ignored, and the field is cleared either way.
        try { ctx.unregisterReceiver(r) } catch (_: Exception) {}
        receiver = null
    }

    private fun asText(v: Any?, i: Intent): String? = when (v) {
        is String -> v.ifBlank { null }
        is ByteArray -> {
            // если задан extra "length" в пределах массива — берём только столько байт
            val len = i.getIntExtra("length", v.size)
            // A length outside 1..size falls back to the whole array. For a 20-byte array, length
            // 0 or 50 both decode all 20 bytes.
            val n = if (len in 1..v.size) len else v.size
            String(v, 0, n, Charsets.UTF_8)
        }
        else -> null
    }

    private fun extract(i: Intent): String? {
        val b = i.extras ?: return null
        val keys = mutableListOf<String>()
        val custom = Prefs.customExtra(ctx)
        // The custom extra key from Prefs is tried before the built-in keys, whose order in KEYS
        // sets the lookup order.
        if (custom.isNotEmpty()) keys.add(custom)
        keys.addAll(KEYS)
        // сначала известные ключи
        for (k in keys) {
            if (b.containsKey(k)) asText(b.get(k), i)?.let { return it }
        }
        // иначе — первое текстовое значение длиной от 4 символов
        for (k in b.keySet()) {
            // The fallback takes the first extra, in bundle key order, whose text has at least 4
            // characters. A known key accepts any non-null text, so a shorter value is returned
            // only when it comes from a known key.
            val t = asText(b.get(k), i)
            if (t != null && t.length >= 4) return t
        }
        return null
    }
}
