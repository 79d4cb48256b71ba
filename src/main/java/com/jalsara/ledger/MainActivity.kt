package com.jalsara.ledger

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.FileProvider
import com.jalsara.ledger.ui.DashboardScreen
import com.jalsara.ledger.ui.MemberDetailScreen
import com.jalsara.ledger.ui.MemberEditScreen
import com.jalsara.ledger.ui.MemberSearchScreen
import com.jalsara.ledger.ui.ServiceManageScreen
import com.jalsara.ledger.ui.ThemeMode
import com.jalsara.ledger.ui.ThemeSpec
import com.jalsara.ledger.ui.UpdateDialogs
import com.jalsara.ledger.ui.UpdateViewModel
import com.jalsara.ledger.util.UpdateChecker
import java.io.File

class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()
    private val updateVm: UpdateViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = ThemedContent(updateVm, getSharedPreferences("settings", MODE_PRIVATE), this, vm)
        setContent { content() }
    }
}

/** Draws the top of the screen stack and joins the theme toggle, the back key and the update pieces. */
@Composable
internal fun LedgerApp(
    vm: MainViewModel,
    spec: ThemeSpec,
    updateVm: UpdateViewModel,
    activity: MainActivity,
    prefs: SharedPreferences,
    themeModeState: MutableState<ThemeMode>,
    downloadProgressState: State<Int?>,
) {
    val stack by vm.navStack.collectAsState()
    BackHandler(enabled = stack.size > 1) { vm.popBack() }
    LaunchedEffect(Unit) { updateVm.scheduleSilentCheck { vm.navStack.value.last() } }

    MaterialTheme(colorScheme = lightColorScheme(primary = spec.accent, surface = spec.cardBg, onSurface = spec.textPrimary)) {
        when (val top = stack.last()) {
            Screen.Dashboard -> DashboardScreen(
                vm,
                onToggleTheme = {
                    val next = if (themeModeState.value == ThemeMode.BRUTAL) ThemeMode.BENTO else ThemeMode.BRUTAL
                    themeModeState.value = next
                    prefs.edit().putString("theme_mode", next.name).apply()
                },
                onCheckUpdate = updateVm::manualCheck,
                updateChecking = updateVm.ui.checking,
            )
            is Screen.MemberDetail -> MemberDetailScreen(vm, top.memberId)
            is Screen.MemberEdit -> MemberEditScreen(vm, top.memberId)
            Screen.ServiceManage -> ServiceManageScreen(vm)
            Screen.MemberSearch -> MemberSearchScreen(vm)
        }
        UpdateDialogs(
            state = updateVm.ui,
            downloadProgress = downloadProgressState.value,
            onUpdateConfirmed = { info ->
                updateVm.startDownload(
                    info,
                    downloadApk = { onProgress -> UpdateChecker.downloadApk(activity, info, onProgress) },
                    onDownloaded = { apk -> installApk(activity, apk) },
                )
            },
            onDismissUpdate = updateVm::dismissUpdate,
        )
    }
}

/** Hands the downloaded APK to the system installer. */
private fun installApk(activity: MainActivity, apk: File) {
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
    activity.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}
