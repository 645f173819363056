package com.elletra.energy

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.elletra.energy.ui.theme.XiaoQiEnergyTheme
import com.elletra.energy.ui.theme.primary
import com.elletra.energy.ui.theme.textPrimary
import com.elletra.energy.ui.theme.textTertiary

class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { XiaoQiEnergyTheme { AppRoot(vm) } }
    }
}

/** Shows vm.error and vm.toast, then the login screen or the app's routes. */
@Composable
fun AppRoot(vm: MainViewModel) {
    val context = LocalContext.current
    // Each message is cleared once shown, so the same text can show again.
    LaunchedEffect(vm.error) {
        vm.error?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); vm.error = null }
    }
    LaunchedEffect(vm.toast) {
        vm.toast?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); vm.toast = null }
    }
    if (!vm.loggedIn) {
        LoginScreen(vm)
        return
    }
    val nav = rememberNavController()
    val home = remember(nav) { AppRootHomeRoute(vm, nav) }
    val records = remember(nav) { AppRootRecordsRoute(vm, nav) }
    val stats = remember { AppRootStatsRoute(vm) }
    val profile = remember(nav) { AppRootProfileRoute(vm, nav) }
    val energyEdit = remember(nav) { AppRootEnergyEditRoute(vm, nav) }
    val txEdit = remember(nav) { AppRootTransactionEditRoute(vm, nav) }
    val vehicleEdit = remember(nav) { AppRootVehicleEditRoute(vm, nav) }
    NavHost(nav, startDestination = "home") {
        composable("home") { home(this, it) }
        composable("records") { records(this, it) }
        composable("stats") { stats(this, it) }
        composable("profile") { profile(this, it) }
        composable("energy_edit/{logId}", listOf(navArgument("logId") { type = NavType.IntType })) { energyEdit(this, it) }
        composable(
            "tx_edit/{txId}?direction={direction}",
            listOf(
                navArgument("txId") { type = NavType.IntType },
                navArgument("direction") { type = NavType.StringType; defaultValue = "expense" },
            ),
        ) { txEdit(this, it) }
        composable("vehicle_edit/{vehicleId}", listOf(navArgument("vehicleId") { type = NavType.IntType })) { vehicleEdit(this, it) }
    }
}

@Composable
private fun LoginScreen(vm: MainViewModel) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(72.dp))
        Text(stringResource(R.string.app_name), color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("记录每一笔，心里有数", color = textTertiary, fontSize = 13.sp)
        Spacer(Modifier.height(32.dp))
        OutlinedTextField(username, { username = it }, label = { Text("账号") }, singleLine = true, shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            password, { password = it }, label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = { vm.login(username, password) {} },
            enabled = !vm.saving,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primary),
        ) {
            Text("登录", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
