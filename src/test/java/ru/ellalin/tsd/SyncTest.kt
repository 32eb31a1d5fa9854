/*
 * Covers the document queue (Sync) and the task binding queue (TaskSync) against the server stub.
 * The cases are: a finalized document arriving with its items in order; item and whole-draft
 * deletions propagating; matching a server time stamp that lacks milliseconds; moving token-owned
 * documents to the resolved account; a rejected token; and both queues keeping data when the
 * server is down. pass() waits for any running pass, starts one Sync pass, then waits for it, so
 * each call is one complete pass.
 */
package ru.ellalin.tsd

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ellalin.tsd.stub.ServerStub

@RunWith(RobolectricTestRunner::class)
class SyncTest : AppTest() {

    private fun pass() { syncDone(); Sync.start(ctx); syncDone() }

    @Test fun aFinalizedDocumentReachesTheServer() {
        val s = server()
        val repo = Repo(ctx)
        val owner = Account.current(ctx)
        val id = repo.createDoc(owner, Account.nextNo(ctx, owner))
        repo.addItem(id, "0104600000000011215aaa\u001D93k1")
        repo.addItem(id, "0104600000000028215bbb\u001D93k2")
        repo.addItem(id, "4600000000012")
        repo.finalizeDoc(id)
        pass()

        val doc = s.docs.values.single()
        assertEquals("final", doc.status)
        assertEquals(1, doc.number)
        // Items keep insertion order; the plain barcode item carries a null kiz.
        assertEquals(listOf("0104600000000011215aaa\u001D93k1", "0104600000000028215bbb\u001D93k2", null),
            doc.items.map { it.kiz })
        assertEquals("4600000000012", doc.items[2].barcode)
        val local = repo.getDoc(id)!!
        assertTrue(local.finalizedSent)
        assertNull(local.lastError)
        // After a successful send no item of the document is pending.
        assertEquals(0, local.pending)
        assertEquals("Отправлено на сервер: 3 поз.", Sync.lastMessage)
    }

    @Test fun deletionsInADraftReachTheServer() {
        val s = server()
        val repo = Repo(ctx)
        val owner = Account.current(ctx)
        val id = repo.createDoc(owner, 1)
        repo.addItem(id, "0104600000000011215aaa")
        repo.addItem(id, "4600000000012")
        // A second draft is sent first, so the stub holds two documents before one is deleted
        // locally.
        val gone = repo.createDoc(owner, 2)
        repo.addItem(gone, "4600000000029")
        pass()
        assertEquals(2, s.docs.size)

        repo.deleteItem(repo.listItems(id).first { it.kiz != null }.id)
        repo.deleteDraft(gone)
        pass()
        // Only the barcode item remains, and the deleted draft is gone from the server too.
        assertEquals(listOf("4600000000012"), s.docs.values.single().items.map { it.barcode })
        assertEquals("Всё отправлено", Sync.lastMessage)
        assertNull(repo.getDoc(gone))
    }

    @Test fun aBarcodeTimeWithoutMillisecondsInTheServersZoneStillMatches() {
        val s = server()
        val repo = Repo(ctx)
        val id = repo.createDoc(Account.current(ctx), 1)
        repo.addItem(id, "4600000000012")
        pass()
        // сервер отдаёт время позиции без миллисекунд и со смещением своего пояса
        val item = repo.listItems(id).single()
        // Second precision with an offset such as "+03:00", unlike the stored millisecond epoch
        // value.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        f.timeZone = TimeZone.getTimeZone("Europe/Moscow")
        val items = s.docs.values.single().items
        // Replaces the stub's item in place, keeping its id and barcode, so only the time text
        // differs.
        items[0] = ServerStub.Item(items[0].id, null, "4600000000012", f.format(Date(item.scannedAt)))

        repo.deleteItem(item.id)
        pass()
        // The deletion still found the item on the server despite the different time text.
        assertTrue(items.isEmpty())
    }

