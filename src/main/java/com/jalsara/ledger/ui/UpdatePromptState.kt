/*
 * Compose-observable flags for the update dialogs; assigning any property recomposes readers such
 * as UpdateDialogs.
 */
package com.jalsara.ledger.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.jalsara.ledger.util.UpdateChecker

/** 检查更新的弹窗状态 */
class UpdatePromptState {
    var pendingUpdate by mutableStateOf<UpdateChecker.UpdateInfo?>(null)
    var checking by mutableStateOf(false)
    var showNoUpdate by mutableStateOf(false)
}
