package com.elletra.energy.ui

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

fun num(value: Double, digits: Int): String = String.format(Locale.CHINA, "%.${digits}f", value)

@JvmName("numExt")
fun Double.num(digits: Int): String = num(this, digits)

// Bare amount for use beside a separate 元 unit, e.g. "1,234.50".
fun moneyPlain(value: Double): String = String.format(Locale.CHINA, "%,.2f", value)

fun money(value: Double): String = "¥" + moneyPlain(value)

fun consumptionUnit(energyType: String): String = if (energyType == "electric") "kWh/100km" else "L/100km"

// The server sends yyyy-MM-dd'T'HH:mm:ss; null for null or unparsable input.
fun parseDateTime(value: String?): LocalDateTime? = try {
    value?.let { LocalDateTime.parse(it, DateTimeFormatter.ISO_LOCAL_DATE_TIME) }
} catch (e: Exception) {
    null
}

fun formatDay(occurredAt: String): String =
    parseDateTime(occurredAt)?.format(DateTimeFormatter.ofPattern("M月d日")) ?: occurredAt.take(10)
