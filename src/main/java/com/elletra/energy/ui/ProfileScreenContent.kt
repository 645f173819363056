/*
 * Builds the profile card's rows as a composable: the export row calls the view model directly
 * with the held context, while the password and logout rows only set caller-owned boolean states
 * and leave any dialog to whatever reads them.
 */
package com.elletra.energy.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elletra.energy.MainViewModel
import com.elletra.energy.ui.theme.danger

/** Rows of the profile screen's surface card: CSV export, password change and logout. */
internal class ProfileScreenContent(
    private val vm: MainViewModel,
    private val context: Context,
    private val showPasswordDialogState: MutableState<Boolean>,
    private val showLogoutDialogState: MutableState<Boolean>,
) {
    /**
     * As a member extension on ColumnScope, this is called from inside a column through this
     * instance, for example with(content) { Content() }.
     */
    @Composable
    fun ColumnScope.Content() {
        ProfileRow(Icons.Filled.Download, "导出当前车辆数据", "CSV 表格，可用 Excel 打开") {
            vm.exportCsv(context)
        }
        DividerLine()
        // Taps only set the flag to true, so repeated taps change nothing; the caller resets it.
        ProfileRow(Icons.Filled.Lock, "修改密码", null) { showPasswordDialogState.value = true }
        DividerLine()
        ProfileRow(Icons.Filled.Logout, "退出登录", null, danger) { showLogoutDialogState.value = true }
    }
}
