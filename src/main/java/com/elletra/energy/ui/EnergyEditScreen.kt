/*
 * Shows a form for creating or editing one fuel or charging record for the vehicle selected in the
 * view model. Each field lives in remembered local state, seeded from the record in vm.energyLogs
 * whose id matches, or from defaults when none matches. Three sync functions keep quantity, unit
 * price and amount consistent as the user types, with flags deciding which figure to keep. Saving
 * validates the inputs and passes an EnergyLogUpsert to vm.saveEnergyLog. Deleting is confirmed in
 * a dialog and then calls vm.deleteEnergyLog. decimalFilter cleans every numeric input, and
 * trimNumber formats derived values.
 */
package com.elletra.energy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elletra.energy.MainViewModel
import com.elletra.energy.data.EnergyLogUpsert
import com.elletra.energy.ui.theme.danger
import com.elletra.energy.ui.theme.primary
import com.elletra.energy.ui.theme.surface
import com.elletra.energy.ui.theme.textPrimary
import com.elletra.energy.ui.theme.textSecondary
import com.elletra.energy.ui.theme.textTertiary
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 加油 / 充电（能耗记录）编辑页：录入日期、当前总里程、数量、单价、金额等。 */
@Composable
fun EnergyEditScreen(vm: MainViewModel, id: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val vehicle = vm.selectedVehicle
    // existing is null when no loaded log has this id, and every branch below then treats the
    // screen as a new record.
    val existing = vm.energyLogs.firstOrNull { it.id == id }
    // Only the exact string "electric" selects kWh units and charging labels; a null vehicle or
    // any other value gets litres and fuel labels.
    val electric = vehicle?.energyType == "electric"
    val qtyUnit = if (electric) "kWh" else "L"
    val priceUnit = if (electric) "元/kWh" else "元/L"

    // 编辑已有记录日期用原值；新增一律以当前时间为默认录入时间。
    val now = remember { LocalDateTime.now().withSecond(0).withNano(0) }
    // remember has no key here, so all these seeds are computed once on first composition; a later
    // change to existing or vehicle does not refill the fields.
    var occurredAt by remember {
        mutableStateOf(parseDateTime(existing?.occurredAt) ?: now)
    }
    // The odometer is seeded from the record, then from the vehicle's last odometer, then left
    // empty; trimNumber shows 12345.0 as "12345".
    var odometer by remember { mutableStateOf(existing?.odometer?.let { trimNumber(it) } ?: vehicle?.lastOdometer?.let { trimNumber(it) } ?: "") }
    var quantity by remember { mutableStateOf(existing?.quantity?.let { trimNumber(it) } ?: "") }
    var unitPrice by remember { mutableStateOf(existing?.unitPrice?.let { trimNumber(it) } ?: "") }
    var amount by remember { mutableStateOf(existing?.amount?.let { trimNumber(it) } ?: "") }
    var isFull by remember { mutableStateOf(existing?.isFull ?: true) }
    var warningLight by remember { mutableStateOf(existing?.warningLight ?: false) }
    var missedPrevious by remember { mutableStateOf(existing?.missedPrevious ?: false) }
    var station by remember { mutableStateOf(existing?.station ?: "") }
    var note by remember { mutableStateOf(existing?.note ?: "") }
    // 数量、单价、金额三项是否由用户填写过，决定联动时优先保留哪一项。
    var lastQtySource by remember { mutableStateOf(existing != null) }
    var lastPriceSource by remember { mutableStateOf(existing != null) }
    var lastAmountSource by remember { mutableStateOf(existing != null) }
    // Holds the validation message shown under the form; each save press clears it first.
    var err by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Always two decimals with '.' as separator, e.g. 45.6 becomes "45.60".
    fun formatAmount(value: Double): String = String.format(Locale.CHINA, "%.2f", value)

    // 用户改动了“数量”：金额填写过则按 金额÷数量 更新单价，否则单价填写过则按 数量×单价 更新金额。
    fun syncFromQuantity() {
        // Nothing is derived while quantity is empty or unparsable, and zero or negative values
        // return early, which also keeps the divisions below from dividing by zero.
        val qty = quantity.toDoubleOrNull() ?: return
        if (qty <= 0) return
        val price = unitPrice.toDoubleOrNull()
        val amt = amount.toDoubleOrNull()
        when {
            // Example: amount 300 entered earlier and quantity now 40 gives unit price
            // trimNumber(7.5) = "7.5".
            lastAmountSource && amt != null && amt > 0 -> unitPrice = trimNumber(amt / qty)
            // Example: price 7.5 and quantity 40 gives amount "300.00".
            lastPriceSource && price != null && price > 0 -> amount = formatAmount(qty * price)
            // These fallback branches ignore the flags and use whichever positive value is
            // present, with amount checked before price.
            amt != null && amt > 0 -> unitPrice = trimNumber(amt / qty)
            price != null && price > 0 -> amount = formatAmount(qty * price)
            else -> Unit
        }
    }

    // 用户改动了“单价”：数量填写过则按 数量×单价 更新金额，否则金额填写过则按 金额÷单价 更新数量。
    fun syncFromPrice() {
        val price = unitPrice.toDoubleOrNull() ?: return
        if (price <= 0) return
        val qty = quantity.toDoubleOrNull()
        val amt = amount.toDoubleOrNull()
        when {
            // Quantity wins over amount here, e.g. price 8 with quantity 40 rewrites amount to
            // "320.00".
            lastQtySource && qty != null && qty > 0 -> amount = formatAmount(qty * price)
            // Example: amount 300 at price 8 gives quantity 37.5, shown as "37.5".
            lastAmountSource && amt != null && amt > 0 -> quantity = trimNumber(amt / price)
            qty != null && qty > 0 -> amount = formatAmount(qty * price)
            amt != null && amt > 0 -> quantity = trimNumber(amt / price)
            else -> Unit
        }
    }

    // 用户改动了“总金额”：数量填写过则按 金额÷数量 更新单价，否则单价填写过则按 金额÷单价 更新数量。
    fun syncFromAmount() {
        val amt = amount.toDoubleOrNull() ?: return
        if (amt <= 0) return
        val qty = quantity.toDoubleOrNull()
        val price = unitPrice.toDoubleOrNull()
        when {
            // Example: amount 300 over quantity 40 gives unit price "7.5".
            lastQtySource && qty != null && qty > 0 -> unitPrice = trimNumber(amt / qty)
            // Example: amount 100 at price 7.3 gives 13.69863…, which trimNumber rounds to
            // "13.699".
            lastPriceSource && price != null && price > 0 -> quantity = trimNumber(amt / price)
            qty != null && qty > 0 -> unitPrice = trimNumber(amt / qty)
            price != null && price > 0 -> quantity = trimNumber(amt / price)
            else -> Unit
        }
    }

    // The IME padding lifts the whole column, so the save bar at the bottom stays above the
    // on-screen keyboard.
    Column(Modifier.fillMaxSize().statusBarsPadding().imePadding().navigationBarsPadding()) {
        // 工具条
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "返回", tint = textSecondary) }
            Column(Modifier.weight(1f)) {
                // The title reads as charging or refuelling for a new record, and as a generic
                // edit title when a record exists.
                Text(if (existing == null) (if (electric) "记一笔充电" else "记一笔加油") else "编辑能耗记录", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text(vehicle?.name ?: "", color = textTertiary, fontSize = 11.sp)
            }
            // Delete is offered only when editing, since a new record has no id to remove.
            if (existing != null) {
                IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Default.Delete, "删除", tint = danger) }
            }
        }

        // weight(1f) gives the form all the leftover height and scrolls it, keeping the save bar
        // pinned below.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
        ) {
            SurfaceCard {
                // 录入时间
                Row(
                    Modifier.fillMaxWidth().clickable { pickDate(context, occurredAt) { occurredAt = it } }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.CalendarMonth, null, Modifier.size(20.dp), tint = primary)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("日期", color = textTertiary, fontSize = 11.sp)
                        // Only the date is displayed; the time part stays in occurredAt and is
                        // saved with it.
                        Text(occurredAt.format(DateTimeFormatter.ofPattern("yyyy年M月d日")), color = textPrimary, fontSize = 15.sp)
                    }
                    Text("修改", color = primary, fontSize = 12.sp)
                }
                Spacer(Modifier.height(12.dp))
                // The odometer is not linked to the three-way sync; it is only filtered.
                OutlinedTextField(odometer, { odometer = decimalFilter(it) }, label = { Text("当前总里程") }, suffix = { Text("km") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true, shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(14.dp))
            // 容量/电量、单价、金额 三项联动：任意改两项，第三项自动按一致数据更新。
            SurfaceCard {
                OutlinedTextField(
                    quantity,
                    {
                        // The text is filtered before storing. The flag then marks quantity as
                        // user-entered, so later edits of price or amount keep it. The sync call
                        // reads the value just written.
                        quantity = decimalFilter(it)
                        lastQtySource = true
                        syncFromQuantity()
                    },
                    label = { Text(if (electric) "充电量" else "加油量") },
                    suffix = { Text(qtyUnit) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    unitPrice,
                    {
                        unitPrice = decimalFilter(it)
                        lastPriceSource = true
                        syncFromPrice()
                    },
                    label = { Text("单价") },
                    suffix = { Text(priceUnit) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    amount,
                    {
                        amount = decimalFilter(it)
                        lastAmountSource = true
                        syncFromAmount()
                    },
                    label = { Text("实付金额") },
                    suffix = { Text("元") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(14.dp))
            SurfaceCard {
                // Each switch writes its own flag directly, with no effect on the numeric fields.
                SwitchRow(if (electric) "本次充满" else "本次加满", "满额记录用于计算区间能耗", isFull) { isFull = it }
                Spacer(Modifier.height(8.dp))
                SwitchRow(if (electric) "低电量提示已亮" else "油量警告灯已亮", "记录补能前的余量状态", warningLight) { warningLight = it }
                Spacer(Modifier.height(8.dp))
                SwitchRow("上次未记录", "漏记了上一次补能", missedPrevious) { missedPrevious = it }
            }
            Spacer(Modifier.height(14.dp))
            SurfaceCard {
                OutlinedTextField(station, { station = it }, label = { Text(if (electric) "充电站" else "加油站") }, singleLine = true, shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(note, { note = it }, label = { Text("备注") }, shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth())
            }
            // The error line appears only while err is non-null.
            err?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = danger, fontSize = 12.sp)
            }
            Spacer(Modifier.height(24.dp))
        }

        // 底部保存
        Box(Modifier.fillMaxWidth().background(surface).padding(16.dp)) {
            // The when stops at the first failing check, so only one message shows at a time. Unit
            // price is not checked and may be blank.
            Button(
                onClick = {
                    val odo = odometer.toDoubleOrNull()
                    val qty = quantity.toDoubleOrNull()
                    val amt = amount.toDoubleOrNull()
                    err = null
                    when {
                        // The odometer is only checked for being a number, so 0 is accepted.
                        odo == null -> err = "请填写当前总里程"
                        qty == null || qty <= 0 -> err = "请填写正确的数量"
                        amt == null || amt <= 0 -> err = "请填写实付金额"
                    }
                    if (err == null) {
                        vm.saveEnergyLog(
                            existing?.id,
                            EnergyLogUpsert(
                                occurredAt = occurredAt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")),
                                odometer = odometer.toDouble(),
                                quantity = quantity.toDouble(),
                                unitPrice = unitPrice.toDoubleOrNull(),
                                amount = amount.toDouble(),
                                isFull = isFull,
                                warningLight = warningLight,
                                missedPrevious = missedPrevious,
                                station = station.trim().ifBlank { null },
                                note = note.trim().ifBlank { null },
                            ),
                            onSuccess = onBack,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !vm.saving,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary),
            ) {
                if (vm.saving) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("保存", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }

    // The dialog is drawn outside the column. The existing check also lets the lambda below use
    // existing.id without a null check.
    if (confirmDelete && existing != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除记录") },
            text = { Text("确定删除这条能耗记录吗？") },
            confirmButton = { TextButton(onClick = { confirmDelete = false; vm.deleteEnergyLog(existing.id) { onBack() } }) { Text("删除", color = danger) } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
        )
    }
}

/** 带标题与说明文字的开关行。 */
@Composable
private fun SwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The weighted text column takes the remaining width and pushes the switch to the right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 14.sp)
            Text(subtitle, color = textTertiary, fontSize = 10.sp)
        }
        // Checked uses the primary track colour; unchecked uses a light fixed track with no
        // border, and both thumbs are white.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = primary, uncheckedThumbColor = Color.White, uncheckedTrackColor = Color(0xFFD9E2F2), uncheckedBorderColor = Color.Transparent),
        )
    }
}

/** 只允许输入数字与一个小数点；校验过程（“12.”）合法。 */
fun decimalFilter(value: String): String {
    // Every character except digits and '.' is dropped, e.g. "1a2.3.4" becomes "12.3.4".
    val cleaned = value.filter { it.isDigit() || it == '.' }
    // Only the first dot counts; any later dots are removed from the fraction below.
    val dot = cleaned.indexOf('.')
    // Without a dot, at most 10 digits are kept. With one, the integer part keeps 10 digits and
    // the fraction 3, so "12.3.4" becomes "12.34" and "12." stays "12." while typing.
    return if (dot < 0) cleaned.take(10)
    else cleaned.substring(0, dot).take(10) + "." + cleaned.substring(dot + 1).filter { it.isDigit() }.take(3)
}

private fun trimNumber(value: Double): String =
    if (value == value.toLong().toDouble()) value.toLong().toString() else String.format(Locale.CHINA, "%.3f", value).trimEnd('0').trimEnd('.')
