/*
 * Shows a form for adding or editing one vehicle; edit mode applies only when vehicleId matches an
 * entry in vm.vehicles. Each field lives in its own remembered MutableState, and the same holders
 * go to the section composables and to the save path, so what the user typed is what gets
 * validated. saveVehicleForm reads those holders and sets or clears the shared validation message.
 * Only when no message is set does it build a VehicleUpsert and pass it to vm.saveVehicle, with
 * onBack as the callback. Deleting goes through a confirmation dialog before vm.deleteVehicle
 * runs.
 */
package com.elletra.energy.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import com.elletra.energy.data.VehicleUpsert
import com.elletra.energy.ui.theme.danger
import com.elletra.energy.ui.theme.primary
import com.elletra.energy.ui.theme.surface
import com.elletra.energy.ui.theme.textPrimary
import com.elletra.energy.ui.theme.textSecondary
import com.elletra.energy.ui.theme.textTertiary

/**
 * Recomposes on changes to vm.saving and to the field states, but the field values come from dto
 * only once, when each remember block first runs.
 */
@Composable
fun VehicleEditScreen(vm: MainViewModel, vehicleId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    // A null dto means creating a new vehicle: the header hides delete, the title switches, and
    // saving sends a null id.
    val dto = vm.vehicles.firstOrNull { it.id == vehicleId }
    val isNew = dto == null
    // remember initialises only on first composition, so if vm.vehicles later gains this id, these
    // fields keep the values they started with.
    val nameState = remember { mutableStateOf(dto?.name ?: "") }
    val modelState = remember { mutableStateOf(dto?.model ?: "") }
    // New vehicles default to kind "car", energy type "fuel" and grade "92#".
    val kindCodeState = remember { mutableStateOf(dto?.kind ?: "car") }
    val energyTypeCodeState = remember { mutableStateOf(dto?.energyType ?: "fuel") }
    val energyTypeCode by energyTypeCodeState
    val fuelGradeState = remember { mutableStateOf(dto?.fuelGrade ?: "92#") }
    var fuelGrade by fuelGradeState
    val plateState = remember { mutableStateOf(dto?.plate ?: "") }
    val purchaseDateState = remember { mutableStateOf(dto?.purchaseDate ?: "") }
    // A stored odometer of 0.0 is shown as an empty field, the same as null, so the user sees no
    // "0" to delete; a non-zero value is formatted with num(it, 0).
    val initialOdometerState = remember { mutableStateOf(dto?.initialOdometer?.takeIf { it != 0.0 }?.let { num(it, 0) } ?: "") }
    val colorState = remember { mutableStateOf(dto?.color ?: "#0E9F6E") }
    val hiddenState = remember { mutableStateOf(dto?.isHidden ?: false) }
    var hidden by hiddenState
    val validationErrorState = remember { mutableStateOf<String?>(null) }
    val validationError by validationErrorState
    var showDeleteDialog by remember { mutableStateOf(false) }
    val title = if (isNew) "添加车辆" else "编辑车辆"

    // The insets paddings keep the form clear of the status bar, keyboard and navigation bar. The
    // weighted scroll column below keeps the save bar pinned to the bottom.
    Column(Modifier.fillMaxSize().statusBarsPadding().imePadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { backIcon() }
            Text(title, Modifier.weight(1f), color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // Delete is offered only for an existing vehicle; it opens the dialog rather than
            // deleting at once.
            if (!isNew) IconButton(onClick = { showDeleteDialog = true }) { deleteIcon() }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
            SurfaceCard {
                VehicleEditFieldsContent(nameState, modelState, plateState)
            }
            Spacer(Modifier.height(14.dp))
            // The effect in this card is keyed on energyTypeCode, so it also runs once on first
            // composition: an electric vehicle's grade state becomes "92#", and so does a blank
            // grade on a fuel vehicle.
            SurfaceCard {
                // Switching to "electric" resets the grade to "92#". Switching back to fuel then
                // starts from that default instead of a stale or blank grade.
                LaunchedEffect(energyTypeCode) { if (energyTypeCode == "electric" || fuelGrade.isBlank()) fuelGrade = "92#" }
                VehicleEditEnergyContent(kindCodeState, energyTypeCodeState, fuelGradeState)
            }
            Spacer(Modifier.height(14.dp))
            SurfaceCard {
                VehicleEditSurfaceContent(context, purchaseDateState, initialOdometerState, colorState)
            }
            Spacer(Modifier.height(14.dp))
            SurfaceCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("隐藏车辆", color = textPrimary, fontSize = 14.sp)
                        Text("隐藏后不在首页车辆列表显示，仍可在「我的」中找到", color = textTertiary, fontSize = 10.sp)
                    }
                    // Toggling only changes local state; nothing reaches the view model until save
                    // is pressed.
                    Switch(
                        checked = hidden,
                        onCheckedChange = { hidden = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = primary,
                            uncheckedThumbColor = Color.White,
                            uncheckedTrackColor = Color(0xFFD9E2F2),
                            uncheckedBorderColor = Color.Transparent
                        )
                    )
                }
            }
            // The message is non-null only after a failed save attempt, and it clears on the next
            // attempt that passes validation.
            validationError?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = danger, fontSize = 12.sp)
            }
            Spacer(Modifier.height(24.dp))
        }
        Box(Modifier.fillMaxWidth().background(surface).padding(16.dp)) {
            // Every form state and onBack are passed to SaveVehicleAction, and the value it
            // returns is invoked right away. While vm.saving is true the button is disabled and
            // shows a spinner, so it can't start a second save.
            Button(
                onClick = {
                    SaveVehicleAction(
                        vm, isNew, vehicleId, nameState, modelState, kindCodeState, energyTypeCodeState, fuelGradeState, plateState,
                        purchaseDateState, initialOdometerState, colorState, hiddenState, validationErrorState, onBack,
                    )()
                },
                enabled = !vm.saving,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primary)
            ) {
                if (vm.saving) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("保存", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }

    // Confirming closes the dialog first, then passes onBack as the completion callback of
    // vm.deleteVehicle. The dialog text warns that the vehicle's refuelling records are deleted
    // with it.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = { showDeleteDialog = false; vm.deleteVehicle(vehicleId) { onBack() } }) {
                    Text("删除", color = danger, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog = false }) { Text("取消", color = textSecondary) } },
            title = { Text("删除车辆", fontWeight = FontWeight.SemiBold) },
            text = { Text("确定删除该车辆？该车辆下的加油记录也将一并删除。") }
        )
    }
}

