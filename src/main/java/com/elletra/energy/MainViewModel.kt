/*
 * Holds the app's UI state as Compose snapshot state and sends every server call through the
 * container's api, with the login kept in its session. A restored session, a login, and each
 * vehicle save or delete reload the vehicle list, choose a selected vehicle, store that choice in
 * the session, and then load that vehicle's stats, energy logs and transactions. Changing the
 * range refetches only stats. Each call runs in a viewModelScope coroutine that sets loading for
 * reads or saving for writes. Failures set error, and most paths also log out on an HTTP 401.
 */
package com.elletra.energy

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elletra.energy.data.AppContainer
import com.elletra.energy.data.ChangePasswordRequest
import com.elletra.energy.data.EnergyLogDto
import com.elletra.energy.data.EnergyLogUpsert
import com.elletra.energy.data.LoginRequest
import com.elletra.energy.data.StatsDto
import com.elletra.energy.data.TransactionDto
import com.elletra.energy.data.TransactionUpsert
import com.elletra.energy.data.UserDto
import com.elletra.energy.data.VehicleDto
import com.elletra.energy.data.VehicleUpsert
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.time.LocalDate
import retrofit2.HttpException

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val container = AppContainer(application)

    /**
     * Starts from the session flag, so a saved login skips the login screen and init loads data at
     * once.
     */
    var loggedIn by mutableStateOf(container.session.isLoggedIn)
        private set
    var user by mutableStateOf(
        if (container.session.isLoggedIn) {
            // For a restored session the id is 0 and the names come from the session, with a fixed
            // default display name when none was stored.
            UserDto(0, container.session.username ?: "", container.session.displayName ?: "阿林")
        } else {
            null
        }
    )
        private set
    var vehicles by mutableStateOf<List<VehicleDto>>(emptyList())
        private set
    /**
     * Restored from the session. It may name a vehicle that is now missing or hidden, and
     * loadVehicles corrects it.
     */
    var selectedVehicleId by mutableStateOf(container.session.selectedVehicleId)
        private set
    var stats by mutableStateOf<StatsDto?>(null)
        private set
    var energyLogs by mutableStateOf<List<EnergyLogDto>>(emptyList())
        private set
    var transactions by mutableStateOf<List<TransactionDto>>(emptyList())
        private set
    /**
     * Range code sent to the server. "custom" and "1m" get explicit bounds in fetchStats, and
     * every other code is passed as is.
     */
    var selectedRange by mutableStateOf("1y")
        private set
    /**
     * ISO date text from LocalDate.toString. Only setCustomRange sets it and setRange clears it,
     * so it is non-null only while the range is "custom".
     */
    var customFrom by mutableStateOf<String?>(null)
        private set
    var customTo by mutableStateOf<String?>(null)
        private set
    /**
     * loading covers reads and saving covers writes and login, so the UI can show them separately.
     */
    var loading by mutableStateOf(false)
        private set
    var saving by mutableStateOf(false)
        private set
    /**
     * error and toast have public setters so the UI can clear them after showing them.
     */
    var error by mutableStateOf<String?>(null)
    var toast by mutableStateOf<String?>(null)

    init {
        if (loggedIn) {
            refreshAll()
        }
    }

    /**
     * Blank input is rejected before any request. The username is trimmed but the password is not.
     * onSuccess runs only after the vehicles and their data have loaded. If that load fails, the
     * session is already saved and loggedIn is true, but onSuccess is not called. The error goes
     * straight to errorMessage without handleError, so a 401 here does not log out.
     */
    fun login(username: String, password: String, onSuccess: () -> Unit) {
        if (username.isBlank() || password.isBlank()) {
            error = "请输入账号和密码"
            return
        }
        viewModelScope.launch {
            saving = true
            try {
                val res = container.api.login(LoginRequest(username.trim(), password))
                container.session.save(res)
                user = res.user
                loggedIn = true
                loadVehicles()
                onSuccess()
            } catch (e: Throwable) {
                error = container.errorMessage(e)
            } finally {
                saving = false
            }
        }
    }

    /**
     * Null when the id is not in the list, and it can be a hidden vehicle.
     */
    val selectedVehicle: VehicleDto?
        get() = vehicles.firstOrNull { it.id == selectedVehicleId }

    val visibleVehicles: List<VehicleDto>
        get() = vehicles.filter { !it.isHidden }

    /**
     * Clears the session and the loaded data. The range choice, error, toast and flags are kept.
     */
    fun logout() {
        container.session.clear()
        loggedIn = false
        user = null
        vehicles = emptyList()
        selectedVehicleId = null
        stats = null
        energyLogs = emptyList()
        transactions = emptyList()
    }

    /**
     * Does nothing while logged out, so it cannot send requests without a session.
     */
    fun refreshAll() {
        if (!loggedIn) return
        viewModelScope.launch {
            loading = true
            try {
                loadVehicles()
            } catch (e: Throwable) {
                handleError(e)
            } finally {
                loading = false
            }
        }
    }

    /**
     * Keeps the saved choice only if it is in the list and not hidden. Otherwise it picks the
     * first visible vehicle, or the first vehicle if all are hidden. Example: saved id 5 with list
     * [3 hidden, 7, 5 hidden] selects 7. An empty list gives null, and the previous stats, logs
     * and transactions are left as they were.
     */
    private suspend fun loadVehicles() {
        val list = container.api.vehicles()
        vehicles = list
        if (selectedVehicleId == null || list.none { it.id == selectedVehicleId && !it.isHidden }) {
            selectedVehicleId = list.firstOrNull { !it.isHidden }?.id ?: list.firstOrNull()?.id
        }
        // Written even when null, so the next start does not restore a vehicle that is gone.
        container.session.selectedVehicleId = selectedVehicleId
        selectedVehicleId?.let { loadVehicleData(it) }
    }

    /**
     * Selecting the current id does nothing and does not reload. Data is cleared before the load
     * so the old vehicle's figures are not shown under the new one. Hidden vehicles are not
     * refused here.
     */
    fun selectVehicle(id: Int) {
        if (selectedVehicleId == id) return
        selectedVehicleId = id
        container.session.selectedVehicleId = id
        stats = null
        energyLogs = emptyList()
        transactions = emptyList()
        viewModelScope.launch {
            loading = true
            try {
                loadVehicleData(id)
            } catch (e: Throwable) {
                handleError(e)
            } finally {
                loading = false
            }
        }
    }

    /**
     * All three requests finish before any state is assigned. If one fails, the previous stats,
     * logs and transactions stay as they were rather than mixing two loads. A load that finishes
     * after another vehicle was selected is dropped.
     */
    private suspend fun loadVehicleData(vehicleId: Int) {
        // The three requests run one after another, not in parallel.
        val s = fetchStats(vehicleId)
        val logs = container.api.energyLogs(vehicleId)
        val tx = container.api.transactions(vehicleId)
        if (vehicleId != selectedVehicleId) return
        stats = s
        energyLogs = logs.items
        transactions = tx.items
    }

    /**
     * Custom bounds cover whole days, from midnight of the first day to 23:59:59 of the last. For
     * example, a range of one day sends that date with T00:00:00 and T23:59:59.
     */
    private suspend fun fetchStats(vehicleId: Int): StatsDto {
        return if (selectedRange == "custom" && customFrom != null && customTo != null) {
            container.api.stats(
                vehicleId = vehicleId,
                range = "custom",
                from = "${customFrom}T00:00:00",
                to = "${customTo}T23:59:59",
            )
        } else if (selectedRange == "1m") {
            // "1m" 为“近一个月”，以今日为锚点回溯一个月。
            val today = LocalDate.now()
            container.api.stats(
                vehicleId = vehicleId,
                range = "1m",
                from = "${today.minusMonths(1)}T00:00:00",
                to = "${today}T23:59:59",
            )
        } else {
            // Any other code, including the default "1y", leaves the period to the server.
            container.api.stats(vehicleId = vehicleId, range = selectedRange)
        }
    }

    fun setRange(range: String) {
        // 自定义区间只通过 setCustomRange 设置。
        if (range == "custom") {
            return
        }
        // A custom range always has dates, so this returns early only when the same preset range
        // is chosen again.
        if (selectedRange == range && customFrom == null && customTo == null) return
        // The range is stored even with no vehicle selected, so the next load uses it.
        selectedRange = range
        customFrom = null
        customTo = null
        val vehicleId = selectedVehicleId ?: return
        viewModelScope.launch {
            loading = true
            try {
                // Only stats depend on the range. Logs and transactions are left untouched. A reply
                // for a range or vehicle that was changed meanwhile is dropped.
                val s = fetchStats(vehicleId)
                if (selectedRange == range && vehicleId == selectedVehicleId) stats = s
            } catch (e: Throwable) {
                handleError(e)
            } finally {
                loading = false
            }
        }
    }

    /**
     * Equal dates are allowed and give a single day.
     */
    fun setCustomRange(from: LocalDate, to: LocalDate) {
        if (from > to) {
            error = "开始日期不能晚于结束日期"
            return
        }
        selectedRange = "custom"
        customFrom = from.toString()
        customTo = to.toString()
        val vehicleId = selectedVehicleId ?: return
        viewModelScope.launch {
            loading = true
            try {
                val s = fetchStats(vehicleId)
                // Staleness is checked by the dates rather than selectedRange. setRange sets them
                // to null, so a reply that arrives after a preset was chosen is dropped.
                if (customFrom == from.toString() && customTo == to.toString() && vehicleId == selectedVehicleId) stats = s
            } catch (e: Throwable) {
                handleError(e)
            } finally {
                loading = false
            }
        }
    }

    /**
     * Reloads stats, logs and transactions with the current range. It relies on the vehicle check
     * inside loadVehicleData.
     */
    fun reload() {
        val vehicleId = selectedVehicleId ?: return
        viewModelScope.launch {
            loading = true
            try {
                loadVehicleData(vehicleId)
            } catch (e: Throwable) {
                handleError(e)
            } finally {
                loading = false
            }
        }
    }

    /**
     * A new log is attached to the selected vehicle, while an update targets the log id alone.
     * After the write, all data for the vehicle is reloaded. If that reload fails, the write has
     * still happened, but the error is shown and onSuccess is not called.
     */
    fun saveEnergyLog(existingId: Int?, request: EnergyLogUpsert, onSuccess: () -> Unit) {
        val vehicleId = selectedVehicleId ?: run {
            error = "请先选择车辆"
            return
        }
        viewModelScope.launch {
            saving = true
            try {
                if (existingId == null) {
                    container.api.createEnergyLog(vehicleId, request)
                } else {
                    container.api.updateEnergyLog(existingId, request)
                }
                loadVehicleData(vehicleId)
                toast = "已保存"
                onSuccess()
            } catch (e: Throwable) {
                handleError(e)
            } finally {
                saving = false
            }
        }
    }

    /**
     * With no vehicle selected this returns without an error, unlike saveEnergyLog.
     */
    fun deleteEnergyLog(id: Int, onSuccess: () -> Unit = {}) {
        val vehicleId = selectedVehicleId ?: return
        viewModelScope.launch {
            saving = true
            try {
                container.api.deleteEnergyLog(id)
                loadVehicleData(vehicleId)
                toast = "已删除"
                onSuccess()
            } catch (e: Throwable) {
                handleError(e)
            } finally {
                saving = false
            }
        }
    }

    /**
     * Same flow as saveEnergyLog, for transactions.
     */
    fun saveTransaction(existingId: Int?, request: TransactionUpsert, onSuccess: () -> Unit) {
        val vehicleId = selectedVehicleId ?: run {
            error = "请先选择车辆"
            return
        }
        viewModelScope.launch {
            saving = true
            try {
                if (existingId == null) {
                    container.api.createTransaction(vehicleId, request)
                } else {
                    container.api.updateTransaction(existingId, request)
                }
                loadVehicleData(vehicleId)
                toast = "已保存"
                onSuccess()
            } catch (e: Throwable) {
                handleError(e)
            } finally {
                saving = false
            }
        }
    }

    fun deleteTransaction(id: Int, onSuccess: () -> Unit = {}) {
        val vehicleId = selectedVehicleId ?: return
        viewModelScope.launch {
            saving = true
            try {
                container.api.deleteTransaction(id)
                loadVehicleData(vehicleId)
                toast = "已删除"
                onSuccess()
            } catch (e: Throwable) {
                handleError(e)
            } finally {
                saving = false
            }
        }
    }

    fun saveVehicle(existingId: Int?, request: VehicleUpsert, onSuccess: () -> Unit) {
        viewModelScope.launch {
            saving = true
            try {
                val vehicle = if (existingId == null) {
                    container.api.createVehicle(request)
                } else {
                    container.api.updateVehicle(existingId, request)
                }
                val list = container.api.vehicles()
                vehicles = list
                // Uses the vehicle the server returned. Saving a vehicle as hidden moves the
                // selection to the first visible vehicle, or to the first vehicle if none is
                // visible.
                if (vehicle.isHidden) {
                    selectedVehicleId = list.firstOrNull { !it.isHidden }?.id ?: list.firstOrNull()?.id
                } else {
                    selectedVehicleId = vehicle.id
                }
                container.session.selectedVehicleId = selectedVehicleId
                selectedVehicleId?.let { loadVehicleData(it) }
                toast = "车辆已保存"
                onSuccess()
            } catch (e: Throwable) {
                handleError(e)
            } finally {
                saving = false
            }
        }
    }

    fun deleteVehicle(id: Int, onSuccess: () -> Unit) {
        viewModelScope.launch {
            saving = true
            try {
                container.api.deleteVehicle(id)
                val list = container.api.vehicles()
                vehicles = list
                // Unlike loadVehicles, this takes the first vehicle even if it is hidden.
                selectedVehicleId = list.firstOrNull()?.id
                container.session.selectedVehicleId = selectedVehicleId
                // loadVehicleData returns Unit, so the run block only runs when the list is empty
                // and nothing is selected.
                selectedVehicleId?.let { loadVehicleData(it) } ?: run {
                    stats = null
                    energyLogs = emptyList()
                    transactions = emptyList()
                }
                toast = "车辆已删除"
                onSuccess()
            } catch (e: Throwable) {
                handleError(e)
            } finally {
                saving = false
            }
        }
    }

    /**
     * No checks are made on the device. A 401 reply logs out through handleError.
     */
    fun changePassword(oldPassword: String, newPassword: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            saving = true
            try {
                container.api.changePassword(ChangePasswordRequest(oldPassword = oldPassword, newPassword = newPassword))
                toast = "密码已修改"
                onSuccess()
            } catch (e: Throwable) {
                handleError(e)
            } finally {
                saving = false
            }
        }
    }

    fun exportCsv(context: Context) {
        // Requires the selected id to be in the loaded list. Otherwise nothing happens.
        val vehicle = selectedVehicle ?: return
        viewModelScope.launch {
            saving = true
            try {
                val response = container.api.exportCsv(vehicle.id)
                if (!response.isSuccessful) {
                    // Retrofit does not throw for a non-2xx Response, so the status code is turned
                    // into an error here.
                    throw IllegalStateException("导出失败（${response.code()}）")
                }
                val body = response.body() ?: throw IllegalStateException("导出失败")
                // 在 IO 线程把下载内容写入缓存文件。
                val file = withContext(Dispatchers.IO) {
                    // One file per vehicle id in the cache dir, replaced on each export.
                    val out = File(context.cacheDir, "vehicle_${vehicle.id}.csv")
                    body.byteStream().use { input ->
                        out.outputStream().use { output -> input.copyTo(output) }
                    }
                    out
                }
                // The authority must match a FileProvider declared as packageName.fileprovider
                // whose paths include the cache dir. Otherwise getUriForFile throws and the error
                // is shown.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file,
                )
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/csv"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // NEW_TASK is needed because the context may not be an Activity. The read
                    // grant lets the chosen app open the content URI.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(Intent.createChooser(shareIntent, "导出数据").apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } catch (e: Throwable) {
                // Uses errorMessage directly, so a 401 during export does not log out.
                error = container.errorMessage(e)
            } finally {
                saving = false
            }
        }
    }

    /**
     * Every failure sets error. Only an HttpException with code 401 also ends the session, and
     * that clears all loaded state.
     */
    private fun handleError(t: Throwable) {
        error = container.errorMessage(t)
        if (t is HttpException && t.code() == 401) {
            logout()
        }
    }
}
