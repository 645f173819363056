// A small stand-in for the app's REST server. The real server is outside code, not part of this
// project. This one serves the calls of data/ApiService.kt on 127.0.0.1 for runs and tests on this
// machine. It keeps one account and all data in memory for the life of the process.
package com.elletra.energy.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private val FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
private const val JSON = "application/json; charset=utf-8"

private class Fail(val status: Int, override val message: String) : Exception(message)

// Request bodies, read by Gson with the app's field names.
private class LoginIn(val username: String?, val password: String?)
private class PasswordIn(val oldPassword: String?, val newPassword: String?)
private class VehicleIn(
    val name: String?, val model: String?, val kind: String?, val energyType: String?, val fuelGrade: String?,
    val plate: String?, val purchaseDate: String?, val initialOdometer: Double?, val color: String?, val isHidden: Boolean,
)
private class LogIn(
    val occurredAt: String?, val odometer: Double?, val quantity: Double?, val unitPrice: Double?, val amount: Double?,
    val isFull: Boolean, val warningLight: Boolean, val missedPrevious: Boolean, val station: String?, val note: String?,
)
private class TxIn(val occurredAt: String?, val direction: String?, val category: String?, val amount: Double?, val note: String?)

// Stored records.
private class Vehicle(val id: Int, val sortOrder: Int, val v: VehicleIn)
private class Log(val id: Int, val vehicleId: Int, val at: LocalDateTime, val unitPrice: Double, val amount: Double, val r: LogIn) {
    val odometer get() = r.odometer!!
    val quantity get() = r.quantity!!
}
private class Tx(val id: Int, val vehicleId: Int, val at: LocalDateTime, val r: TxIn)

/** A log's figures derived from the vehicle's other logs; stretchQty/stretchDist are set only when consumption is. */
private class Calc(val distance: Double?, val consumption: Double?, val stretchQty: Double, val stretchDist: Double)

private val logOrder = compareBy<Log>({ it.at }, { it.odometer }, { it.id })

private fun div(a: Double, b: Double): Double? = if (b == 0.0) null else a / b

private fun parseAt(s: String?): LocalDateTime =
    try { LocalDateTime.parse(s ?: "") } catch (_: Exception) { throw Fail(400, "时间格式不正确") }

