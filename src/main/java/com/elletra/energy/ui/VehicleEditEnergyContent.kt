/*
 * Draws the drive and energy part of a vehicle edit form inside a Column, reading and writing
 * three string states that the caller owns. Each segmented toggle turns its stored string into a
 * selected index, and turns a tap back into a string. The fuel grade field is shown only while the
 * energy type is exactly "fuel". The caller keeps all three values and reads them back after
 * editing.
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
 * 车辆编辑表单的驱动与能耗区:车辆类型切换 / 能源类型切换 / 油品牌号输入(仅燃油可见)
 */
@Composable
internal fun ColumnScope.VehicleEditEnergyContent(
    kind: MutableState<String>,
    energyType: MutableState<String>,
    fuelGrade: MutableState<String>,
) {
        FieldLabel("车辆类型")
        // Only "motorcycle" selects index 1. Any other value, such as "" or "truck", shows 汽车 and
        // becomes "car" once a segment is tapped. remember keeps one lambda across recompositions.
        SegmentedToggle(
            options = listOf("汽车", "摩托车"),
            selectedIndex = if (kind.value == "motorcycle") 1 else 0,
            onSelect = remember {
                { i: Int -> kind.value = if (i == 1) "motorcycle" else "car" }
            },
        )
        Spacer(Modifier.height(16.dp))
            FieldLabel("能源类型")
            // The mapping works like the vehicle type toggle: only "electric" selects 纯电, and
            // tapping index 0 writes "fuel".
            SegmentedToggle(
                options = listOf("燃油", "纯电"),
                selectedIndex = if (energyType.value == "electric") 1 else 0,
                onSelect = remember {
                    { i: Int -> energyType.value = if (i == 1) "electric" else "fuel" }
                },
            )
            // An empty or unknown energy type shows 燃油 as selected but hides this field until a
            // segment is tapped. Switching to 纯电 leaves fuelGrade unchanged, so the earlier grade
            // comes back when switching back to 燃油.
            if (energyType.value == "fuel") {
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = fuelGrade.value,
                    onValueChange = remember {
                        { it: String -> fuelGrade.value = it }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { FuelGradeLabel() },
                    placeholder = { FuelGradePlaceholder() },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                )
        }
}
