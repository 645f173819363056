package com.elletra.energy.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elletra.energy.MainViewModel
import com.elletra.energy.ui.theme.danger
import com.elletra.energy.ui.theme.primary
import com.elletra.energy.ui.theme.primarySoft
import com.elletra.energy.ui.theme.textPrimary
import com.elletra.energy.ui.theme.textSecondary
import com.elletra.energy.ui.theme.textTertiary

/** The user, every vehicle (hidden ones too) and the account rows with their two dialogs. */
@Composable
fun ProfileScreen(vm: MainViewModel, onAddVehicle: () -> Unit, onEditVehicle: (Int) -> Unit) {
    val context = LocalContext.current
    val showPassword = remember { mutableStateOf(false) }
    val showLogout = remember { mutableStateOf(false) }
    val content = ProfileScreenContent(vm, context, showPassword, showLogout)

    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp).padding(bottom = 92.dp)
    ) {
        Spacer(Modifier.height(12.dp))
        Text("我的", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = textPrimary)
        Spacer(Modifier.height(14.dp))
        SurfaceCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconBadge(Icons.Filled.Person, primary, primarySoft, 48.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(vm.user?.displayName ?: "", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text(vm.user?.username ?: "", color = textTertiary, fontSize = 12.sp)
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        SectionHeader("我的车辆", "添加车辆", onAddVehicle)
        Spacer(Modifier.height(8.dp))
        SurfaceCard(padding = 6.dp) {
            if (vm.vehicles.isEmpty()) EmptyState(Icons.Filled.DirectionsCar, "还没有车辆", "添加一辆车，开始记录")
            vm.vehicles.forEachIndexed { index, v ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable { onEditVehicle(v.id) }
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    VehicleAvatar(v.name, parseColor(v.color), 40.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(v.name, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(listOfNotNull(v.model, v.plate).joinToString(" · "), color = textTertiary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    if (v.isHidden) Pill("已隐藏", textSecondary)
                }
                if (index != vm.vehicles.lastIndex) DividerLine()
            }
        }

        Spacer(Modifier.height(16.dp))
        SurfaceCard {
            with(content) { Content() }
        }
    }

    if (showPassword.value) {
        // Created with the dialog, so each opening starts from empty fields.
        val oldPassword = remember { mutableStateOf("") }
        val newPassword = remember { mutableStateOf("") }
        val confirmPassword = remember { mutableStateOf("") }
        val error = remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { showPassword.value = false },
            title = { Text("修改密码", fontWeight = FontWeight.SemiBold) },
            text = {
                Column {
                    listOf("原密码" to oldPassword, "新密码" to newPassword, "确认新密码" to confirmPassword).forEach { (label, state) ->
                        OutlinedTextField(
                            value = state.value,
                            onValueChange = { state.value = it },
                            label = { Text(label) },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                            shape = RoundedCornerShape(14.dp),
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        )
                    }
                    error.value?.let { Text(it, color = danger, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                TextButton(enabled = !vm.saving, onClick = {
                    error.value = when {
                        oldPassword.value.isBlank() || newPassword.value.isBlank() || confirmPassword.value.isBlank() -> "请填写完整"
                        newPassword.value != confirmPassword.value -> "两次输入的新密码不一致"
                        else -> null
                    }
                    if (error.value == null) vm.changePassword(oldPassword.value, newPassword.value) { showPassword.value = false }
                }) { Text("确定", color = primary, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { showPassword.value = false }) { Text("取消", color = textSecondary) } },
        )
    }

    if (showLogout.value) {
        AlertDialog(
            onDismissRequest = { showLogout.value = false },
            title = { Text("退出登录", fontWeight = FontWeight.SemiBold) },
            text = { Text("确定退出当前账号吗？") },
            confirmButton = {
                TextButton(onClick = { showLogout.value = false; vm.logout() }) {
                    Text("退出", color = danger, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = { TextButton(onClick = { showLogout.value = false }) { Text("取消", color = textSecondary) } },
        )
    }
}
