/*
 * Renders the home screen of a vehicle energy and expense tracker with Jetpack Compose, reading
 * everything from MainViewModel on each recomposition. HomeScreen pulls the selected vehicle,
 * stats and transactions from the view model and derives the latest consumption and its percent
 * change. It passes plain values down to private composables that only draw them and report taps
 * back through the navigation lambdas its caller supplies. The only local UI state is the
 * dropdown's expanded flag in VehicleSelector. Data changes happen through vm.refreshAll and
 * vm.selectVehicle, whose results show up here on the next recomposition.
 */
package com.elletra.energy.ui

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elletra.energy.MainViewModel
import com.elletra.energy.data.RecentItemDto
import com.elletra.energy.ui.theme.Accent
import com.elletra.energy.ui.theme.AccentSoft
import com.elletra.energy.ui.theme.Blue
import com.elletra.energy.ui.theme.BlueSoft
import com.elletra.energy.ui.theme.Line
import com.elletra.energy.ui.theme.Primary
import com.elletra.energy.ui.theme.PrimaryDark
import com.elletra.energy.ui.theme.PrimarySoft
import com.elletra.energy.ui.theme.Surface
import com.elletra.energy.ui.theme.TextPrimary
import com.elletra.energy.ui.theme.TextSecondary
import com.elletra.energy.ui.theme.TextTertiary

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Chooses between two layouts. With no selected vehicle it shows an add-vehicle prompt. Otherwise
 * it shows the hero card, the quick actions, the optional last-maintenance card and up to six
 * recent records. onEditEnergy and onEditTransaction receive the id of the tapped record, and
 * every other callback only navigates.
 */
