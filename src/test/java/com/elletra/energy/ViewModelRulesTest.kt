/*
 * Checks view-model rules directly: which vehicle stays selected as vehicles are created, deleted
 * or hidden, that a refused token signs the user out, and the from and to bounds that stats
 * reports for a one-month and a custom range.
 */
package com.elletra.energy

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class ViewModelRulesTest : AppTest() {
    private fun select(id: Int) {
        vm.selectVehicle(id)
        // Waits for the load started by the selection so the next assertion sees its result.
        waitFor("select") { !vm.loading }
    }

    @Test
    fun selectionAfterLoadSaveAndDelete() {
        signedIn()
        val (h, a, b, c) = api { listOf(createVehicle(car("H").copy(isHidden = true)), createVehicle(car("A")), createVehicle(car("B")), createVehicle(car("C"))).map { it.id } }
        assertEquals(a, vm.selectedVehicleId)
        select(b)
        api { deleteVehicle(b) }
        assertEquals(a, vm.selectedVehicleId)
        select(c)
        api { updateVehicle(c, car("C").copy(isHidden = true)) }
        assertEquals(a, vm.selectedVehicleId)
        vm.saveVehicle(null, car("D").copy(isHidden = true)) {}
        waitFor("save") { !vm.saving }
        assertEquals(a, vm.selectedVehicleId)
        // The refreshes above kept A, but a delete through the view model is expected to select H,
        // even though H is hidden.
        vm.deleteVehicle(c) {}
        waitFor("delete") { !vm.saving }
        assertEquals(h, vm.selectedVehicleId)
        api { updateVehicle(a, car("A").copy(isHidden = true)) }
        assertEquals(h, vm.selectedVehicleId)
    }

    @Test
    fun unauthorizedLoadLogsOut() {
        signedIn()
        vm.container.session.token = "bad"
        vm.refreshAll()
        waitForToast("登录已失效，请重新登录")
        waitFor("logout") { !vm.loggedIn && vm.container.session.token == null }
        waitForText("账号")
    }

    @Test
    fun statsBoundsForMonthAndCustom() {
        signedIn()
        api { createVehicle(car("A")) }
        val today = LocalDate.now()
        vm.setRange("1m")
        waitFor("1m") { vm.stats?.range == "1m" }
        assertEquals("${today.minusMonths(1)}T00:00:00" to "${today}T23:59:59", vm.stats!!.from to vm.stats!!.to)
        // A single leap day as a custom range must span that whole day, 00:00:00 to 23:59:59.
        vm.setCustomRange(LocalDate.of(2024, 2, 29), LocalDate.of(2024, 2, 29))
        waitFor("custom") { vm.stats?.range == "custom" }
        assertEquals("2024-02-29T00:00:00" to "2024-02-29T23:59:59", vm.stats!!.from to vm.stats!!.to)
    }
}
