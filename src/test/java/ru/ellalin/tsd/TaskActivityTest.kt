/*
 * Tests the batch screen opened from TasksActivity. A code whose GTIN matches a waiting task binds
 * it, and the binding can be cancelled from the list. A code with no match asks which row to use
 * and marks that binding forced. In sticker mode, codes are refused until the order sticker is
 * scanned. type() appends "\n", so the Wedge text watcher submits the code without any key event.
 */
package ru.ellalin.tsd

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TaskActivityTest : AppTest() {
    /**
     * A getter, so each use builds a new TaskRepo on the current context.
     */
    private val repo get() = TaskRepo(ctx)

    // Партия открывается так же, как её открывает экран заданий.
    private fun openBatch(source: String): TaskActivity {
        // Loads the batches locally, taps the source's tab, opens row 0 and launches the intent
        // that tap started.
        repo.applyServer(Account.current(ctx), JSONArray(SyncTest.TASKS))
        val tasks = launch(TasksActivity::class.java)
        tasks.click(if (source == "wb") "WB" else "Ozon")
        val list = views(tasks.window.decorView).filterIsInstance<ListView>().first()
        list.performItemClick(null, 0, 0)
        val intent = shadowOf(tasks).nextStartedActivity
        return launch(TaskActivity::class.java, intent)
    }

    private fun TaskActivity.type(code: String) {
        val f = views(window.decorView).filterIsInstance<EditText>().first()
        f.setText(code + "\n")
    }

    @Test fun aMatchingCodeBindsTheWaitingTaskAndCanBeCancelled() {
        val a = openBatch("wb")
        a.type("0104600000000011215abc")
        val t = repo.getTask(1001)!!
        assertEquals(TaskState.SCANNED, t.st)
        // The first binding in the batch gets sequence number 1.
        assertEquals(1, t.seqNo)
        val list = views(a.window.decorView).filterIsInstance<ListView>().first()
        // The row shows the product name, then the article and size, then the number and state.
        assertEquals("Футболка\nTS-01 · размер M\n№ 1 · ждёт отправки",
            (list.adapter.getView(0, null, list) as TextView).text.toString())
        list.performItemClick(null, 0, 0)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(TaskState.WAIT, repo.getTask(1001)!!.st)
        // Cancelling returns the task to WAIT, and the counter goes back to 0 of 2.
        assertTrue(a.texts().contains("Привязано 0 из 2"))
    }

    @Test fun aCodeWithoutMatchAsksForTheRow() {
        val a = openBatch("wb")
        a.type("0104600000000099215xyz")
        // GTIN 04600000000099 belongs to no task; choosing item 1 binds the second task with force
        // set and leaves 1001 waiting.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        val t = repo.getTask(1002)!!
        assertEquals(TaskState.SCANNED, t.st)
        assertEquals("0104600000000099215xyz", t.cis)
        assertTrue(t.force)
        assertEquals(TaskState.WAIT, repo.getTask(1001)!!.st)
    }

    @Test fun stickerModeBindsTheScannedOrder() {
        // Empty server, token and scanner fields, with sticker mode on.
        Prefs.save(ctx, "", "", "", "", true)
        val a = openBatch("ozon")
        assertTrue(a.texts().contains("отсканируйте стикер заказа Ozon"))
        a.type("0104600000000035215first")
        assertTrue(a.texts().contains("Сначала отсканируйте стикер Ozon"))
        // The sticker is typed in upper case yet accepted and shown in the lower case stored in
        // the batch data.
        a.type("II1234567800")
        assertTrue(a.texts().contains("Стикер ii1234567800 принят"))
        // Once the sticker is accepted, the same code that was refused before now binds task 2001.
        a.type("0104600000000035215first")
        assertEquals(TaskState.SCANNED, repo.getTask(2001)!!.st)
    }
}
