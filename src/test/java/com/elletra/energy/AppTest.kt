package com.elletra.energy

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.ViewModelProvider
import com.elletra.energy.data.ApiService
import com.elletra.energy.data.EnergyLogUpsert
import com.elletra.energy.data.VehicleUpsert
import com.elletra.energy.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Launches MainActivity under Robolectric against a fresh stub server on a free port. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    val server = StubServer()
    var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startServer() {
        System.setProperty("energy.baseUrl", "http://127.0.0.1:${server.start()}/")
    }

    @After
    fun stopAll() {
        scenario?.close()
        server.stop()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Idles the main looper (where network answers resume) until [condition] holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun waitForText(text: String, substring: Boolean = false) = waitFor(text) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitForToast(text: String) = waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    /** Types into the text field whose label or text is [label]. */
    fun type(label: String, text: String, replace: Boolean = false) {
        val field = compose.onNode(hasSetTextAction() and hasText(label, substring = true))
        if (replace) field.performTextReplacement(text) else field.performTextInput(text)
    }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** The activity's view model, as the app itself holds it. */
    val vm: MainViewModel
        get() {
            var model: MainViewModel? = null
            scenario!!.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
            return model!!
        }

    /** Sets up data through the app's own ApiService (tests run on the main thread), then reloads. */
    fun <T> api(block: suspend ApiService.() -> T): T = runBlocking { vm.container.api.block() }.also {
        vm.refreshAll()
        waitFor("reload") { !vm.loading }
    }

    fun car(name: String, odometer: Double? = null) = VehicleUpsert(name, null, "car", "fuel", "92#", null, null, odometer, null, false)

    fun at(daysAgo: Long): String = LocalDateTime.now().minusDays(daysAgo).withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)

    /** A full fill-up [daysAgo] days back. */
    fun fill(daysAgo: Long, odometer: Double, quantity: Double, amount: Double) =
        EnergyLogUpsert(at(daysAgo), odometer, quantity, null, amount, true, false, false, null, null)

    fun signIn(username: String = "alin", password: String = "123456") {
        launch()
        type("账号", username)
        type("密码", password)
        click("登录")
    }

    /** Signs in and waits until the login's own vehicle load has finished. */
    fun signedIn() {
        signIn()
        waitFor("login") { !vm.saving }
    }
}
