/*
 * Tests TaskSync against a stub loaded with the TASKS batches for account "acc-1". A refresh fills
 * the source tabs. Local bindings come back bound, or rejected with the server's message. A
 * failure without a message keeps a binding pending. Removing a batch by long press either cancels
 * it on the server, or, when all its tasks are bound, only drops it locally without the next
 * refresh bringing it back.
 */
package ru.ellalin.tsd

import android.content.DialogInterface
import android.widget.ListView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskSyncTest : AppTest() {

    private fun serverWithTasks() = server().also { s ->
        val a = JSONArray(SyncTest.TASKS)
        // Each batch goes to "acc-1", the uid that server() gives the device by default.
        for (i in 0 until a.length()) s.addBatch("acc-1", a.getJSONObject(i))
    }

    @Test fun updatePullsBatchesIntoTheirTabs() {
        serverWithTasks()
        val a = launch(TasksActivity::class.java)
        a.click("Обновить"); syncDone()
        // Tab labels carry task counts: two tasks in batch 101, one in batch 201.
        until { a.texts().contains("WB (2)") }
        assertTrue(a.texts().contains("Ozon (1)"))
        assertTrue(a.texts().contains("Поставка WB\nПривязано 0 из 2"))
        a.click("Ozon")
        assertTrue(a.texts().contains("Отгрузка Ozon"))
    }

    @Test fun pendingBindingsComeBackBoundOrRejected() {
        val s = serverWithTasks()
        // The first pass pulls the batches so the local tasks exist before binding.
        TaskSync.start(ctx, true); syncDone()
        val repo = TaskRepo(ctx)
        repo.bindLocal(1001, "0104600000000011215good", false)
        // GTIN 04600000000099 is not in task 1002's list, so the server rejects this binding.
        repo.bindLocal(1002, "0104600000000099215bad", false)
        TaskSync.start(ctx, false); syncDone()

        assertEquals(TaskState.BOUND, repo.getTask(1001)!!.st)
        assertEquals("bound", s.batches[101]!!.tasks[0].state)
        // The server records the binding with sequence number 1.
        assertEquals(1, s.batches[101]!!.tasks[0].seqNo)
        val bad = repo.getTask(1002)!!
        assertEquals(TaskState.REJECTED, bad.st)
        assertEquals("GTIN 04600000000099 не относится к товару задания", bad.msg)
        // The summary counts bound and rejected results separately.
        assertEquals("Привязано на сервере: 1. Отклонено сервером: 1 (см. список).", TaskSync.lastMessage)
    }

    @Test fun aTemporaryFailureWithoutMessageKeepsTheBindingPending() {
        val repo = TaskRepo(ctx)
        val owner = Account.current(ctx)
        repo.applyServer(owner, JSONArray(SyncTest.TASKS))
        repo.bindLocal(1001, "0104600000000011215good", false)
        // Reported as failed and temporary with no message, the binding stays in the pending list.
        repo.applyBindResult(1001, false, true, null)
        assertEquals(listOf(1001L), repo.pendingBindings(owner).map { it.id })
    }

    @Test fun removingAnUnfinishedBatchCancelsItOnTheServer() {
        val s = serverWithTasks()
        val a = launch(TasksActivity::class.java)
        syncDone()
        until { a.texts().contains("Поставка WB") }
        val list = views(a.window.decorView).filterIsInstance<ListView>().first()
        // Long press on row 0 (batch 101) and confirm removal; the batch is not finished.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        until { TaskRepo(ctx).getBatch(101) == null }
        assertFalse(s.batches.containsKey(101))
        // Only the removed batch is cancelled; batch 201 stays on the server.
        assertTrue(s.batches.containsKey(201))
    }

    @Test fun batchBoundOnTheServerIsDoneAndStaysOffAfterRemoval() {
        serverWithTasks()
        val a = launch(TasksActivity::class.java)
        syncDone()
        val repo = TaskRepo(ctx)
        repo.bindLocal(1001, "0104600000000011215one", false)
        repo.bindLocal(1002, "0104600000000028215two", false)
        a.click("Обновить"); syncDone()
        // With both tasks bound, the row reads 2 of 2 and is marked done.
        until { a.texts().contains("Поставка WB\nПривязано 2 из 2 · выполнено") }
        val list = views(a.window.decorView).filterIsInstance<ListView>().first()
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        a.click("Обновить"); syncDone()
        // After removal, the following refresh does not bring the finished batch back.
        until { !a.texts().contains("Поставка WB") }
        assertEquals(null, repo.getBatch(101))
    }
}
