/*
 * Tests the main screen, started through the manifest's launcher intent. New documents get numbers
 * 1 and 2 and open in DocActivity. Sending now uploads only the current account's document, while
 * documents of other owners are listed in a dialog. Settings saved through SettingsActivity reach
 * Prefs and the broadcast scanner, and the connection check shows the account name or the token
 * error.
 */
package ru.ellalin.tsd

import android.app.AlertDialog
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    // Как запускает лаунчер: MAIN/LAUNCHER из манифеста.
    private fun start(): MainActivity {
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        // Fails if the manifest's MAIN/LAUNCHER entry stops pointing at MainActivity.
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return launch(MainActivity::class.java, intent)
    }

    @Test fun newDocumentsAreNumberedAndOpened() {
        val a = start()
        assertTrue(a.texts().contains("Не задан токен устройства — откройте «Настройки»"))
        a.click("Новый документ")
        // nextStartedActivity removes the intent it returns, so the second read gets the second
        // document's intent.
        val first = shadowOf(a).nextStartedActivity
        assertEquals(DocActivity::class.java.name, first.component!!.className)
        a.click("Новый документ")
        val second = shadowOf(a).nextStartedActivity
        val repo = Repo(ctx)
        // 0 is only the fallback if the extra is missing, which would make getDoc fail the test.
        assertEquals(1, repo.getDoc(first.getLongExtra("doc_id", 0))!!.num)
        assertEquals(2, repo.getDoc(second.getLongExtra("doc_id", 0))!!.num)
        val doc = launch(DocActivity::class.java, second)
        assertTrue(doc.texts().contains("Документ №2"))
    }

    @Test fun sendNowAndOtherCabinetsDocuments() {
        val s = server()
        val repo = Repo(ctx)
        val id = repo.createDoc(Account.current(ctx), 1)
        repo.addItem(id, "4600000000012")
        // A document of another owner is counted on the main screen but must not be sent.
        repo.createDoc("acc-other", 5)
        val a = start()
        // Waits for passes the screen start may have begun, so the press of "Отправить" runs its
        // own pass.
        syncDone()
        a.click("Отправить")
        syncDone()
        until { a.texts().contains("Отправлено на сервер: 1 поз.") }
        assertTrue(a.texts().contains("Не отправлено позиций: 0"))
        // Only the current account's document reaches the stub.
        assertEquals(1, s.docs.size)

        assertTrue(a.texts().contains("Документы других кабинетов: 1"))
        views(a.window.decorView).filterIsInstance<TextView>().first { it.text.startsWith("Документы других") }.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Dialog rows start with "№", the document number and " · ", and include the owner.
        assertTrue(dialog.listView.adapter.getItem(0).toString().startsWith("№5 · "))
        assertTrue(dialog.listView.adapter.getItem(0).toString().contains("acc-other"))
    }

    private fun SettingsActivity.fill(vararg values: String) {
        // zip pairs EditTexts in layout order with the values and stops at the shorter list, so
        // passing two values rewrites only the server and token fields.
        views(window.decorView).filterIsInstance<EditText>().zip(values).forEach { (f, v) -> f.setText(v) }
    }

    @Test fun savedSettingsReachTheAppAndTheScanner() {
        val a = start()
        a.click("Настройки")
        val s = launch(SettingsActivity::class.java, shadowOf(a).nextStartedActivity)
        // Field order: server URL, token, broadcast action, extra name.
        s.fill("http://127.0.0.1:9/", "tok-9", "my.scanner.ACTION", "my_code")
        views(s.window.decorView).filterIsInstance<CheckBox>().single().isChecked = true
        s.click("Сохранить")
        // The trailing slash of the entered URL is dropped on save.
        assertEquals("http://127.0.0.1:9", Prefs.server(ctx))
        assertEquals("tok-9", Prefs.token(ctx))
        assertEquals("my.scanner.ACTION", Prefs.customAction(ctx))
        assertEquals("my_code", Prefs.customExtra(ctx))
        assertTrue(Prefs.stickerMode(ctx))

        val id = Repo(ctx).createDoc(Account.current(ctx), 1)
        launch(DocActivity::class.java, Intent().putExtra("doc_id", id))
        // The document screen's receiver listens for the action and extra names set in settings.
        ctx.sendBroadcast(Intent("my.scanner.ACTION").putExtra("my_code", "4600000000012"))
        until { Repo(ctx).listItems(id).size == 1 }
    }

    @Test fun connectionCheckShowsTheAccountOrTheError() {
        // server() is called only to start the stub; the saved URL is kept so the same address can
        // be re-entered later with a wrong token.
        val url = server(token = "tok-1", name = "Склад на Лесной").let { Prefs.server(ctx) }
        val s = launch(SettingsActivity::class.java)
        s.click("Проверить связь")
        until { s.texts().contains("Связь есть. Кабинет: Склад на Лесной") }
        s.fill(url, "wrong")
        s.click("Проверить связь")
        until { s.texts().contains("Ошибка: токен устройства недействителен") }
    }
}
