package com.elletra.energy

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.elletra.energy.stub.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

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

    fun signIn(username: String = "alin", password: String = "123456") {
        launch()
        type("账号", username)
        type("密码", password)
        click("登录")
    }
}