@Composable
fun HomeScreen(
    vm: MainViewModel,
    onAddEnergy: () -> Unit,
    onAddExpense: () -> Unit,
    onAddIncome: () -> Unit,
    onOpenRecords: () -> Unit,
    onOpenStats: () -> Unit,
    onOpenProfile: () -> Unit,
    onEditEnergy: (Int) -> Unit,
    onEditTransaction: (Int) -> Unit,
) {
    val vehicle = vm.selectedVehicle
    val stats = vm.stats
    // latest is the consumption of the last trend entry, and previous is the entry before it,
    // found by dropping the last element and taking the new last. With a trend of [..., 6.0, 7.5],
    // latest is 7.5 and previous is 6.0. With a single entry, previous is null.
    val latest = stats?.trend?.lastOrNull()?.consumption
    val previous = stats?.trend?.dropLast(1)?.lastOrNull()?.consumption
    // Percent change from previous to latest, for example (7.5 - 6.0) / 6.0 * 100 = 25.0. It is
    // null when either value is missing or previous is 0.0, so the Double division never yields
    // Infinity or NaN.
    val change = if (latest != null && previous != null && previous != 0.0) (latest - previous) / previous * 100 else null
    // Only the exact string "electric" counts as electric. Any other energyType, or no vehicle at
    // all, takes the fuel styling and labels everywhere below.
    val electric = vehicle?.energyType == "electric"

    // The whole column scrolls as one unit, and the extra 92dp of bottom padding leaves empty
    // space after the last card.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(bottom = 92.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("小淇能耗", color = TextPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(2.dp))
                Text("记录每一笔，心里有数", color = TextTertiary, fontSize = 12.sp)
            }
            // The button stays clickable while vm.loading is true, so a tap during loading still
            // calls refreshAll again. Only the icon switches to a spinner.
            IconButton(onClick = { vm.refreshAll() }) {
                if (vm.loading) {
                    CircularProgressIndicator(modifier = Modifier.size(19.dp), color = Primary, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Filled.Refresh, contentDescription = "刷新", tint = TextSecondary)
                }
            }
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(PrimarySoft)
                    .clickable(onClick = onOpenProfile),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Person, contentDescription = "我的", tint = Primary, modifier = Modifier.size(20.dp))
            }
        }

        Spacer(Modifier.height(18.dp))
        // The selector's add-vehicle entry reuses onOpenProfile, the same target as the avatar
        // button above.
        VehicleSelector(vm = vm, onAddVehicle = onOpenProfile)
        Spacer(Modifier.height(12.dp))

        // Without a vehicle, the quick actions, maintenance card and recent list are not composed
        // at all, so none of their callbacks can fire.
        if (vehicle == null) {
            SurfaceCard {
                EmptyState(
                    icon = Icons.Filled.AddCircle,
                    title = "还没有车辆",
                    message = "先添加一辆车，再开始记录",
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    Text(
                        text = "添加车辆",
                        color = Primary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(PrimarySoft)
                            .clickable(onClick = onOpenProfile)
                            .padding(horizontal = 20.dp, vertical = 9.dp),
                    )
                }
                Spacer(Modifier.height(8.dp))
            }
        } else {
            HeroCard(
                vehicleName = vehicle.name,
                vehicleModel = vehicle.model,
                electric = electric,
                latestConsumption = latest,
                change = change,
                avgConsumption = stats?.summary?.avgConsumption,
                distance = stats?.summary?.distance,
                expense = stats?.summary?.totalExpense,
                rangeText = statsRangeLabel(stats?.range ?: vm.selectedRange),
            )

            Spacer(Modifier.height(20.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The first action switches both its icon and its label between charging and
                // refueling by the electric flag. It always calls onAddEnergy.
                QuickAction(
                    icon = if (electric) Icons.Filled.Bolt else Icons.Filled.LocalGasStation,
                    label = if (electric) "记充电" else "记加油",
                    tint = Primary,
                    bg = PrimarySoft,
                    onClick = onAddEnergy,
                )
                QuickAction(Icons.Filled.ReceiptLong, "记费用", Accent, AccentSoft, onAddExpense)
                QuickAction(Icons.Filled.ArrowDownward, "记收入", Blue, BlueSoft, onAddIncome)
                QuickAction(Icons.Filled.BarChart, "看统计", Color(0xFF8B5CF6), Color(0xFFF2EDFF), onOpenStats)
            }

            Spacer(Modifier.height(24.dp))
            // Picks the transaction whose category contains the substring "保养" with the greatest
            // occurredAt. occurredAt is a String, so maxByOrNull compares the values
            // lexicographically. No match hides the card and its spacer.
            val lastMaintenance = vm.transactions
                .filter { it.category.contains("保养") }
                .maxByOrNull { it.occurredAt }
            if (lastMaintenance != null) {
                MaintenanceCard(
                    occurredAt = lastMaintenance.occurredAt,
                    amount = lastMaintenance.amount,
                    note = lastMaintenance.note,
                    onClick = { onEditTransaction(lastMaintenance.id) },
                )
                Spacer(Modifier.height(16.dp))
            }
            SectionHeader(title = "最近记录", action = "全部", onActionClick = onOpenRecords)
            Spacer(Modifier.height(8.dp))
            // At most the first six recent items are shown. A null stats or null recent list
            // becomes an empty list, which shows the empty-state card.
            val recentItems = stats?.recent.orEmpty().take(6)
            if (recentItems.isEmpty()) {
                SurfaceCard {
                    EmptyState(
                        icon = Icons.Filled.ReceiptLong,
                        title = "暂无记录",
                        message = "新增第一笔加油或费用吧",
                    )
                }
            } else {
                SurfaceCard(padding = 6.dp) {
                    // Rows share one card, with a thin divider between neighbours.
                    recentItems.forEachIndexed { index, item ->
                        RecentRow(item, electric) {
                            // Only type "energy" opens the energy editor. Income and every other
                            // type go to the transaction editor with the same id.
                            if (item.type == "energy") onEditEnergy(item.id) else onEditTransaction(item.id)
                        }
                        // The divider is skipped after the last row, and its start padding indents
                        // it past the icon column.
                        if (index != recentItems.lastIndex) {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(start = 58.dp)
                                    .height(1.dp)
                                    .background(Line),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps a range code to the label used as a prefix in the hero stats. For example, "3m" gives
 * "近3个月", which becomes "近3个月里程". Null or any unknown code falls through to "近一年".
 */
private fun statsRangeLabel(range: String?): String = when (range) {
    "1m" -> "近1个月"
    "3m" -> "近3个月"
    "6m" -> "近6个月"
    "year" -> "今年"
    "all" -> "累计"
    "custom" -> "所选区间"
    else -> "近一年"
}

/**
 * Tapping the row sets expanded to true, which opens the menu. Picking a vehicle closes the menu
 * before calling vm.selectVehicle, and the final entry closes it and calls onAddVehicle.
 * Dismissing outside the menu only resets the flag.
 */
@Composable
private fun VehicleSelector(vm: MainViewModel, onAddVehicle: () -> Unit) {
    // remember keeps the flag across recompositions of this composable only, so the menu starts
    // closed whenever the selector is newly composed.
    var expanded by remember { mutableStateOf(false) }
    val selected = vm.selectedVehicle
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Surface)
                .clickable { expanded = true }
                .padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no selection, the avatar uses the text "车" and the fixed color string. A
            // malformed vehicle color also ends up as Primary through parseColor.
            VehicleAvatar(selected?.name ?: "车", parseColor(selected?.color ?: "#0E9F6E"), 38.dp)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(selected?.name ?: "选择车辆", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(selected?.model ?: "添加你的第一辆车", color = TextTertiary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The expand arrow is replaced by a spinner while loading, but the row stays clickable
            // and the menu can still open.
            if (vm.loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Primary,
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(Icons.Filled.ExpandMore, contentDescription = null, tint = TextSecondary, modifier = Modifier.size(20.dp))
            }
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, modifier = Modifier.background(Surface)) {
            // Lists vm.visibleVehicles, so vehicles outside that list cannot be chosen here. A
            // null model shows as an empty second line.
            vm.visibleVehicles.forEach { vehicle ->
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(vehicle.name, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            Text(vehicle.model.orEmpty(), color = TextSecondary, fontSize = 11.sp)
                        }
                    },
                    onClick = {
                        expanded = false
                        vm.selectVehicle(vehicle.id)
                    },
                )
            }
            DropdownMenuItem(text = { Text("添加车辆", color = Primary, fontSize = 14.sp) }, onClick = {
                expanded = false
                onAddVehicle()
            })
        }
    }
}

/**
 * Purely presentational: every value arrives already computed, and a null numeric value shows as
 * "—" or "暂无". Electric vehicles get a blue gradient, and fuel vehicles a gradient from
 * PrimaryDark to Primary.
 */
@Composable
private fun HeroCard(
    vehicleName: String,
    vehicleModel: String?,
    electric: Boolean,
    latestConsumption: Double?,
    change: Double?,
    avgConsumption: Double?,
    distance: Double?,
    expense: Double?,
    rangeText: String,
) {
    val gradient = if (electric) {
        listOf(Color(0xFF1D4ED8), Color(0xFF3B82F6))
    } else {
        listOf(PrimaryDark, Primary)
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.linearGradient(gradient))
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(vehicleName, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(vehicleModel.orEmpty(), color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(
                if (electric) "纯电" else "燃油",
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 10.sp,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.18f))
                    .padding(horizontal = 9.dp, vertical = 4.dp),
            )
        }

        Spacer(Modifier.height(20.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // A missing latest consumption shows the smaller "暂无" text, and the caption below
            // switches to the no-records wording.
            if (latestConsumption == null) {
                Text("暂无", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            } else {
                Text(num(latestConsumption, 2), color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold, letterSpacing = (-1).sp)
            }
            Spacer(Modifier.width(7.dp))
            // The unit comes from the electric flag, not from the vehicle's energyType string, so
            // it always matches the gradient and badge chosen above.
            Text(consumptionUnit(if (electric) "electric" else "fuel"), color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp, modifier = Modifier.padding(bottom = 7.dp))
            Spacer(Modifier.weight(1f))
            // A positive change gets an explicit "+" and the warm color. Zero or negative values
            // get no prefix, because the format already writes the minus, and use the cool color.
            // For example, 25.0 becomes "+25.0%" and -12.34 becomes "-12.3%".
            if (change != null) {
                val up = change > 0
                Text(
                    text = "${if (up) "+" else ""}${String.format(Locale.CHINA, "%.1f", change)}%",
                    color = if (up) Color(0xFFFFD9A8) else Color(0xFFCFE0FF),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.16f))
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                )
            }
        }
        Text(if (latestConsumption == null) "还没有能耗记录" else "最近一次百公里能耗", color = Color.White.copy(alpha = 0.66f), fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))

        Spacer(Modifier.height(20.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            HeroStat("平均能耗", avgConsumption?.let { num(it, 2) } ?: "—", consumptionUnit(if (electric) "electric" else "fuel"), Modifier.weight(1f))
            // Distance is rounded to whole kilometres with grouping separators, so 12345.6 under
            // Locale.CHINA shows as "12,346".
            HeroStat("${rangeText}里程", distance?.let { String.format(Locale.CHINA, "%,.0f", it) } ?: "—", "km", Modifier.weight(1f))
            HeroStat("${rangeText}支出", expense?.let { moneyPlain(it) } ?: "—", "元", Modifier.weight(1f))
        }
    }
}

/**
 * Stacks a faint label over a value and its small unit, bottom-aligned. The caller passes a weight
 * modifier so the three stats split the row width equally.
 */
@Composable
private fun HeroStat(label: String, value: String, unit: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(label, color = Color.White.copy(alpha = 0.62f), fontSize = 10.sp)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(2.dp))
            Text(unit, color = Color.White.copy(alpha = 0.62f), fontSize = 9.sp, modifier = Modifier.padding(bottom = 1.dp))
        }
    }
}

