/*
 * Tests vehicle switching in two ways. The first test seeds one vehicle with a 300 fill and
 * another with fills of 150 and 240. It picks the second vehicle and expects its figures, 150 +
 * 240 = 390.00 and 5420 - 5000 = 420, with no trace of the first. The second test puts a
 * forwarding HttpServer in front of StubServer so that one vehicle's requests can be held back. It
 * selects B and then C, lets B's answers arrive after C's, and checks that the view model still
 * shows C.
 */
package com.elletra.energy

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test

class SwitchVehicleTest : AppTest() {
    @Test
    fun heroFollowsChosenVehicle() {
        signIn()
        waitForText("还没有车辆")
        api {
            createEnergyLog(createVehicle(car("通勤车")).id, fill(2, 1000.0, 40.0, 300.0))
            val other = createVehicle(car("备用车")).id
            createEnergyLog(other, fill(3, 5000.0, 20.0, 150.0))
            createEnergyLog(other, fill(1, 5420.0, 30.0, 240.0))
        }
        waitForText("300.00")
        // Clicking the current vehicle's name opens the choice in which 备用车 can be tapped.
        compose.onAllNodesWithText("通勤车")[0].performClick()
        click("备用车")
        waitForText("390.00")
        waitForText("420")
        // No node may still carry the first vehicle's name afterwards, so the choice list must
        // have closed as well.
        compose.onAllNodesWithText("通勤车").assertCountEquals(0)
        compose.onAllNodesWithText("300.00").assertCountEquals(0)
    }

    @Test
    fun lateLoadOfEarlierChoiceIsDropped() {
        // A front for the stub that holds back the requests under `held` until `release` opens.
        val target = System.getProperty("energy.baseUrl")
        // Request paths start with "/", so no path starts with "-" and nothing is held until the
        // prefix is set.
        val held = AtomicReference("-")
        // Held handler threads block on this latch; countDown opens it once and for all.
        val release = CountDownLatch(1)
        // Counts the held requests whose responses have been fully sent.
        val heldDone = AtomicInteger()
        val client = OkHttpClient()
        val front = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A cached pool gives each exchange its own thread, so a handler blocked on the latch does
        // not stall the requests for C.
        front.executor = Executors.newCachedThreadPool()
        front.createContext("/") { ex ->
            val path = ex.requestURI.toString()
            // Whether a request is held is decided when it arrives, so changing held later only
            // affects requests that come after.
            val isHeld = path.startsWith(held.get())
            if (isHeld) release.await()
            val body = ex.requestBody.readBytes()
            // target ends with "/", so the path's leading slash is removed to avoid a double
            // slash.
            val request = Request.Builder().url(target + path.removePrefix("/"))
                .method(ex.requestMethod, if (ex.requestMethod == "GET") null else body.toRequestBody(ex.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()))
            // The Authorization header is copied so that StubServer sees the signed-in session.
            ex.requestHeaders.getFirst("Authorization")?.let { request.header("Authorization", it) }
            client.newCall(request.build()).execute().use { res ->
                val bytes = res.body!!.bytes()
                ex.responseHeaders.set("Content-Type", res.header("Content-Type") ?: "application/json")
                // In HttpServer, -1 means no response body; 0 would mean a chunked body.
                ex.sendResponseHeaders(res.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            // The count rises only after the response is written, so waiting on it means B's
            // answers have reached the app.
            if (isHeld) heldDone.incrementAndGet()
        }
        front.start()
        // This replaces the address that AppTest's @Before set, before signedIn launches the
        // activity.
        System.setProperty("energy.baseUrl", "http://127.0.0.1:${front.address.port}/")
        try {
            signedIn()
            val (b, c) = api {
                createVehicle(car("A"))
                // b and c are the ids of the vehicles named V111.0 and V222.0, each with one fill
                // whose amount is 111 or 222.
                listOf(111.0, 222.0).map { amount -> createVehicle(car("V$amount")).id.also { createEnergyLog(it, fill(1, 1000.0, 10.0, amount)) } }
            }
            // Only paths under B's own vehicle prefix are held, so C's loads and the vehicle list
            // pass straight through.
            held.set("/api/vehicles/$b/")
            // Selecting B and then C straight away leaves B's loads in flight and blocked while
            // C's are answered.
            vm.selectVehicle(b)
            vm.selectVehicle(c)
            waitFor("C's logs") { vm.energyLogs.singleOrNull()?.amount == 222.0 }
            release.countDown()
            // Three held requests for B are expected to complete once the latch opens.
            waitFor("B's late load") { heldDone.get() == 3 }
            // The sleep and idle give the main thread time to apply any late result for B before
            // the assertions.
            Thread.sleep(300)
            compose.waitForIdle()
            assertEquals(c, vm.selectedVehicleId)
            assertEquals(222.0, vm.energyLogs.single().amount, 0.0)
        } finally {
            // Opening the latch again does nothing if it is already open, and otherwise frees
            // blocked handlers when the test fails early.
            release.countDown()
            // stop(0) closes the front server without waiting for exchanges that are still open.
            front.stop(0)
        }
    }
}
