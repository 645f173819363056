package com.elletra.energy.ui

import androidx.compose.runtime.MutableState
import com.elletra.energy.MainViewModel

/**
 * Packages the model, flag, index, eleven form states and callback so the screen action can later
 * run as a no-argument function.
 */
class VehicleEditScreenLambda1(
    private val model: MainViewModel,
    private val flag: Boolean,
    private val index: Int,
    private val state: MutableState<String>,
    private val state1: MutableState<String>,
    private val state2: MutableState<String>,
    private val state3: MutableState<String>,
    private val state4: MutableState<String>,
    private val state5: MutableState<String>,
    private val state6: MutableState<String>,
    private val state7: MutableState<String>,
    private val state8: MutableState<String>,
    private val state9: MutableState<Boolean>,
    private val state10: MutableState<String?>,
    private val function: () -> Unit
) : kotlin.Function0<Any?> {
    /**
     * Passes every captured value unchanged to vehicleEditScreenAction and returns its result.
     */
    override fun invoke(): Any? = vehicleEditScreenAction(
        model, flag, index, state, state1, state2, state3, state4, state5,
        state6, state7, state8, state9, state10, function
    )
}
