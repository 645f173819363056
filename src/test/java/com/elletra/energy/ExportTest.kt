/*
 * Verifies that exporting the current vehicle writes a CSV into the cache directory and offers it
 * through a share chooser. After seeding one fill-up and one expense through the API, the test
 * taps the export entry on the 我的 tab and waits for Robolectric to record a started activity. It
 * then unpacks the chooser's ACTION_SEND intent and checks four things: the read-grant flag, a
 * content URI under the app's FileProvider authority, a file name built from the selected vehicle
 * id, and the file's contents.
 */
package com.elletra.energy

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.elletra.energy.data.TransactionUpsert
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ExportTest : AppTest() {
    @Test
    fun sharesCsvThroughFileProvider() {
        signedIn()
        api {
            val id = createVehicle(car("通勤车")).id
            createEnergyLog(id, fill(3, 1000.0, 40.0, 300.0))
            createTransaction(id, TransactionUpsert(at(2), "expense", "洗车", 45.0, "精洗"))
        }
        compose.onNodeWithContentDescription("我的").performClick()
        compose.onNodeWithText("导出当前车辆数据").performScrollTo().performClick()
        val app = RuntimeEnvironment.getApplication()
        // peekNextStartedActivity does not consume the intent, so the wait can poll.
        // nextStartedActivity then takes that same intent off the queue.
        waitFor("chooser") { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Without FLAG_GRANT_READ_URI_PERMISSION, the receiving app could not open the content
        // URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.elletra.energy.fileprovider", uri.authority)
        val name = "vehicle_${vm.selectedVehicleId}.csv"
        assertTrue(uri.path!!.endsWith("/$name"))
        val csv = File(app.cacheDir, name).readText()
        // The amount 300.0 must be written as ",300," with no decimal part, and the note 精洗 must
        // be exported too. Passing csv as the message prints the whole file when the check fails.
        assertTrue(csv, csv.contains("加油,") && csv.contains(",300,") && csv.contains("洗车") && csv.contains("精洗"))
    }
}
