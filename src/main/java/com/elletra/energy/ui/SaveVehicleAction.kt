package com.elletra.energy.ui

import androidx.compose.runtime.MutableState
import com.elletra.energy.MainViewModel

/**
 * Packages the model, the new-vehicle flag, the vehicle id, the form's states and the back
 * callback so the save button can run the save as a no-argument function.
 */
class SaveVehicleAction(
    private val vm: MainViewModel,
    private val isNew: Boolean,
    private val vehicleId: Int,
    private val nameState: MutableState<String>,
    private val modelState: MutableState<String>,
    private val kindCodeState: MutableState<String>,
    private val energyTypeCodeState: MutableState<String>,
    private val fuelGradeState: MutableState<String>,
    private val plateState: MutableState<String>,
    private val purchaseDateState: MutableState<String>,
    private val initialOdometerState: MutableState<String>,
    private val colorState: MutableState<String>,
    private val hiddenState: MutableState<Boolean>,
    private val validationErrorState: MutableState<String?>,
    private val onBack: () -> Unit
) : () -> Unit {
    /**
     * Passes every captured value unchanged to saveVehicleForm.
     */
    override fun invoke() = saveVehicleForm(
        vm, isNew, vehicleId, nameState, modelState, kindCodeState, energyTypeCodeState, fuelGradeState, plateState,
        purchaseDateState, initialOdometerState, colorState, hiddenState, validationErrorState, onBack
    )
}
