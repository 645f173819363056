/*
 * Shows the selected vehicle's energy logs or its transactions as a two-tab lazy list, with a
 * header button whose label and action follow the tab and the vehicle's energy type, plus a
 * confirmation dialog for deletions. Both lists are read from MainViewModel and grouped by month
 * on every composition. The tab index and the pending deletion are local remembered state. Row
 * content only writes pendingDelete; the dialog at the end reads it, clears it, then calls the
 * view model's delete method for that kind of record.
 */
package com.elletra.energy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elletra.energy.MainViewModel
import com.elletra.energy.ui.theme.danger
import com.elletra.energy.ui.theme.primary
import com.elletra.energy.ui.theme.primarySoft
import com.elletra.energy.ui.theme.textPrimary
import com.elletra.energy.ui.theme.textSecondary
import com.elletra.energy.ui.theme.textTertiary

/** Energy logs and transactions of the selected vehicle, one tab each, grouped by month, newest first. */
@Composable
fun RecordsScreen(
    vm: MainViewModel,
    onAddEnergy: () -> Unit,
    onAddExpense: () -> Unit,
    onEditEnergy: (Int) -> Unit,
    onEditTransaction: (Int) -> Unit,
) {
    // selectedVehicle may be null; the subtitle then shows the choose-a-vehicle prompt and
    // electric is false, so every label falls back to the refuelling wording.
    val vehicle = vm.selectedVehicle
    // Only the exact string "electric" switches the labels to charging; any other energyType, or
    // none, gives the refuelling labels.
    val electric = vehicle?.energyType == "electric"
    // 0 is the energy tab and 1 the transaction tab. It is kept with remember, not
    // rememberSaveable, so it survives recomposition but goes back to 0 when the screen is
    // recreated.
    var tab by remember { mutableStateOf(0) }
    // Rows only mark a ("energy"|"transaction", id) pair here; the dialog below confirms it.
    val pendingDelete = remember { mutableStateOf<Pair<String, Int>?>(null) }

    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 18.dp)) {
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("记录", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                Text(vehicle?.name ?: "请选择车辆", fontSize = 12.sp, color = textTertiary, maxLines = 1)
            }
            // The button's target follows the tab: on tab 1 it opens the expense form, otherwise
            // the energy form.
            Text(
                if (tab == 1) "记费用" else if (electric) "记充电" else "记加油",
                color = primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(CircleShape).background(primarySoft)
                    .clickable(onClick = if (tab == 1) onAddExpense else onAddEnergy)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
        Spacer(Modifier.height(14.dp))
        SegmentedToggle(options = listOf("能耗记录", "收支记录"), selectedIndex = tab, onSelect = { tab = it })
        Spacer(Modifier.height(12.dp))
        // The empty check only looks at the list for the current tab, so one tab can show the
        // empty card while the other has rows.
        if (if (tab == 1) vm.transactions.isEmpty() else vm.energyLogs.isEmpty()) {
            SurfaceCard {
                EmptyState(
                    icon = Icons.AutoMirrored.Filled.ReceiptLong,
                    title = "暂无记录",
                    message = if (tab == 1) "新增第一笔费用或收入吧" else if (electric) "新增第一笔充电吧" else "新增第一笔加油吧",
                )
            }
        } else {
            LazyColumn(contentPadding = PaddingValues(bottom = 92.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The row and header objects are called, not passed: passed as lambdas they fail with
                // AbstractMethodError (the compiler bridges a class implementing a composable type wrongly).
                if (tab == 0) {
                    // take(7) of a timestamp such as "2024-03-05T08:00:00" gives "2024-03", and
                    // reverseOrder puts "2024-04" before "2024-03". groupBy keeps the view model's
                    // order inside each month.
                    vm.energyLogs.groupBy { it.occurredAt.take(7) }.toSortedMap(reverseOrder()).forEach { (month, list) ->
                        item(key = "energy-$month") { EnergyMonthHeaderContent(month, list)(this) }
                        // Each row gets the whole month list, its index, the edit callback and the
                        // shared pendingDelete state. A delete tap therefore only records the pair
                        // and waits for the dialog.
                        items(list.size, EnergyItemKey({ it.id }, list), EnergyItemContentType(EnergyDefaultContentType, list)) { EnergyItemContent(list, electric, onEditEnergy, pendingDelete)(this, it) }
                    }
                } else {
                    vm.transactions.groupBy { it.occurredAt.take(7) }.toSortedMap(reverseOrder()).forEach { (month, list) ->
                        val expense = list.filter { it.direction == "expense" }.sumOf { it.amount }
                        val income = list.filter { it.direction == "income" }.sumOf { it.amount }
                        item(key = "tx-$month") { ExpenseMonthHeaderContent(month, expense, income)(this) }
                        items(list.size, TransactionItemKey({ it.id }, list), TransactionItemContentType(TransactionDefaultContentType, list)) { TransactionItemContent(list, onEditTransaction, pendingDelete)(this, it) }
                    }
                }
            }
        }
    }

    // Confirm clears the pending pair before calling the view model, so the dialog closes no
    // matter how the delete turns out. Cancel and outside dismissal only clear the pair.
    pendingDelete.value?.let { (kind, id) ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("删除记录", fontWeight = FontWeight.SemiBold) },
            text = { Text(if (kind == "energy") "确定删除这条能耗记录吗？" else "确定删除这条收支记录吗？") },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete.value = null
                    if (kind == "energy") vm.deleteEnergyLog(id) else vm.deleteTransaction(id)
                }) { Text("删除", color = danger, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消", color = textSecondary) } },
        )
    }
}
