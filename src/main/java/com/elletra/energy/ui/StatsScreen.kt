/*
 * Draws a scrollable statistics screen for the selected vehicle from the view model's stats. It
 * has a range selector, an optional custom date range editor, a summary card and chart cards. The
 * screen reads stats, selectedVehicle, selectedRange, loading and the stored custom range from the
 * view model, and sends user actions back through refreshAll, setRange and setCustomRange. Custom
 * dates are kept locally as ISO date strings and edited through platform date picker dialogs that
 * open when a DateTile is tapped. They reach the view model only when Apply is pressed or the
 * custom chip is chosen.
 */
package com.elletra.energy.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elletra.energy.MainViewModel
import com.elletra.energy.ui.theme.primary
import com.elletra.energy.ui.theme.textPrimary
import com.elletra.energy.ui.theme.textSecondary
import com.elletra.energy.ui.theme.textTertiary
import java.time.LocalDate
import java.util.Locale

@Composable
fun StatsScreen(vm: MainViewModel) {
    val s = vm.stats
    val v = vm.selectedVehicle
    // Only the exact value "electric" counts as electric. A null vehicle or any other energy type
    // falls to the fuel labels and the L unit.
    val electric = v?.energyType == "electric"
    val unit = if (electric) "kWh" else "L"
    val context = LocalContext.current
    val today = remember { LocalDate.now() }
    // The local dates are seeded from the view model's stored custom range, or else default to one
    // month before today through today. Because remember has no keys, later changes to
    // vm.customFrom or vm.customTo do not reseed these values while the screen stays composed.
    var customFrom by remember { mutableStateOf(vm.customFrom ?: today.minusMonths(1).toString()) }
    var customTo by remember { mutableStateOf(vm.customTo ?: today.toString()) }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp).padding(bottom = 92.dp)
    ) {
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("统计", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                // The vehicle name is always shown. A null model leaves nothing after the
                // separator.
                Text(v?.let { "${it.name} · ${it.model ?: ""}" } ?: "请选择车辆", fontSize = 12.sp, color = textTertiary, maxLines = 1)
            }
            // The icon is swapped for a spinner while loading, but the button stays clickable.
            IconButton(onClick = { vm.refreshAll() }) {
                if (vm.loading) CircularProgressIndicator(Modifier.size(19.dp), strokeWidth = 2.dp, color = primary)
                else Icon(Icons.Filled.Refresh, "刷新", tint = textSecondary)
            }
        }

        Spacer(Modifier.height(14.dp))
        // Choosing the custom chip at once applies the current local dates. LocalDate.parse throws
        // on a string that is not an ISO date. Values written by the pickers are always ISO,
        // because they come from LocalDate.toString.
        RangeChips(vm.selectedRange) { range ->
            if (range == "custom") vm.setCustomRange(LocalDate.parse(customFrom), LocalDate.parse(customTo))
            else vm.setRange(range)
        }

        // Dates changed in this card do not affect the stats until Apply is pressed, or until the
        // custom chip is chosen again.
        if (vm.selectedRange == "custom") {
            Spacer(Modifier.height(8.dp))
            // The dates are passed to setCustomRange as they are, with no check that the start
            // comes before the end.
            CustomRangeCard(
                context = context,
                fromDate = customFrom,
                toDate = customTo,
                onFromChange = { customFrom = it },
                onToChange = { customTo = it },
                onApply = { vm.setCustomRange(LocalDate.parse(customFrom), LocalDate.parse(customTo)) }
            )
        }

        Spacer(Modifier.height(14.dp))
        // While stats is null, an empty card is drawn as a placeholder and none of the charts are
        // composed.
        if (s == null) {
            SurfaceCard { }
        } else {
            val sm = s.summary
            SurfaceCard {
                Text("本期支出", fontSize = 12.sp, color = textTertiary)
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(money(sm.totalExpense), fontSize = 30.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                    Spacer(Modifier.width(8.dp))
                    // The net expense line appears only when there is positive income. Otherwise
                    // it would equal the total.
                    if (sm.income > 0) Text("净支出 ${money(sm.netExpense)}", fontSize = 11.sp, color = textTertiary, modifier = Modifier.padding(bottom = 5.dp))
                }
                Spacer(Modifier.height(4.dp))
                // take(10) keeps the leading yyyy-MM-dd part of a longer timestamp string. Strings
                // of ten characters or fewer are shown unchanged.
                Text("${s.from.take(10)} 至 ${s.to.take(10)}", fontSize = 10.sp, color = textTertiary)

                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // With Locale.CHINA, "%,.0f" groups thousands with commas and rounds to whole
                    // kilometres. For example, 12345.6 becomes "12,346".
                    StatTile("统计里程", String.format(Locale.CHINA, "%,.0f", sm.distance), "km", Modifier.weight(1f))
                    // A null average, as for the other nullable metrics, is shown as "—" instead
                    // of a number.
                    StatTile("平均能耗", sm.avgConsumption?.num(2) ?: "—", if (electric) "kWh/100km" else "L/100km", Modifier.weight(1f))
                }
                Spacer(Modifier.height(14.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    StatTile("能源单价", sm.avgUnitPrice?.num(2) ?: "—", if (electric) "元/kWh" else "元/L", Modifier.weight(1f))
                    StatTile("每公里能源成本", sm.energyCostPerKm?.num(2) ?: "—", "元/km", Modifier.weight(1f))
                }
                Spacer(Modifier.height(14.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    StatTile("每公里综合成本", sm.totalCostPerKm?.num(2) ?: "—", "元/km", Modifier.weight(1f))
                    // This spacer takes the second half of the row, so the single tile keeps the
                    // same width as the paired tiles above it.
                    Spacer(Modifier.weight(1f))
                }

                Spacer(Modifier.height(16.dp))
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0xFFF4F7FC)).padding(12.dp)) {
                    Row(Modifier.fillMaxWidth()) {
                        MiniStat(if (electric) "充电费" else "加油费", money(sm.energyAmount), Modifier.weight(1f))
                        MiniStat("其他支出", money(sm.otherExpense), Modifier.weight(1f))
                        MiniStat("收入", money(sm.income), Modifier.weight(1f), primary)
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            SurfaceCard {
                SectionHeader("能耗趋势")
                Spacer(Modifier.height(10.dp))
                // A vehicle with no energy type, or no vehicle at all, makes the chart treat the
                // data as fuel.
                ConsumptionTrendChart(s.trend, v?.energyType ?: "fuel")
                Spacer(Modifier.height(6.dp))
                Text("同一辆车、两次加满/充电之间的数据越完整，趋势越准确", fontSize = 10.sp, color = textTertiary)
            }

            Spacer(Modifier.height(16.dp))
            SurfaceCard {
                SectionHeader("月度支出")
                Spacer(Modifier.height(10.dp))
                MonthlySpendChart(s.monthly)
            }

            Spacer(Modifier.height(16.dp))
            SurfaceCard {
                SectionHeader("费用构成")
                Spacer(Modifier.height(12.dp))
                CategoryDonut(s.categories)
            }

            Spacer(Modifier.height(16.dp))
            SurfaceCard {
                SectionHeader("平均数据")
                Spacer(Modifier.height(6.dp))
                KeyValueRow("能源消耗", "${sm.energyQuantity.num(2)} $unit")
                DividerLine()
                KeyValueRow("能源费用", money(sm.energyAmount))
                DividerLine()
                KeyValueRow("其他支出", money(sm.otherExpense))
                DividerLine()
                // When the per-100 km cost is null, a dash is shown. Otherwise the money string
                // gets a "/100km" suffix.
                KeyValueRow("百公里总成本", sm.totalCostPer100km?.let { "${money(it)}/100km" } ?: "—")
                DividerLine()
                KeyValueRow("记录数量", "${sm.logCount} 条能耗 · ${sm.transactionCount} 条收支")
            }
        }
    }
}

