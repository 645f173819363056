/*
 * Draws a tappable date row and a multi-line note field into the caller's Column, backed by two
 * caller-owned MutableState values. Tapping the row calls pickDate with the current value and a
 * callback that writes the chosen LocalDateTime back. The row then recomposes with the new date.
 * Only the calendar date is displayed, although the state holds a full LocalDateTime. The note is
 * stored exactly as typed and may be left empty.
 */
package com.elletra.energy.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elletra.energy.ui.theme.primary
import com.elletra.energy.ui.theme.textPrimary
import com.elletra.energy.ui.theme.textTertiary
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Transaction edit: date + tap-to-change + note. */
internal class TransactionEditDateNoteField(
    private val context: Context,
    private val dateTimeState: MutableState<LocalDateTime>,
    private val noteState: MutableState<String>,
) {
    /**
     * Must be invoked inside a Column's content; the date row and the note field are emitted in
     * that order.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // clickable sits before padding, so the vertical padding falls inside the touch target,
        // and the whole full-width row opens the picker.
        Row(
            Modifier.fillMaxWidth().clickable { pickDate(context, dateTimeState.value) { dateTimeState.value = it } }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
        ) {
            // The content description is null because the label and date text beside the icon
            // carry the meaning.
            Icon(Icons.Filled.CalendarMonth, null, tint = primary, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            // weight(1f) takes all leftover width, which pushes the "修改" hint to the row's right
            // edge.
            Column(Modifier.weight(1f)) {
                Text("日期", color = textTertiary, fontSize = 11.sp)
                // Month and day use single-letter patterns, so they are not zero-padded; month 3,
                // day 5 show as "3月5日". The formatter is rebuilt on every recomposition.
                Text(dateTimeState.value.format(DateTimeFormatter.ofPattern("yyyy年M月d日")), color = textPrimary, fontSize = 15.sp)
            }
            Text("修改", color = primary, fontSize = 12.sp)
        }
        Spacer(Modifier.height(10.dp))
        // The field starts at three lines and grows to six before its text scrolls. Its
        // placeholder appears only while the note is empty.
        OutlinedTextField(
            value = noteState.value,
            onValueChange = { noteState.value = it },
            label = { Text("备注") },
            placeholder = { Text("可不填，例如 早餐/打车/发工资", color = textTertiary) },
            modifier = Modifier.fillMaxWidth(), minLines = 3, maxLines = 6,
            shape = RoundedCornerShape(14.dp),
        )
    }
}
