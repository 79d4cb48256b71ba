/*
 * Shows two dialogs driven by a shared UpdatePromptState: an update offer while pendingUpdate is
 * set and a latest-version notice while showNoUpdate is true. The caller supplies downloadProgress
 * and clears pendingUpdate through onDismissUpdate. The notice clears its own flag.
 */
package com.jalsara.ledger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.jalsara.ledger.util.UpdateChecker

/** 可用更新 / 已是最新版本弹窗 */
@Composable
fun UpdateDialogs(
    state: UpdatePromptState,
    downloadProgress: Int?,
    onUpdateConfirmed: (UpdateChecker.UpdateInfo) -> Unit,
    onDismissUpdate: () -> Unit,
) {
    val info = state.pendingUpdate
    if (info != null) {
        // 下载进行中时禁止关闭弹窗
        val downloading = downloadProgress != null
        // While a download runs, the outside-tap or back dismissal is ignored, and both buttons
        // are disabled.
        ThemeAlertDialog(
            onDismissRequest = { if (!downloading) onDismissUpdate() },
            title = "发现新版本 v${info.versionName}",
            text = {
                Text(
                    if (info.notes.isBlank()) "修复若干问题，优化使用体验" else info.notes,
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
            confirmButton = {
                ThemeDialogButton(
                    when {
                        // Null means no download has started. A negative value gives a label
                        // without a percentage, so -1 shows "下载中…" and 42 shows "下载中 42%".
                        downloadProgress == null -> "立即更新"
                        downloadProgress < 0 -> "下载中…"
                        else -> "下载中 $downloadProgress%"
                    },
                    testTag = "confirmUpdate",
                    enabled = !downloading,
                    onClick = { onUpdateConfirmed(info) },
                )
            },
            dismissButton = {
                ThemeDialogButton("以后再说", enabled = !downloading, onClick = onDismissUpdate)
            },
        )
    }
    // Checked independently of pendingUpdate, so both dialogs can show together if both are set.
    if (state.showNoUpdate) {
        ThemeAlertDialog(
            onDismissRequest = { state.showNoUpdate = false },
            title = "已是最新版本",
            text = { Text("当前已是最新版本。", style = MaterialTheme.typography.bodyMedium) },
            confirmButton = {
                ThemeDialogButton("知道了", onClick = { state.showNoUpdate = false })
            },
        )
    }
}