/**
 * Holds no state of its own. The dates come in as strings and every change goes back out through
 * the callbacks. Each tile opens a picker seeded with its own current value.
 */
@Composable
private fun CustomRangeCard(
    context: Context,
    fromDate: String,
    toDate: String,
    onFromChange: (String) -> Unit,
    onToChange: (String) -> Unit,
    onApply: () -> Unit
) {
    SurfaceCard {
        Text("自定义区间", fontSize = 12.sp, color = textSecondary)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            DateTile("开始日期", fromDate, Modifier.weight(1f)) { context.pickStatsDate(fromDate, onFromChange) }
            DateTile("结束日期", toDate, Modifier.weight(1f)) { context.pickStatsDate(toDate, onToChange) }
        }
        Spacer(Modifier.height(10.dp))
        // Apply only calls onApply; the dates are parsed by the caller.
        Button(onClick = onApply, modifier = Modifier.fillMaxWidth().height(40.dp), shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primary)) {
            Text("应用", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * The clip comes before background and clickable, so the fill and the touch ripple both follow the
 * rounded corners. The padding comes after clickable, so the padded area also responds to taps.
 */
@Composable
private fun DateTile(label: String, value: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFF4F7FC))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Text(label, fontSize = 10.sp, color = textTertiary)
        Spacer(Modifier.height(3.dp))
        Text(value, fontSize = 14.sp, color = textPrimary)
    }
}

// Falls back to today when the current value is not a valid ISO date.
private fun Context.pickStatsDate(value: String, onDateSelected: (String) -> Unit) {
    val date = try {
        LocalDate.parse(value)
    } catch (e: Exception) {
        LocalDate.now()
    }
    // DatePickerDialog uses zero-based months, so the month is lowered by one going in and raised
    // by one coming out. For example, March is shown as 2 and stored back as 3. The result is
    // written as an ISO yyyy-MM-dd string, which LocalDate.parse accepts on the next open or
    // apply.
    DatePickerDialog(this, { _, year, month, day ->
        onDateSelected(LocalDate.of(year, month + 1, day).toString())
    }, date.year, date.monthValue - 1, date.dayOfMonth).show()
}

/**
 * Shows a small label above a bold value. The value colour defaults to textPrimary, and the income
 * figure passes primary instead.
 */
@Composable
private fun MiniStat(label: String, value: String, modifier: Modifier = Modifier, color: Color = textPrimary) {
    Column(modifier) {
        Text(label, fontSize = 10.sp, color = textTertiary)
        Spacer(Modifier.height(3.dp))
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = color)
    }
}