/** The save button's action: validates the form and saves the vehicle, leaving the screen on success. */
internal fun saveVehicleForm(
    vm: MainViewModel, isNew: Boolean, vehicleId: Int,
    nameState: MutableState<String>, modelState: MutableState<String>, kindCodeState: MutableState<String>,
    energyTypeCodeState: MutableState<String>, fuelGradeState: MutableState<String>, plateState: MutableState<String>,
    purchaseDateState: MutableState<String>, initialOdometerState: MutableState<String>, colorState: MutableState<String>,
    hiddenState: MutableState<Boolean>, validationErrorState: MutableState<String?>, onBack: () -> Unit,
) {
    // The delegates read each state's current value when this function runs, not the values
    // captured at composition.
    val name by nameState
    val model by modelState
    val kindCode by kindCodeState
    val energyTypeCode by energyTypeCodeState
    val fuelGrade by fuelGradeState
    val plate by plateState
    val purchaseDate by purchaseDateState
    val initialOdometer by initialOdometerState
    val color by colorState
    val hidden by hiddenState
    var validationError by validationErrorState
    validationError = when {
        name.isBlank() -> "请填写车辆名称"
        initialOdometer.isNotBlank() && initialOdometer.toDoubleOrNull() == null -> "初始里程格式不正确"
        else -> null
    }
    // Blank optional text becomes null. fuelGrade is kept only for energy type "fuel", so an
    // electric vehicle always sends null. purchaseDate is not trimmed, and an empty odometer
    // becomes null.
    if (validationError == null) {
        val upsert = VehicleUpsert(
            name = name.trim(),
            model = model.trim().ifBlank { null },
            kind = kindCode,
            energyType = energyTypeCode,
            fuelGrade = fuelGrade.trim().ifBlank { null }.takeIf { energyTypeCode == "fuel" },
            plate = plate.trim().ifBlank { null },
            purchaseDate = purchaseDate.ifBlank { null },
            initialOdometer = initialOdometer.toDoubleOrNull(),
            color = color,
            isHidden = hidden
        )
        // The id is null for a new vehicle and vehicleId for an edit. The screen is left only
        // through the callback, so if saving never calls it, the form stays open.
        vm.saveVehicle(if (isNew) null else vehicleId, upsert) { onBack() }
    }
}

/**
 * A small secondary-coloured caption with a 7 dp gap below it, placed above a form field.
 */
@Composable
internal fun FieldLabel(text: String) {
    Text(text, color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(bottom = 7.dp))
}

/**
 * Ten hex colour strings. The new-vehicle default "#0E9F6E" is the second entry.
 */
internal val colorOptions = listOf("#FFFFFF", "#0E9F6E", "#0E7490", "#2563EB", "#7C3AED", "#DB2777", "#DC2626", "#EA580C", "#F59E0B", "#475569")