class StubServer(
    private val port: Int = 0,
    private val username: String = "alin",
    private var password: String = "123456",
    private val displayName: String = "阿林",
) {
    private val lock = Any()
    private val gson = GsonBuilder().serializeNulls().create()
    private val tokens = mutableSetOf<String>()
    private val vehicles = LinkedHashMap<Int, Vehicle>()
    private val logs = LinkedHashMap<Int, Log>()
    private val txs = LinkedHashMap<Int, Tx>()
    private var nextVehicleId = 1
    private var nextLogId = 1
    private var nextTxId = 1
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Binds 127.0.0.1 on the given port (0 = any free one) and returns the bound port. */
    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val p = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        pool = p
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private fun handle(ex: HttpExchange) {
        val (status, type, text) = try {
            synchronized(lock) { dispatch(ex) }
        } catch (e: Fail) {
            Triple(e.status, JSON, message(e.message))
        } catch (e: JsonParseException) {
            Triple(400, JSON, message("请求格式不正确"))
        } catch (e: Exception) {
            Triple(500, JSON, message("服务器内部错误"))
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun message(text: String) = gson.toJson(mapOf("message" to text))

    private fun <T> body(ex: HttpExchange, cls: Class<T>): T =
        gson.fromJson(ex.requestBody.readBytes().toString(Charsets.UTF_8), cls) ?: throw Fail(400, "请求格式不正确")

    private fun dispatch(ex: HttpExchange): Triple<Int, String, String> {
        val m = ex.requestMethod
        val path = ex.requestURI.path
        if (!path.startsWith("/api/")) throw Fail(404, "接口不存在")
        val p = path.removePrefix("/api/").trimEnd('/').split("/")
        if (m == "POST" && p == listOf("auth", "login")) return ok(login(body(ex, LoginIn::class.java)))
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (token == null || token !in tokens) throw Fail(401, "登录已失效，请重新登录")
        val q = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val id = p.getOrNull(1)?.toIntOrNull()
        val res: Any = when {
            m == "GET" && p == listOf("auth", "me") -> user()
            m == "POST" && p == listOf("auth", "change-password") -> changePassword(body(ex, PasswordIn::class.java))
            p == listOf("vehicles") && m == "GET" -> vehicles.values.sortedBy { it.sortOrder }.map { vehicleJson(it) }
            p == listOf("vehicles") && m == "POST" -> saveVehicle(null, body(ex, VehicleIn::class.java))
            p.size == 2 && p[0] == "vehicles" && id != null && m == "PUT" -> saveVehicle(vehicle(id), body(ex, VehicleIn::class.java))
            p.size == 2 && p[0] == "vehicles" && id != null && m == "DELETE" -> deleteVehicle(vehicle(id))
            p.size == 3 && p[0] == "vehicles" && id != null -> when (p[2] to m) {
                "energy-logs" to "GET" -> page(vehicle(id), logs.values.filter { it.vehicleId == id }
                    .sortedWith(compareByDescending<Log> { it.at }.thenByDescending { it.id }), q) { l, c -> logJson(l, c!!) }
                "energy-logs" to "POST" -> saveLog(vehicle(id).id, null, body(ex, LogIn::class.java))
                "transactions" to "GET" -> page(vehicle(id), txs.values.filter { it.vehicleId == id }
                    .sortedWith(compareByDescending<Tx> { it.at }.thenByDescending { it.id }), q) { t, _ -> txJson(t) }
                "transactions" to "POST" -> saveTx(vehicle(id).id, null, body(ex, TxIn::class.java))
                "stats" to "GET" -> stats(vehicle(id), q)
                "export.csv" to "GET" -> return Triple(200, "text/csv; charset=utf-8", csv(vehicle(id)))
                else -> throw Fail(404, "接口不存在")
            }
            p.size == 2 && p[0] == "energy-logs" && id != null && m == "PUT" -> log(id).let { saveLog(it.vehicleId, it.id, body(ex, LogIn::class.java)) }
            p.size == 2 && p[0] == "energy-logs" && id != null && m == "DELETE" -> { logs.remove(log(id).id); mapOf("message" to "已删除") }
            p.size == 2 && p[0] == "transactions" && id != null && m == "PUT" -> tx(id).let { saveTx(it.vehicleId, it.id, body(ex, TxIn::class.java)) }
            p.size == 2 && p[0] == "transactions" && id != null && m == "DELETE" -> { txs.remove(tx(id).id); mapOf("message" to "已删除") }
            else -> throw Fail(404, "接口不存在")
        }
        return ok(res)
    }

    private fun ok(res: Any) = Triple(200, JSON, gson.toJson(res))

    private fun vehicle(id: Int) = vehicles[id] ?: throw Fail(404, "车辆不存在")
    private fun log(id: Int) = logs[id] ?: throw Fail(404, "记录不存在")
    private fun tx(id: Int) = txs[id] ?: throw Fail(404, "记录不存在")

    private fun user() = mapOf("id" to 1, "username" to username, "displayName" to displayName)

    private fun login(b: LoginIn): Any {
        if (b.username != username || b.password != password) throw Fail(401, "账号或密码错误")
        val token = UUID.randomUUID().toString()
        tokens += token
        return mapOf("token" to token, "user" to user())
    }

    private fun changePassword(b: PasswordIn): Any {
        if (b.oldPassword != password) throw Fail(400, "原密码错误")
        if (b.newPassword.isNullOrBlank()) throw Fail(400, "新密码不能为空")
        password = b.newPassword
        return mapOf("message" to "密码已修改")
    }

    private fun saveVehicle(old: Vehicle?, b: VehicleIn): Any {
        if (b.name.isNullOrBlank()) throw Fail(400, "车辆名称不能为空")
        val id = old?.id ?: nextVehicleId++
        val v = Vehicle(id, old?.sortOrder ?: (vehicles.values.maxOfOrNull { it.sortOrder } ?: 0) + 1, b)
        vehicles[id] = v
        return vehicleJson(v)
    }

    private fun deleteVehicle(v: Vehicle): Any {
        vehicles.remove(v.id)
        logs.values.removeIf { it.vehicleId == v.id }
        txs.values.removeIf { it.vehicleId == v.id }
        return mapOf("message" to "车辆已删除")
    }

    private fun saveLog(vehicleId: Int, oldId: Int?, b: LogIn): Any {
        val at = parseAt(b.occurredAt)
        if (b.odometer == null) throw Fail(400, "请填写当前总里程")
        val q = b.quantity ?: 0.0
        if (q <= 0) throw Fail(400, "数量必须大于0")
        val amount = b.amount ?: b.unitPrice?.times(q) ?: throw Fail(400, "请填写金额或单价")
        if (amount <= 0) throw Fail(400, "金额必须大于0")
        val l = Log(oldId ?: nextLogId++, vehicleId, at, b.unitPrice ?: amount / q, amount, b)
        logs[l.id] = l
        return logJson(l, calc(vehicleId).getValue(l.id))
    }

    private fun saveTx(vehicleId: Int, oldId: Int?, b: TxIn): Any {
        val at = parseAt(b.occurredAt)
        if (b.direction != "expense" && b.direction != "income") throw Fail(400, "收支类型不正确")
        if (b.category.isNullOrBlank()) throw Fail(400, "请选择费用类型")
        if ((b.amount ?: 0.0) <= 0) throw Fail(400, "金额必须大于0")
        val t = Tx(oldId ?: nextTxId++, vehicleId, at, b)
        txs[t.id] = t
        return txJson(t)
    }

    private fun lastOdometer(v: Vehicle) = logs.values.filter { it.vehicleId == v.id }.maxOfOrNull { it.odometer } ?: v.v.initialOdometer

    private fun vehicleJson(v: Vehicle): Map<String, Any?> {
        val b = v.v
        return linkedMapOf(
            "id" to v.id, "name" to b.name, "model" to b.model, "kind" to (b.kind ?: "car"), "energyType" to (b.energyType ?: "fuel"),
            "fuelGrade" to b.fuelGrade, "plate" to b.plate, "purchaseDate" to b.purchaseDate, "initialOdometer" to b.initialOdometer,
            "color" to (b.color?.takeIf { it.isNotBlank() } ?: "#0E9F6E"), "isHidden" to b.isHidden, "sortOrder" to v.sortOrder,
            "lastOdometer" to lastOdometer(v),
            "lastLogAt" to logs.values.filter { it.vehicleId == v.id }.maxOfOrNull { it.at }?.format(FMT),
            "logCount" to logs.values.count { it.vehicleId == v.id },
            "transactionCount" to txs.values.count { it.vehicleId == v.id },
        )
    }

    private fun logJson(l: Log, c: Calc): Map<String, Any?> = linkedMapOf(
        "id" to l.id, "vehicleId" to l.vehicleId, "occurredAt" to l.at.format(FMT), "odometer" to l.odometer,
        "quantity" to l.quantity, "unitPrice" to l.unitPrice, "amount" to l.amount, "consumption" to c.consumption,
        "reportedConsumption" to null, "distance" to c.distance, "isFull" to l.r.isFull, "warningLight" to l.r.warningLight,
        "missedPrevious" to l.r.missedPrevious, "station" to l.r.station, "note" to l.r.note, "source" to "app",
    )

    private fun txJson(t: Tx): Map<String, Any?> = linkedMapOf(
        "id" to t.id, "vehicleId" to t.vehicleId, "occurredAt" to t.at.format(FMT), "direction" to t.r.direction,
        "category" to t.r.category, "amount" to t.r.amount, "note" to t.r.note, "source" to "app",
    )

    private fun <T> page(v: Vehicle, all: List<T>, q: Map<String, String>, json: (T, Calc?) -> Any): Any {
        val c = calc(v.id)
        val offset = (q["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val limit = (q["limit"]?.toIntOrNull() ?: 1000).coerceAtLeast(0)
        val items = all.drop(offset).take(limit).map { json(it, (it as? Log)?.let { l -> c.getValue(l.id) }) }
        return mapOf("items" to items, "total" to all.size, "lastOdometer" to lastOdometer(v))
    }

    /** Distance and consumption of every log of one vehicle, walking its logs in time order. */
    private fun calc(vehicleId: Int): Map<Int, Calc> {
        val list = logs.values.filter { it.vehicleId == vehicleId }.sortedWith(logOrder)
        var lastFull = -1
        return list.mapIndexed { i, l ->
            var c = Calc(if (i > 0) l.odometer - list[i - 1].odometer else null, null, 0.0, 0.0)
            if (l.r.isFull) {
                if (lastFull >= 0) {
                    val stretch = list.subList(lastFull + 1, i + 1)
                    val d = l.odometer - list[lastFull].odometer
                    if (d > 0 && stretch.none { it.r.missedPrevious }) {
                        val qty = stretch.sumOf { it.quantity }
                        c = Calc(c.distance, qty * 100 / d, qty, d)
                    }
                }
                lastFull = i
            }
            l.id to c
        }.toMap()
    }

    /** Totals of some logs and transactions, shared by the summary and each month. */
    private class Fig(ls: List<Log>, ts: List<Tx>, c: Map<Int, Calc>) {
        val distance = ls.sumOf { c.getValue(it.id).distance ?: 0.0 }
        val quantity = ls.sumOf { it.quantity }
        val amount = ls.sumOf { it.amount }
        val expense = ts.filter { it.r.direction == "expense" }.sumOf { it.r.amount!! }
        val income = ts.filter { it.r.direction == "income" }.sumOf { it.r.amount!! }
        val consumption = div(ls.sumOf { c.getValue(it.id).stretchQty } * 100, ls.sumOf { c.getValue(it.id).stretchDist })
    }

    private fun stats(v: Vehicle, q: Map<String, String>): Any {
        val range = q["range"] ?: "all"
        val sent = range == "1m" || range == "custom"
        val today = LocalDate.now()
        val vl = logs.values.filter { it.vehicleId == v.id }
        val vt = txs.values.filter { it.vehicleId == v.id }
        val from = q["from"]?.takeIf { sent }?.let { parseAt(it) } ?: when (range) {
            "1m" -> today.minusMonths(1)
            "3m" -> today.minusMonths(3)
            "6m" -> today.minusMonths(6)
            "1y" -> today.minusMonths(12)
            "year" -> today.withDayOfYear(1)
            else -> (vl.map { it.at } + vt.map { it.at }).minOrNull()?.toLocalDate() ?: today
        }.atStartOfDay()
        val to = q["to"]?.takeIf { sent }?.let { parseAt(it) } ?: today.atTime(23, 59, 59)
        val c = calc(v.id)
        val ls = vl.filter { it.at in from..to }.sortedWith(logOrder)
        val ts = vt.filter { it.at in from..to }.sortedBy { it.at }
        val f = Fig(ls, ts, c)
        val total = f.amount + f.expense
        val summary = linkedMapOf(
            "distance" to f.distance, "energyQuantity" to f.quantity, "energyAmount" to f.amount, "otherExpense" to f.expense,
            "totalExpense" to total, "income" to f.income, "netExpense" to total - f.income, "avgConsumption" to f.consumption,
            "avgUnitPrice" to div(f.amount, f.quantity), "energyCostPerKm" to div(f.amount, f.distance),
            "totalCostPerKm" to div(total, f.distance), "energyCostPer100km" to div(f.amount, f.distance)?.times(100),
            "totalCostPer100km" to div(total, f.distance)?.times(100), "logCount" to ls.size, "transactionCount" to ts.size,
        )
        val month = { at: LocalDateTime -> at.format(DateTimeFormatter.ofPattern("yyyy-MM")) }
        val monthly = (ls.map { month(it.at) } + ts.map { month(it.at) }).toSortedSet().map { mo ->
            val mf = Fig(ls.filter { month(it.at) == mo }, ts.filter { month(it.at) == mo }, c)
            linkedMapOf(
                "month" to mo, "distance" to mf.distance, "energyQuantity" to mf.quantity, "energyAmount" to mf.amount,
                "otherExpense" to mf.expense, "income" to mf.income, "consumption" to mf.consumption,
            )
        }
        val trend = ls.filter { c.getValue(it.id).consumption != null }.map {
            linkedMapOf(
                "date" to it.at.format(FMT), "odometer" to it.odometer, "consumption" to c.getValue(it.id).consumption,
                "unitPrice" to it.unitPrice, "amount" to it.amount, "quantity" to it.quantity,
            )
        }
        val electric = v.v.energyType == "electric"
        val categories = (if (f.amount > 0) listOf(mapOf("name" to (if (electric) "充电费" else "加油费"), "amount" to f.amount)) else emptyList()) +
            ts.filter { it.r.direction == "expense" }.groupBy { it.r.category }
                .map { (name, list) -> mapOf("name" to name, "amount" to list.sumOf { it.r.amount!! }) }
                .sortedByDescending { it["amount"] as Double }
        val recent = (ls.map { l ->
            l.at to linkedMapOf(
                "id" to l.id, "type" to "energy", "occurredAt" to l.at.format(FMT), "title" to (if (electric) "充电" else "加油"),
                "subtitle" to (l.r.note ?: l.r.station), "amount" to l.amount, "consumption" to c.getValue(l.id).consumption,
                "odometer" to l.odometer, "quantity" to l.quantity, "unitPrice" to l.unitPrice,
            )
        } + ts.map { t ->
            t.at to linkedMapOf(
                "id" to t.id, "type" to t.r.direction, "occurredAt" to t.at.format(FMT), "title" to t.r.category,
                "subtitle" to t.r.note, "amount" to t.r.amount, "consumption" to null, "odometer" to null, "quantity" to null,
                "unitPrice" to null,
            )
        }).sortedByDescending { it.first }.take(20).map { it.second }
        return linkedMapOf(
            "vehicle" to vehicleJson(v), "range" to range, "from" to from.format(FMT), "to" to to.format(FMT), "summary" to summary,
            "monthly" to monthly, "trend" to trend, "categories" to categories, "recent" to recent,
        )
    }

    private fun csv(v: Vehicle): String {
        val cell = { s: Any? ->
            val t = when (s) { null -> ""; is Double -> BigDecimal.valueOf(s).stripTrailingZeros().toPlainString(); else -> s.toString() }
            if (t.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + t.replace("\"", "\"\"") + "\"" else t
        }
        val c = calc(v.id)
        val energy = if (v.v.energyType == "electric") "充电" else "加油"
        val rows = logs.values.filter { it.vehicleId == v.id }.map { l ->
            l.at to listOf(energy, l.at.format(FMT), l.odometer, l.quantity, l.unitPrice, l.amount, c.getValue(l.id).consumption,
                if (l.r.isFull) "是" else "否", "", l.r.station, l.r.note)
        } + txs.values.filter { it.vehicleId == v.id }.map { t ->
            t.at to listOf(if (t.r.direction == "income") "收入" else "支出", t.at.format(FMT), null, null, null, t.r.amount, null,
                "", t.r.category, null, t.r.note)
        }
        val header = "类型,时间,里程,数量,单价,金额,能耗,加满,类别,站点,备注"
        return (listOf(header) + rows.sortedBy { it.first }.map { r -> r.second.joinToString(",") { cell(it) } })
            .joinToString("\r\n", postfix = "\r\n")
    }
}

/** Runs the stub on its own: port from args[0] or -Dstub.port (8080), account from -Dstub.username/password/displayName. */
fun main(args: Array<String>) {
    val username = System.getProperty("stub.username") ?: "alin"
    val server = StubServer(
        port = args.getOrNull(0)?.toIntOrNull() ?: System.getProperty("stub.port")?.toIntOrNull() ?: 8080,
        username = username,
        password = System.getProperty("stub.password") ?: "123456",
        displayName = System.getProperty("stub.displayName") ?: "阿林",
    )
    val port = server.start()
    println("Stub server listening on http://127.0.0.1:$port/ (account $username)")
    Thread.currentThread().join()
}