    @Test fun aKnownTokenMovesItsDocumentsToTheAccount() {
        val s = server(uid = "acc-7", name = "Склад 7")
        val repo = Repo(ctx)
        val tokOwner = Account.current(ctx)
        // Before resolving, documents belong to an owner derived from the token with a "tok:"
        // prefix.
        assertTrue(tokOwner.startsWith("tok:"))
        val id = repo.createDoc(tokOwner, Account.nextNo(ctx, tokOwner))
        // The server already has document number 7 for acc-7.
        s.createDocument("acc-7", "из ЛК", 7)

        assertTrue(Account.resolve(ctx)!!.ok)
        assertEquals("acc-7", Account.current(ctx))
        assertEquals("acc-7", repo.getDoc(id)!!.owner)
        assertEquals("Склад 7", Account.currentName(ctx))
        // Numbering continues after the server's highest number: 7 becomes 8.
        assertEquals(8, Account.nextNo(ctx, "acc-7"))
    }

    @Test fun anUnknownTokenSendsNothing() {
        val s = server()
        // Keeps the server URL, sets the token to "wrong", clears the custom scanner fields and
        // turns sticker mode off.
        Prefs.save(ctx, Prefs.server(ctx), "wrong", "", "", false)
        val repo = Repo(ctx)
        val id = repo.createDoc(Account.current(ctx), 1)
        repo.addItem(id, "4600000000012")
        pass()
        assertEquals("токен устройства недействителен или устройство отключено в ЛК", Sync.lastMessage)
        assertTrue(s.docs.isEmpty())
        // A rejected token leaves the item pending for a later pass.
        assertEquals(1, repo.getDoc(id)!!.pending)
    }

    @Test fun withoutConnectionBothQueuesKeepTheirData() {
        val s = server()
        val repo = Repo(ctx)
        val owner = Account.current(ctx)
        val id = repo.createDoc(owner, 1)
        repo.addItem(id, "4600000000012")
        s.stop()
        pass()
        assertEquals("Нет связи с сервером — данные сохранены на устройстве и будут отправлены позже", Sync.lastMessage)
        // A lost connection is not recorded as the document's error.
        assertFalse(repo.getDoc(id)!!.lastError != null)
        assertEquals(1, repo.unsentCount(owner))

        // Batches are loaded locally without the server, then task 1001 gets a local binding.
        TaskRepo(ctx).applyServer(owner, org.json.JSONArray(TASKS))
        TaskRepo(ctx).bindLocal(1001, "0104600000000011215x", false)
        TaskSync.start(ctx, true); syncDone()
        assertEquals("Нет связи с сервером — привязки сохранены на устройстве и уйдут позже", TaskSync.lastMessage)
        assertEquals(1, TaskRepo(ctx).queuedCount(owner))
    }

    companion object {
        /**
         * Two batches: 101 with tasks 1001 and 1002, and 201 with task 2001. The test codes carry
         * each task's GTIN right after "01", and task 2001 also has a sticker value that
         * TaskActivityTest scans in upper case.
         */
        const val TASKS = """[{"id": 101, "source": "wb", "title": "Поставка WB", "last_seq": 0, "tasks": [
            {"id": 1001, "state": "pending", "ref_id": "5001", "article": "TS-01", "sku": "111",
             "product_name": "Футболка", "size": "M", "gtins": ["04600000000011"]},
            {"id": 1002, "state": "pending", "ref_id": "5002", "article": "TS-02", "sku": "112",
             "product_name": "Шорты", "gtins": ["04600000000028"]}]},
          {"id": 201, "source": "ozon", "title": "Отгрузка Ozon", "last_seq": 0, "tasks": [
            {"id": 2001, "state": "pending", "ref_id": "7001", "article": "CP-1", "sku": "900",
             "product_name": "Кепка", "sticker": "ii1234567800", "gtins": ["04600000000035"]}]}]"""
    }
}
