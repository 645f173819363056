package com.elletra.energy.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elletra.energy.data.CategoryStatDto
import com.elletra.energy.data.MonthlyStatDto
import com.elletra.energy.data.TrendPointDto
import com.elletra.energy.ui.theme.Blue
import com.elletra.energy.ui.theme.Line
import com.elletra.energy.ui.theme.accent
import com.elletra.energy.ui.theme.primary
import com.elletra.energy.ui.theme.textPrimary
import com.elletra.energy.ui.theme.textSecondary
import com.elletra.energy.ui.theme.textTertiary

@Composable
private fun NoData() {
    Text("暂无数据", color = textTertiary, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp), textAlign = TextAlign.Center)
}

@Composable
private fun LegendDot(color: Color) {
    Box(Modifier.size(8.dp).clip(CircleShape).background(color))
}

@Composable
fun ConsumptionTrendChart(trend: List<TrendPointDto>, energyType: String) {
    val points = trend.mapNotNull { p -> p.consumption?.let { p.date to it } }
    if (points.isEmpty()) {
        NoData()
        return
    }
    val color = if (energyType == "electric") Color(0xFF3B82F6) else primary
    val max = points.maxOf { it.second }
    val min = points.minOf { it.second }
    val span = (max - min).takeIf { it > 0 } ?: 1.0
    Text("${consumptionUnit(energyType)} · 最高 ${num(max, 2)} · 最低 ${num(min, 2)}", color = textTertiary, fontSize = 10.sp)
    Spacer(Modifier.height(8.dp))
    Canvas(Modifier.fillMaxWidth().height(140.dp)) {
        val inset = 6.dp.toPx()
        val w = size.width - inset * 2
        val h = size.height - inset * 2
        // A single point sits in the middle; a flat series sits on the centre line.
        val offsets = points.mapIndexed { i, p ->
            val x = if (points.size > 1) inset + w * i / (points.size - 1) else size.width / 2
            val y = if (max > min) inset + h * (1 - (p.second - min) / span).toFloat() else size.height / 2
            Offset(x, y)
        }
        drawLine(Line, Offset(0f, size.height - 0.5f), Offset(size.width, size.height - 0.5f), 1.dp.toPx())
        val path = Path().apply { offsets.forEachIndexed { i, o -> if (i == 0) moveTo(o.x, o.y) else lineTo(o.x, o.y) } }
        drawPath(path, color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        offsets.forEach { drawCircle(color, 3.dp.toPx(), it) }
    }
    Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        Text(formatDay(points.first().first), color = textTertiary, fontSize = 9.sp)
        Spacer(Modifier.weight(1f))
        if (points.size > 1) Text(formatDay(points.last().first), color = textTertiary, fontSize = 9.sp)
    }
}

@Composable
fun MonthlySpendChart(monthly: List<MonthlyStatDto>) {
    if (monthly.isEmpty()) {
        NoData()
        return
    }
    val max = monthly.maxOf { it.energyAmount.coerceAtLeast(0.0) + it.otherExpense.coerceAtLeast(0.0) }.takeIf { it > 0 } ?: 1.0
    // Stacked bars: energy at the bottom, other expenses on top.
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        val slot = size.width / monthly.size
        val barW = minOf(slot * 0.5f, 18.dp.toPx())
        monthly.forEachIndexed { i, m ->
            val x = slot * i + (slot - barW) / 2
            val energyH = (m.energyAmount.coerceAtLeast(0.0) / max * size.height).toFloat()
            val otherH = (m.otherExpense.coerceAtLeast(0.0) / max * size.height).toFloat()
            drawRect(primary, Offset(x, size.height - energyH), Size(barW, energyH))
            drawRect(accent, Offset(x, size.height - energyH - otherH), Size(barW, otherH))
        }
    }
    Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        monthly.forEach { m ->
            val label = m.month.split("-").getOrNull(1)?.toIntOrNull()?.let { "${it}月" } ?: m.month
            Text(label, color = textTertiary, fontSize = 9.sp, textAlign = TextAlign.Center, maxLines = 1, modifier = Modifier.weight(1f))
        }
    }
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        LegendDot(primary)
        Text(" 能源", color = textSecondary, fontSize = 11.sp)
        Spacer(Modifier.width(14.dp))
        LegendDot(accent)
        Text(" 其他支出", color = textSecondary, fontSize = 11.sp)
    }
}

private val donutColors = listOf(
    accent, primary, Blue, Color(0xFF8B5CF6), Color(0xFFF59E0B),
    Color(0xFFDB2777), Color(0xFF0E7490), Color(0xFF64748B),
)

@Composable
fun CategoryDonut(categories: List<CategoryStatDto>) {
    val items = categories.filter { it.amount > 0 }
    if (items.isEmpty()) {
        NoData()
        return
    }
    val total = items.sumOf { it.amount }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(112.dp)) {
            val stroke = 18.dp.toPx()
            var start = -90f
            items.forEachIndexed { i, c ->
                val sweep = (c.amount / total * 360).toFloat()
                drawArc(
                    donutColors[i % donutColors.size], start, sweep, useCenter = false,
                    topLeft = Offset(stroke / 2, stroke / 2),
                    size = Size(size.width - stroke, size.height - stroke),
                    style = Stroke(stroke),
                )
                start += sweep
            }
        }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            items.forEachIndexed { i, c ->
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    LegendDot(donutColors[i % donutColors.size])
                    Spacer(Modifier.width(6.dp))
                    Text(c.name, color = textSecondary, fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
                    Text(money(c.amount), color = textPrimary, fontSize = 12.sp)
                }
            }
        }
    }
}
