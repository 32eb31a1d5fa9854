// Stand-in for the app's server (the personal cabinet, «ЛК»), which can't be had here: the calls
// under /api that Api, Account, Sync, TaskSync and Updater make (shared/API.md), on the JDK's
// HTTP server. Everything lives in memory; devices, task batches and the published app version
// come from a JSON data file (sample-data.json beside this folder) or from a test's own calls.
// Test-only: it never ships in the app.
package ru.ellalin.tsd.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class ServerStub(data: JSONObject = JSONObject()) {

    class Device(val uid: String, val name: String, val disabled: Boolean)
    class Item(val id: Long, val kiz: String?, val barcode: String?, val scannedAt: String)
    class Doc(val id: Long, val uid: String, val notes: String, val number: Int, var status: String,
              val items: MutableList<Item> = ArrayList())
    class Task(val id: Long, val json: JSONObject, var state: String, var seqNo: Int?, var cis: String?,
               val gtins: List<String>)
    class Batch(val id: Long, val uid: String, val json: JSONObject, var lastSeq: Int,
                val tasks: MutableList<Task> = ArrayList())
    class App(val versionCode: Int, val versionName: String, val notes: String, val apk: ByteArray)

    private val devices = HashMap<String, Device>()
    val docs = LinkedHashMap<Long, Doc>()
    val batches = LinkedHashMap<Long, Batch>()
    private var app: App? = null
    private var nextId = 1L
    private var server: HttpServer? = null

    init {
        data.optJSONArray("devices")?.let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let {
                addDevice(it.getString("token"), it.getString("uid"), it.optString("name"), it.optBoolean("disabled"))
            }
        }
        data.optJSONArray("batches")?.let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let { addBatch(it.getString("uid"), it) }
        }
        data.optJSONObject("app")?.let {
            publish(it.getInt("version_code"), it.getString("version_name"), it.optString("notes"),
                Base64.getDecoder().decode(it.getString("apk_base64")))
        }
    }

    // ── the test's own calls ────────────────────────────────────────────────

    @Synchronized fun addDevice(token: String, uid: String, name: String, disabled: Boolean = false) {
        devices[token] = Device(uid, name, disabled)
    }

    /** A batch as GET /tsd/tasks lists it (id, source, title, supply_ref, last_seq, tasks). */
    @Synchronized fun addBatch(uid: String, b: JSONObject) {
        val batch = Batch(b.getLong("id"), uid, b, b.optInt("last_seq", 0))
        val tasks = b.optJSONArray("tasks") ?: JSONArray()
        for (i in 0 until tasks.length()) {
            val t = tasks.getJSONObject(i)
            val g = t.optJSONArray("gtins") ?: JSONArray()
            batch.tasks.add(Task(t.getLong("id"), t, t.optString("state", "pending"),
                if (t.isNull("seq_no")) null else t.optInt("seq_no"), null,
                (0 until g.length()).map { g.getString(it) }))
        }
        batches[batch.id] = batch
    }

    @Synchronized fun publish(versionCode: Int, versionName: String, notes: String, apk: ByteArray) {
        app = App(versionCode, versionName, notes, apk)
    }

    /** POST /tsd/documents: the sent number when it is free in the account, else the next one. */
    @Synchronized fun createDocument(uid: String, notes: String, number: Int?): Doc {
        val used = docs.values.filter { it.uid == uid }.map { it.number }
        val no = if (number != null && number > 0 && number !in used) number else lastDocNo(uid) + 1
        return Doc(nextId++, uid, notes, no, "draft").also { docs[it.id] = it }
    }

    private fun lastDocNo(uid: String): Int = docs.values.filter { it.uid == uid }.maxOfOrNull { it.number } ?: 0

    // ── HTTP ────────────────────────────────────────────────────────────────

    /** Binds to 127.0.0.1:[port] (0: a free one) and returns the base address for Settings. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/api/") { ex ->
            val (code, body) = try {
                synchronized(this) { handle(ex) }
            } catch (e: Exception) {
                500 to JSONObject().put("message", e.toString())
            }
            val bytes = if (body is ByteArray) body else body.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type",
                if (body is ByteArray) "application/vnd.android.package-archive" else "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() { server?.stop(0); server = null }

    private fun err(code: Int, msg: String) = code to JSONObject().put("message", msg)
    private val notFound get() = 404 to JSONObject().put("error", "NOT_FOUND")
    private val done get() = 200 to JSONObject().put("ok", true)

    private fun handle(ex: HttpExchange): Pair<Int, Any> {
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val dev = devices[token]
        if (dev == null || dev.disabled) return err(401, "Unauthorized")
        val uid = dev.uid
        val m = ex.requestMethod
        val p = ex.requestURI.path.removePrefix("/api").trimEnd('/').split("/").drop(1)
        val body = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        val json = if (body.isBlank()) JSONObject() else JSONObject(body)
        if (p.firstOrNull() != "tsd") return notFound
        val rest = p.drop(1)
        return when {
            m == "GET" && rest == listOf("status") -> 200 to JSONObject()
                .put("device", JSONObject().put("uid", uid).put("name", dev.name))
                .put("last_doc_no", lastDocNo(uid))
            rest.firstOrNull() == "documents" -> documents(m, uid, rest.drop(1), json)
            m == "GET" && rest == listOf("tasks") -> 200 to JSONObject().put("batches", JSONArray(
                batches.values.filter { b -> b.uid == uid && b.tasks.any { it.state != "bound" } }.map { batchJson(it) }))
            m == "POST" && rest == listOf("tasks", "bind") -> bind(uid, json.getJSONArray("bindings"))
            m == "POST" && rest == listOf("tasks", "cancel-batch") -> cancelBatch(uid, json.getLong("batch_id"))
            m == "GET" && rest == listOf("app") -> app?.let {
                200 to JSONObject().put("version_code", it.versionCode).put("version_name", it.versionName)
                    .put("size", it.apk.size).put("notes", it.notes).put("url", "/api/tsd/app/${it.versionCode}.apk")
            } ?: notFound
            m == "GET" && rest.size == 2 && rest[0] == "app" -> app?.takeIf { rest[1] == "${it.versionCode}.apk" }
                ?.let { 200 to it.apk } ?: notFound
            else -> notFound
        }
    }

    private fun docJson(d: Doc) = JSONObject().put("id", d.id).put("notes", d.notes)
        .put("device_doc_no", d.number).put("status", d.status)

    // the part before the first GS, as the app's Scan.key takes it
    private fun key(kiz: String): String = kiz.indexOf('\u001D').let { if (it > 0) kiz.substring(0, it) else kiz }

    private fun documents(m: String, uid: String, rest: List<String>, json: JSONObject): Pair<Int, Any> {
        if (rest.isEmpty()) return when (m) {
            "GET" -> 200 to JSONObject().put("documents", JSONArray(docs.values.filter { it.uid == uid }.map { docJson(it) }))
            "POST" -> 200 to JSONObject().put("document", docJson(createDocument(uid,
                json.optString("notes"), if (json.has("number")) json.getInt("number") else null)))
            else -> notFound
        }
        val d = rest[0].toLongOrNull()?.let { docs[it] }?.takeIf { it.uid == uid } ?: return notFound
        val final = d.status != "draft"
        return when {
            rest.size == 1 && m == "GET" -> 200 to JSONObject().put("document", docJson(d)).put("items",
                JSONArray(d.items.map {
                    JSONObject().put("id", it.id).put("kiz", it.kiz ?: JSONObject.NULL)
                        .put("barcode", it.barcode ?: JSONObject.NULL).put("scanned_at", it.scannedAt)
                }))
            rest.size == 1 && m == "DELETE" -> if (final) err(409, "Документ зафиксирован")
                else { docs.remove(d.id); done }
            rest.size == 2 && rest[1] == "finalize" && m == "POST" ->
                if (final) err(409, "Документ уже зафиксирован") else { d.status = "final"; done }
            rest.size == 2 && rest[1] == "items" && m == "POST" -> {
                if (final) return err(409, "Документ зафиксирован")
                val arr = json.optJSONArray("items") ?: JSONArray()
                val refused = JSONArray()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val kiz = o.optString("kiz").takeIf { o.has("kiz") && !o.isNull("kiz") && it.isNotEmpty() }
                    val barcode = o.optString("barcode").takeIf { o.has("barcode") && !o.isNull("barcode") && it.isNotEmpty() }
                    val dup = kiz != null && d.items.any { it.kiz != null && key(it.kiz) == key(kiz) }
                    if ((kiz == null && barcode == null) || dup) { refused.put(i); continue }
                    d.items.add(Item(nextId++, kiz, if (kiz == null) barcode else null, o.optString("scanned_at")))
                }
                (if (refused.length() == 0) 200 else 207) to JSONObject()
                    .put("accepted", arr.length() - refused.length()).put("refused", refused)
            }
            rest.size == 3 && rest[1] == "items" && m == "DELETE" -> {
                val item = d.items.firstOrNull { it.id.toString() == rest[2] } ?: return notFound
                if (final) err(409, "Документ зафиксирован") else { d.items.remove(item); done }
            }
            else -> notFound
        }
    }

    private fun batchJson(b: Batch) = JSONObject(b.json.toString()).apply { remove("uid") }.put("last_seq", b.lastSeq).put("tasks",
        JSONArray(b.tasks.map {
            JSONObject(it.json.toString()).put("state", it.state).put("seq_no", it.seqNo ?: JSONObject.NULL)
        }))

    private fun bind(uid: String, bindings: JSONArray): Pair<Int, Any> {
        val results = JSONArray()
        for (i in 0 until bindings.length()) {
            val o = bindings.getJSONObject(i)
            val id = o.getLong("task_id")
            val cis = o.getString("cis")
            val batch = batches.values.firstOrNull { b -> b.uid == uid && b.tasks.any { it.id == id } }
            val t = batch?.tasks?.first { it.id == id }
            val gtin = Regex("^01([0-9]{14})").find(key(cis))?.groupValues?.get(1)
            val other = batches.values.filter { it.uid == uid }.flatMap { it.tasks }
                .firstOrNull { it.id != id && it.state == "bound" && it.cis != null && key(it.cis!!) == key(cis) }
            val msg = when {
                batch == null || t == null -> "Задание не найдено"
                t.state == "bound" && t.cis != cis -> "Задание уже привязано к другому коду"
                other != null -> "Код уже привязан к заданию ${other.id}"
                t.gtins.isNotEmpty() && gtin !in t.gtins && !o.optBoolean("force") ->
                    "GTIN ${gtin ?: "—"} не относится к товару задания"
                else -> null
            }
            if (msg == null && t != null && t.state != "bound") {
                val seq = if (o.has("seq_no")) o.getInt("seq_no") else batch.lastSeq + 1
                t.state = "bound"; t.cis = cis; t.seqNo = seq
                batch.lastSeq = maxOf(batch.lastSeq, seq)
            }
            results.put(JSONObject().put("task_id", id).put("ok", msg == null).put("temporary", false)
                .put("message", msg ?: JSONObject.NULL))
        }
        return 200 to JSONObject().put("results", results)
    }

    private fun cancelBatch(uid: String, id: Long): Pair<Int, Any> {
        val b = batches[id]?.takeIf { it.uid == uid } ?: return notFound
        b.tasks.removeAll { it.state != "bound" }
        if (b.tasks.isEmpty()) batches.remove(id)
        return done
    }
}

/** From the command line: ServerStub [data file] [port], by default the sample data on 8080. */
fun main(args: Array<String>) {
    val file = File(args.getOrElse(0) { "stubs/server/sample-data.json" })
    val stub = ServerStub(JSONObject(file.readText()))
    val url = stub.start(args.getOrElse(1) { "8080" }.toInt())
    println("Server stand-in at $url (data: $file); Ctrl+C stops it")
    Thread.currentThread().join()
}
