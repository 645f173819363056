/*
 * Draws the basic details of a vehicle edit form as three single-line text fields for name, model
 * and plate. Each field is bound to a MutableState that the caller owns. Every keystroke writes
 * the raw text straight into that state, and the field shows it again on the next recomposition.
 * Any trimming, validation or saving is left to the caller. The fields are separated by 10dp
 * spacers and share a 14dp rounded shape.
 */
package com.elletra.energy.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 车辆编辑表单的基本信息区:车辆名称 / 车型 / 车牌号 三个输入框
 */
@Composable
internal fun ColumnScope.VehicleEditFieldsContent(
    name: MutableState<String>,
    model: MutableState<String>,
    plate: MutableState<String>,
) {
        // The remembered lambda is created once, so recomposition does not hand the field a new
        // callback each time.
        OutlinedTextField(
            value = name.value,
            onValueChange = remember {
                { it: String -> name.value = it }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { VehicleNameLabel() },
            placeholder = { VehicleNamePlaceholder() },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
        Spacer(Modifier.height(10.dp))
        // The model text is stored exactly as typed; an empty string is kept as it is.
        OutlinedTextField(
            value = model.value,
            onValueChange = remember {
                { it: String -> model.value = it }
            },
            modifier = Modifier.fillMaxWidth(),
                label = { VehicleModelLabel() },
                placeholder = { VehicleModelPlaceholder() },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
        Spacer(Modifier.height(10.dp))
        // This field takes a label but no placeholder, unlike the other two.
        OutlinedTextField(
            value = plate.value,
            onValueChange = remember {
                { it: String -> plate.value = it }
            },
            modifier = Modifier.fillMaxWidth(),
                label = { PlateLabel() },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
}