/**
 * Only the 54dp rounded tile is clickable, and the label underneath is not. The label also serves
 * as the icon's content description.
 */
@Composable
private fun QuickAction(
    icon: ImageVector,
    label: String,
    tint: Color,
    bg: Color,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(bg)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size(24.dp))
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = TextSecondary, fontSize = 12.sp)
    }
}

@Composable
private fun RecentRow(item: RecentItemDto, electric: Boolean, onClick: () -> Unit) {
    // type picks the styling. "energy" and "income" are recognised, and anything else is treated
    // as an expense, with the Build icon, Accent colors and a minus sign on the amount.
    val energy = item.type == "energy"
    val income = item.type == "income"
    val icon = when {
        energy && electric -> Icons.Filled.Bolt
        energy -> Icons.Filled.LocalGasStation
        income -> Icons.Filled.ArrowDownward
        else -> Icons.Filled.Build
    }
    val color = when {
        // Energy rows follow the vehicle type, blue for electric and Primary for fuel. Income
        // shares the fuel palette.
        energy -> if (electric) Blue else Primary
        income -> Primary
        else -> Accent
    }
    val bg = when {
        energy -> if (electric) BlueSoft else PrimarySoft
        income -> PrimarySoft
        else -> AccentSoft
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(icon, color, bg, 40.dp)
        Spacer(Modifier.width(9.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (energy) (if (electric) "充电" else "加油") else item.title,
                    color = TextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The consumption pill appears only for energy rows that carry a consumption
                // value.
                if (energy && item.consumption != null) {
                    Spacer(Modifier.width(6.dp))
                    Pill("${num(item.consumption, 2)} ${consumptionUnit(if (electric) "electric" else "fuel")}", color, bg)
                }
            }
            Spacer(Modifier.height(2.dp))
            // With no subtitle, the formatted day appears here as well as in the right-hand
            // column.
            Text(item.subtitle ?: formatDay(item.occurredAt), color = TextTertiary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            // The order of these cases matters. An amount of exactly 0.0 is checked first, so it
            // never gets a "+" or "-". After that, income gets "+", energy gets no sign and
            // everything else gets "-". For example, an expense of 50.0 shows as "-" followed by
            // moneyPlain(50.0).
            val value = when {
                item.amount == 0.0 -> moneyPlain(item.amount)
                income -> "+${moneyPlain(item.amount)}"
                energy -> moneyPlain(item.amount)
                else -> "-${moneyPlain(item.amount)}"
            }
            Text(value, color = if (income) Primary else TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            Text(formatDay(item.occurredAt), color = TextTertiary, fontSize = 10.sp)
        }
    }
}

/**
 * Shows the most recent maintenance record with its date, its age in days, the first line of its
 * note and the amount. Tapping anywhere on the card calls onClick.
 */
@Composable
private fun MaintenanceCard(occurredAt: String, amount: Double, note: String?, onClick: () -> Unit) {
    val dateTime = parseDateTime(occurredAt)
    // Counts whole days from the record's date to today's date in the device's default zone. It is
    // null when occurredAt cannot be parsed, and negative for a future date.
    val daysAgo = dateTime?.let { ChronoUnit.DAYS.between(it.toLocalDate(), LocalDate.now()).toInt() }
    SurfaceCard(padding = 14.dp, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.Filled.Build, Accent, AccentSoft, 42.dp)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("上次保养", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // The "days ago" pill is hidden for unparsable and future dates. A record from
                    // today shows "0 天前".
                    if (daysAgo != null && daysAgo >= 0) {
                        Spacer(Modifier.width(6.dp))
                        Pill("$daysAgo 天前", Accent)
                    }
                }
                Spacer(Modifier.height(2.dp))
                // If parsing failed, the raw occurredAt string is shown as it is.
                val time = dateTime?.format(DateTimeFormatter.ofPattern("yyyy年M月d日")) ?: occurredAt
                // Only the note's first line is used, cut to 18 characters and prefixed with " ·
                // ". A null note or a blank first line adds nothing.
                val noteText = note?.lineSequence()?.firstOrNull()?.takeIf { it.isNotBlank() }?.let { " · ${it.take(18)}" }.orEmpty()
                Text("$time$noteText", color = TextTertiary, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(money(amount), color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * android.graphics.Color.parseColor throws IllegalArgumentException on input it cannot parse. Any
 * exception here falls back to the theme's Primary, so a bad stored color never crashes
 * composition.
 */
fun parseColor(value: String): Color = try {
    Color(android.graphics.Color.parseColor(value))
} catch (e: Exception) {
    Primary
}
