/*
 * A form for adding or editing one transaction: it looks up the record with the given id in
 * vm.transactions and, if none matches, starts a new one. Each field lives in a remembered
 * MutableState holder. The direction, category, amount, date and note holders are handed to
 * TransactionEditAmountField and TransactionEditDateNoteField, which read and write them. The
 * screen itself draws the category grid, validates on save and sends a TransactionUpsert to
 * vm.saveTransaction, or calls vm.deleteTransaction after a confirm dialog. trimAmount turns a
 * stored amount into field text, and pickDate opens the platform date dialog.
 */
package com.elletra.energy.ui

import android.app.DatePickerDialog
import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elletra.energy.MainViewModel
import com.elletra.energy.data.TransactionUpsert
import com.elletra.energy.ui.theme.accent
import com.elletra.energy.ui.theme.accentSoft
import com.elletra.energy.ui.theme.danger
import com.elletra.energy.ui.theme.primary
import com.elletra.energy.ui.theme.primarySoft
import com.elletra.energy.ui.theme.surface
import com.elletra.energy.ui.theme.textPrimary
import com.elletra.energy.ui.theme.textSecondary
import com.elletra.energy.ui.theme.textTertiary

import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Shown in rows of three; the first entry is the default category for an expense when there is no
 * existing record.
 */
internal val expenseCategories = listOf(
    "保养", "维修", "保险和车船税", "停车费", "洗车", "违章罚款",
    "年审", "充电", "加油", "精品", "行车费", "其它"
)

/**
 * The first entry is the default category when the starting direction is "income".
 */
internal val incomeCategories = listOf("保险返现", "赔偿", "其它")

