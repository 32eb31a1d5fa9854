/*
 * Exercises the document screen through each input path: keyboard-wedge typing ended by Enter,
 * scanner broadcasts, and the manual-entry dialog. It also covers duplicate rejection, deletion by
 * long press, finalizing that closes scanning, and deleting a draft. type() sets the text of the
 * first EditText and then sends Enter down and up, which the Wedge key listener turns into one
 * submitted code.
 */
package ru.ellalin.tsd

import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DocActivityTest : AppTest() {
    /**
     * A marking code with a group separator before its "93" tail; a later scan differs only after
     * the separator.
     */
    private val km = "0104600000000011215abcdef\u001D93xyz1"

    private fun open(docId: Long) = launch(DocActivity::class.java, Intent().putExtra("doc_id", docId))

    private fun DocActivity.type(code: String) {
        val f = views(window.decorView).filterIsInstance<EditText>().first()
        f.setText(code)
        f.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // Only ACTION_DOWN submits; the ACTION_UP is still consumed, so no newline ends up in the
        // field.
        f.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    @Test fun scansLandInTheDraftFromEveryInput() {
        val repo = Repo(ctx)
        val id = repo.createDoc(Account.current(ctx), 1)
        val a = open(id)

        a.type(km)
        assertEquals(km, repo.listItems(id).single().kiz)
        assertTrue(a.texts().contains("Принято"))

        // Same text up to the separator and a different tail, so the document treats it as the
        // same marking-code key and refuses it.
        a.type("0104600000000011215abcdef\u001D93other")          // тот же ключ КМ
        assertTrue(a.texts().contains("Уже есть в документе"))
        assertEquals(1, repo.listItems(id).size)

        a.type("4600000000012")
        // The assertions rely on listItems putting the newest item first.
        assertEquals("4600000000012", repo.listItems(id).first().barcode)

        // Broadcast delivery goes through the main looper, so the count is awaited rather than
        // checked at once.
        ctx.sendBroadcast(Intent(ScanInput.ACTIONS[2]).putExtra("barcode_string", "0104600000000028215second"))
        until { repo.listItems(id).size == 3 }

        a.click("Вручную")
        val dialog = ShadowDialog.getLatestDialog()
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("0104600000000035215third")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("0104600000000035215third", repo.listItems(id).first().kiz)

        val list = views(a.window.decorView).filterIsInstance<ListView>().first()
        // Long press on row 0 (the newest, manual item) and confirm: four items drop back to
        // three.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(3, repo.listItems(id).size)
        assertTrue(a.texts().contains("Позиций: 3"))
    }

    @Test fun finalizeClosesScanningAndDeleteRemovesADraft() {
        val repo = Repo(ctx)
        val id = repo.createDoc(Account.current(ctx), 1)
        val a = open(id)
        a.type(km)
        a.click("Зафиксировать")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(repo.getDoc(id)!!.isDraft)
        // After finalizing, a scanner broadcast is refused with a "сканирование закрыто" message
        // and the document keeps one item.
        ctx.sendBroadcast(Intent(ScanInput.ACTIONS[0]).putExtra("data", "4600000000012"))
        until { a.texts().contains("сканирование закрыто") }
        assertEquals(1, repo.listItems(id).size)

        val draft = repo.createDoc(Account.current(ctx), 2)
        val b = open(draft)
        b.click("Удалить")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertNull(repo.getDoc(draft))
        // Deleting a draft also finishes its screen.
        assertTrue(b.isFinishing)
    }
}
