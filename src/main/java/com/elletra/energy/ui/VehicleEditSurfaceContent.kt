/*
 * Renders the purchase-date, initial-odometer and colour inputs of a vehicle edit form inside a
 * column, writing every choice straight into MutableState values the caller owns. The date field
 * cannot be typed into; tapping it calls showDatePicker, which opens the platform DatePickerDialog
 * and stores the picked day as an ISO yyyy-MM-dd string. The odometer field filters keystrokes,
 * and the colour swatches come from colorOptions, with a check mark on the swatch whose hex equals
 * the stored value.
 */
package com.elletra.energy.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elletra.energy.ui.theme.Line
import com.elletra.energy.ui.theme.Surface
import com.elletra.energy.ui.theme.TextPrimary
import com.elletra.energy.ui.theme.TextSecondary
import com.elletra.energy.ui.theme.TextTertiary
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@Composable
internal fun ColumnScope.VehicleEditSurfaceContent(
    context: Context,
    purchaseDate: MutableState<String>,
    initialOdometer: MutableState<String>,
    color: MutableState<String>,
) {
    // The field is disabled so that taps reach the surrounding Box, which opens the date picker.
    Box(Modifier.fillMaxWidth().clickable { showDatePicker(context, purchaseDate) }) {
        // The disabled colours are set explicitly so the read-only field still looks like a normal
        // input rather than a greyed-out one.
        OutlinedTextField(value = purchaseDate.value, onValueChange = {}, modifier = Modifier.fillMaxWidth(), enabled = false, label = { Text("购买日期") }, placeholder = { Text("选择日期") }, singleLine = true, shape = RoundedCornerShape(14.dp), colors = OutlinedTextFieldDefaults.colors(disabledTextColor = TextPrimary, disabledContainerColor = Surface, disabledBorderColor = Line, disabledLabelColor = TextSecondary, disabledPlaceholderColor = TextTertiary))
    }
    Spacer(Modifier.height(10.dp))
    // Only digits and dots survive the filter, so pasting "1,200 km" stores "1200".
    OutlinedTextField(value = initialOdometer.value, onValueChange = { input -> initialOdometer.value = input.filter { it.isDigit() || it == '.' } }, modifier = Modifier.fillMaxWidth(), label = { Text("初始里程") }, suffix = { Text("km") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true, shape = RoundedCornerShape(14.dp))
    Spacer(Modifier.height(16.dp))
    FieldLabel("车辆颜色")
    Spacer(Modifier.height(8.dp))
    // Swatches are split five per row, so 12 colours give rows of 5, 5 and 2, each followed by a
    // spacer.
    colorOptions.chunked(5).forEach { rowColors ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            rowColors.forEach { hex ->
                val parsed = parseColor(hex)
                // Selection is an exact string match on the hex. On the white swatch the check is
                // tinted TextSecondary, because a white check would not show.
                Box(modifier = Modifier.size(30.dp).clip(CircleShape).background(parsed).border(1.dp, Line, CircleShape).clickable { color.value = hex }, contentAlignment = Alignment.Center) { if (color.value == hex) Icon(Icons.Filled.Check, null, modifier = Modifier.size(16.dp), tint = if (hex == "#FFFFFF") TextSecondary else Color.White) }
            }
        }
        Spacer(Modifier.height(10.dp))
    }
}

private fun showDatePicker(context: Context, state: MutableState<String>) {
    // An empty or non-ISO stored value, as on a new vehicle, makes the picker open on today
    // instead of throwing.
    val date = try {
        LocalDate.parse(state.value)
    } catch (e: Exception) {
        LocalDate.now()
    }
    // DatePickerDialog counts months from 0 and LocalDate from 1, hence the -1 going in and +1
    // coming out; picking March arrives as 2 and is stored as month 03.
    DatePickerDialog(context, { _, year, month, day -> state.value = LocalDate.of(year, month + 1, day).format(DateTimeFormatter.ISO_LOCAL_DATE) }, date.year, date.monthValue - 1, date.dayOfMonth).show()
}