/** 添加 / 编辑一条交易。找不到 transactionId 对应的记录时为新增。 */
@Composable
fun TransactionEditScreen(
    vm: MainViewModel,
    transactionId: Int,
    initialDirection: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current

    // A null result puts the screen in add mode: it changes the title, hides delete and passes a
    // null id to saveTransaction.
    val tx = vm.transactions.firstOrNull { it.id == transactionId }
    // Remembered once so the default time stays fixed across recompositions; seconds and nanos are
    // zeroed, so 14:37:52.123 becomes 14:37:00.
    val now = remember {
        LocalDateTime.now().withSecond(0).withNano(0)
    }

    // The holders are kept as objects, not only delegates, so they can be passed to the field
    // helpers. remember has no key, so the values come from tx only on first composition and later
    // changes to tx do not reseed them.
    val directionState = remember { mutableStateOf(tx?.direction ?: initialDirection) }
    val direction by directionState
    // Recomputed on every recomposition, so the grid follows the current direction; this line does
    // not reset the selected category.
    val categories = if (direction == "income") incomeCategories else expenseCategories
    val categoryState = remember { mutableStateOf(tx?.category ?: categories.first()) }
    var category by categoryState
    // The amount is edited as text; an existing value is shown through trimAmount, for example
    // 120.0 as "120".
    val amountState = remember { mutableStateOf(tx?.let { trimAmount(it.amount) } ?: "") }
    val amount by amountState
    // Falls back to the remembered now when parseDateTime yields null, which includes having no
    // record.
    val occurredAtState = remember { mutableStateOf(parseDateTime(tx?.occurredAt) ?: now) }
    val occurredAt by occurredAtState
    val noteState = remember { mutableStateOf(tx?.note ?: "") }
    val note by noteState
    // Set only by the save button, so a message stays visible until the next save attempt.
    var validationError by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }

    // imePadding keeps the pinned save bar above the soft keyboard.
    Column(Modifier.fillMaxSize().statusBarsPadding().imePadding().navigationBarsPadding()) {
        // 顶栏
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(AppIcons.Back, contentDescription = "返回") }
            Column(Modifier.weight(1f)) {
                Text(
                    if (tx == null) "记一笔费用" else "编辑费用记录",
                    color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                )
                Text(vm.selectedVehicle?.name ?: "", color = textTertiary, fontSize = 11.sp)
            }
            // Delete is offered only when editing an existing record.
            if (tx != null) {
                IconButton(onClick = { confirmDelete = true }) {
                    Icon(AppIcons.Delete, contentDescription = "删除", tint = danger)
                }
            }
        }

        // weight(1f) gives the scrolling form all height left over after the top bar and the save
        // bar, so the save button stays on screen.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
            // 收入 / 支出 + 金额
            SurfaceCard {
                // Calls the helper's invoke with the helper as receiver; edits flow back through
                // the shared state holders.
                with(TransactionEditAmountField(directionState, categoryState, amountState)) { invoke() }
            }

            Spacer(Modifier.height(14.dp))

            // 费用类型
            SurfaceCard {
                Text("费用类型", color = textSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                // The 12 expense categories give four full rows and the 3 income categories give
                // one.
                categories.chunked(3).forEach { rowItems ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        rowItems.forEach { item ->
                            val active = category == item
                            // clickable comes before background and padding, so the whole padded
                            // cell responds to taps. Active income cells use the primary tones,
                            // active expense cells the accent tones, and inactive cells light
                            // grey.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable { category = item }
                                    .background(
                                        if (active && direction == "income") primarySoft
                                        else if (active) accentSoft else Color(0xFFF5F7FA),
                                        RoundedCornerShape(11.dp),
                                    )
                                    .padding(vertical = 10.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    item, fontSize = 12.sp,
                                    color = if (active && direction == "income") primary
                                    else if (active) accent else textSecondary,
                                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            }
                        }
                        // 补齐空位
                        repeat(3 - rowItems.size) {
                            // Fills out a short last row, for example one spacer after two items,
                            // so every cell keeps a third of the width.
                            Spacer(Modifier.weight(1f))
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }

            Spacer(Modifier.height(14.dp))

            // 日期 + 备注
            SurfaceCard {
                with(TransactionEditDateNoteField(context, occurredAtState, noteState)) { invoke() }
            }

            if (validationError != null) {
                Spacer(Modifier.height(10.dp))
                // The !! is needed because a delegated var cannot be smart-cast after the null
                // check.
                Text(validationError!!, color = danger, fontSize = 12.sp)
            }

            Spacer(Modifier.height(24.dp))
        }

        // 底部保存按钮
        Box(Modifier.fillMaxWidth().background(surface).padding(16.dp)) {
            // Disabled while vm.saving is true. On a valid click the date is sent as
            // yyyy-MM-dd'T'HH:mm:ss, and the amount text is parsed again, which validation already
            // showed works. A note that is blank after trimming is sent as null, and onBack is
            // passed as the callback.
            Button(
                onClick = {
                    val value = amount.toDoubleOrNull()
                    validationError = when {
                        value == null || value < 0 -> "请填写正确的金额"
                        category.isBlank() -> "请选择费用类型"
                        else -> null
                    }
                    if (validationError != null) return@Button
                    vm.saveTransaction(
                        tx?.id,
                        TransactionUpsert(
                            occurredAt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")),
                            direction,
                            category,
                            amount.toDouble(),
                            note.trim().takeIf { it.isNotBlank() },
                        ),
                        onBack,
                    )
                },
                enabled = !vm.saving,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary),
            ) {
                // The spinner replaces the label while a save is running.
                if (vm.saving) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("保存", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    // Placed outside the Column so it overlays the screen; the tx != null check also lets tx.id be
    // used inside without a null check. Confirming closes the dialog before the delete call, which
    // gets onBack as its callback.
    if (confirmDelete && tx != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除该费用记录？") },
            text = { Text("删除后不可恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    vm.deleteTransaction(tx.id) { onBack() }
                }) { Text("删除", color = danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("取消") }
            },
        )
    }
}


/**
 * A whole value prints without decimals (120.0 → "120"). Other values are rounded to two places
 * and trailing zeros are stripped (12.5 → "12.50" → "12.5", 3.456 → "3.46"). Locale.CHINA makes
 * '.' the decimal separator, so trimEnd('.') matches it.
 */
private fun trimAmount(value: Double): String {
    val long = value.toLong()
    return if (value == long.toDouble()) long.toString()
    else "%.2f".format(Locale.CHINA, value).trimEnd('0').trimEnd('.')
}

/**
 * DatePickerDialog numbers months from 0, so the month is reduced by 1 when the dialog opens and
 * raised by 1 in the callback. The time of day is kept from initial. withMonth moves an impossible
 * day back to the month's last day (Jan 31 becomes Feb 28 in a non-leap year) before the picked
 * day is set, clamped to the month's length.
 */
internal fun pickDate(context: Context, initial: LocalDateTime, onPicked: (LocalDateTime) -> Unit) {
    DatePickerDialog(
        context,
        { _, year, month, day ->
            onPicked(
                initial
                    .withYear(year)
                    .withMonth(month + 1)
                    .withDayOfMonth(day.coerceAtMost(YearMonth.of(year, month + 1).lengthOfMonth()))
            )
        },
        initial.year, initial.monthValue - 1, initial.dayOfMonth,
    ).show()
}
