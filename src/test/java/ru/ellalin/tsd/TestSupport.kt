package ru.ellalin.tsd

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.ellalin.tsd.stub.ServerStub

// Общая основа тестов: приложение из манифеста, сервер-заглушка и сброс состояния объектов
// (песочница Robolectric переиспользует классы между тестами).
abstract class AppTest {
    val ctx: Context get() = RuntimeEnvironment.getApplication()
    var stub: ServerStub? = null

    /** Сервер-заглушка с одним устройством; настройки приложения смотрят на него. */
    fun server(token: String = "tok-1", uid: String = "acc-1", name: String = "Склад 1"): ServerStub {
        syncDone()   // проходы, запущенные стартом приложения, ещё без токена
        val s = ServerStub(JSONObject())
        s.addDevice(token, uid, name)
        Prefs.save(ctx, s.start(), token, "", "", false)
        stub = s
        return s
    }

    // Экраны прошлого теста ещё могут открыть базу своим контекстом: помощник берём заново.
    @Before fun freshDb() {
        Db::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After fun resetStatics() {
        syncDone()
        stub?.stop()
        Sync.listener = null; TaskSync.listener = null
        resetKicks()
        Sync.lastMessage = ""; Sync.lastAt = 0; TaskSync.lastMessage = ""
        TaskScan.armedId = 0L; TaskScan.pendingRaw = null
    }
}

/** Ждёт условия, прокручивая главный поток (фоновые синхронизации идут на своих потоках). */
fun until(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) fail("condition not met in time")
        Thread.sleep(20)
    }
}

/** Снимает 10-секундный порог kick у обеих очередей. */
fun resetKicks() {
    for (o in listOf(Sync, TaskSync))
        o.javaClass.getDeclaredField("lastKick").apply { isAccessible = true }.setLong(o, 0L)
}

fun syncDone() = until { !Sync.isRunning() && !TaskSync.isRunning }

fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent()): T =
    Robolectric.buildActivity(cls, intent.setClassName(RuntimeEnvironment.getApplication(), cls.name))
        .setup().get()

fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun Activity.texts(): String = views(window.decorView).filterIsInstance<TextView>()
    .filter { it.visibility == View.VISIBLE }.joinToString("\n") { it.text.toString() }

fun Activity.click(text: String) {
    val b = views(window.decorView).filterIsInstance<Button>().firstOrNull { it.text.startsWith(text) }
        ?: throw AssertionError("no button $text in\n${texts()}")
    b.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Нажимает кнопку последнего диалога: BUTTON_POSITIVE и т.п. */
fun dialogButton(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
