/*
 * Tracks app-update state for the UI: a one-time delayed silent check, a manual check, and an APK
 * download whose progress is published as a flow. Check results land in the shared ui object,
 * whose pendingUpdate is cleared by a successful download or by dismissUpdate. The progress flow
 * doubles as the download's busy flag.
 */
package com.jalsara.ledger.ui

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalsara.ledger.Screen
import com.jalsara.ledger.util.UpdateChecker
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 自动更新功能的详细状态管理:
 * - 启动时静默检测
 * - 手动检测（"检查更新"按钮）
 * - 下载 APK（由调用方提供下载函数）
 */
class UpdateViewModel(app: Application) : AndroidViewModel(app) {

    // ── 更新相关 UI 状态 ─────────────────────────────────────────────────
    val ui = UpdatePromptState()
    /**
     * Null means no download is running, -1 means started with no progress reported yet, and any
     * other value is what the downloader last passed in.
     */
    private val _downloadProgress = MutableStateFlow<Int?>(null)
    val downloadProgress: StateFlow<Int?> = _downloadProgress.asStateFlow()
    /**
     * Never reset, so each ViewModel instance schedules at most one silent check.
     */
    private var silentCheckScheduled = false

    /**
     * 启动后延迟 4 秒执行一次静默检测。
     * 仅在用户处于 Dashboard 页面时才检测并弹窗。
     */
    fun scheduleSilentCheck(navTopProvider: () -> Screen) {
        if (silentCheckScheduled) return
        silentCheckScheduled = true
        viewModelScope.launch {
            delay(4000)
            // The provider is read after the delay, so the screen shown at that moment decides
            // whether the check runs.
            if (navTopProvider() !is Screen.Dashboard) return@launch
            ui.pendingUpdate = UpdateChecker.checkForUpdate(getApplication())
        }
    }

    /**
     * 用户点击「检查更新」按钮时调用，展示检查中 / 无更新两种提示。
     */
    fun manualCheck() {
        // Skips a second check while one is in flight.
        if (ui.checking) return
        viewModelScope.launch {
            ui.checking = true
            val info = UpdateChecker.checkForUpdate(getApplication())
            ui.checking = false
            if (info != null) {
                ui.pendingUpdate = info
            } else {
                ui.showNoUpdate = true
            }
        }
    }

    /**
     * 通用更新下载逻辑。
     * @param info 更新信息
     * @param downloadApk 下载 APK 的函数 (返回下载文件)
     * @param onDownloaded 下载完成回调 (在 Main 线程上)
     */
    fun startDownload(
        info: UpdateChecker.UpdateInfo,
        downloadApk: suspend ((Int) -> Unit) -> File,
        onDownloaded: (File) -> Unit
    ) {
        // Any non-null value, including -1, blocks a second download.
        if (_downloadProgress.value != null) return   // 下载进行中则不重复启动
        _downloadProgress.value = -1
        viewModelScope.launch {
            try {
                val apkFile = downloadApk { progress -> _downloadProgress.value = progress }
                // Reset before the callback so a new download can start once this one has
                // finished.
                _downloadProgress.value = null
                ui.pendingUpdate = null
                // 回调切换到 Main 线程执行
                withContext(Dispatchers.Main) {
                    onDownloaded(apkFile)
                }
            } catch (e: Exception) {
                // On failure, progress is cleared but pendingUpdate is kept.
                _downloadProgress.value = null
                Toast.makeText(
                    getApplication<Application>(),
                    "下载失败，请检查网络后重试",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    fun dismissUpdate() {
        ui.pendingUpdate = null
    }
}
