/*
 * Draws the transaction editor's direction toggle and amount input into the caller's Column. It
 * reads and writes three caller-owned MutableState values, so every change goes straight back to
 * the caller's state. Switching direction also checks the category. If the current category is not
 * in the new direction's list, it is replaced with that list's first entry.
 */
package com.elletra.energy.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elletra.energy.ui.theme.primary
import com.elletra.energy.ui.theme.textSecondary
import com.elletra.energy.ui.theme.textTertiary

/** Transaction edit: amount + income/expense toggle. */
internal class TransactionEditAmountField(
    private val directionState: MutableState<String>,
    private val categoryState: MutableState<String>,
    private val amountState: MutableState<String>,
) {
    /**
     * Operator extension on ColumnScope, so it can only be invoked inside a Column's content,
     * where its children are laid out top to bottom in the order emitted.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Index 0 is "expense" and index 1 is "income". Any stored direction other than "income"
        // shows as index 0.
        SegmentedToggle(
            options = listOf("支出", "收入"),
            selectedIndex = if (directionState.value == "income") 1 else 0,
            onSelect = { idx ->
                directionState.value = if (idx == 1) "income" else "expense"
                // keep category valid for the new direction
                val cats = if (directionState.value == "income") incomeCategories else expenseCategories
                if (categoryState.value !in cats) categoryState.value = cats.first()
            },
        )
        // Example: the user switches from expense to income while holding an expense-only
        // category. It becomes incomeCategories.first(); a category found in both lists is kept.
        // first() throws if the target list is empty, so both lists must be non-empty.
        Spacer(Modifier.height(16.dp))
        Text("金额", color = textSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        // Each change passes through decimalFilter before it is stored, so amountState holds the
        // filter's output, not the raw text. KeyboardType.Decimal only picks the soft keyboard
        // layout. The "0.00" placeholder appears only while the value is empty.
        OutlinedTextField(
            value = amountState.value,
            onValueChange = { v: String -> amountState.value = decimalFilter(v) },
            singleLine = true,
            prefix = { Text("¥ ", color = primary, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            textStyle = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold),
            placeholder = { Text("0.00", color = textTertiary, fontSize = 28.sp) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
    }
}
