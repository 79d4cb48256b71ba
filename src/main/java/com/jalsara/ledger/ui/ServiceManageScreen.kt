/*
 * Lists service items with prices held as integer cents and lets the user add, edit or delete
 * them. ServiceManageScreen collects the view model's services and keeps three pieces of local
 * state (an add flag, an edit target and a delete target), and each one decides whether a dialog
 * is shown. ServiceDialog serves both adding and editing: it shows the price in yuan, checks the
 * input on save and passes the trimmed name and cents to its caller. The caller then calls the
 * view model and closes the dialog only when the callback reports no error, while deletion goes
 * through a separate confirmation dialog.
 */
package com.jalsara.ledger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jalsara.ledger.MainViewModel
import com.jalsara.ledger.data.entity.ServiceItem
import com.jalsara.ledger.util.formatCents
import com.jalsara.ledger.util.parseYuanToCents

@Composable
fun ServiceManageScreen(vm: MainViewModel) {
    val t = LocalThemeSpec.current
    // Collected as state so the list recomposes whenever the view model emits a new list; an empty
    // list switches the content to the placeholder text instead of the LazyColumn.
    val services by vm.services.collectAsState()
    // True while the add dialog is open; it is reset by dismissing or by a successful add.
    var showAdd by remember { mutableStateOf(false) }
    // Non-null while an item is being edited; the item's name and price seed the dialog, and
    // setting it back to null removes the dialog.
    var editTarget by remember { mutableStateOf<ServiceItem?>(null) }
    // Non-null while a delete confirmation for that item is open.
    var deleteTarget by remember { mutableStateOf<ServiceItem?>(null) }

    // Emitted before the Scaffold, whose container color is transparent, so the themed background
    // is not covered by an opaque scaffold surface.
    ThemeBackground(Modifier.fillMaxSize())
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { vm.popBack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = t.textPrimary)
                }
                Text(
                    "项目管理",
                    modifier = Modifier.weight(1f),
                    color = t.textPrimary,
                    fontWeight = titleWeight(t, FontWeight.Bold),
                    style = MaterialTheme.typography.headlineSmall,
                )
                // Only raises the flag; the dialog itself is composed after the Scaffold, below.
                TextButton(
                    onClick = { showAdd = true },
                    colors = ButtonDefaults.textButtonColors(contentColor = t.textPrimary),
                ) {
                    Text("＋ 添加", color = t.textPrimary)
                }
            }
        },
        containerColor = Color.Transparent,
        contentColor = t.textPrimary,
    ) { padding ->
        if (services.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "暂无项目\n点击右上角「＋ 添加」",
                    color = t.textSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp),
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows are keyed by item id so each row keeps its identity when the list changes;
                // LazyColumn requires these keys to be unique, so two items with the same id would
                // fail at runtime.
                items(services, key = { it.id }) { service ->
                    ServiceRow(
                        item = service,
                        onEdit = { editTarget = service },
                        onDelete = { deleteTarget = service },
                    )
                }
            }
        }
    }

    if (showAdd) {
        // On confirm the dialog stays open until addService reports a null error, so a failed add
        // leaves the user's input in place.
        ServiceDialog(
            title = "添加项目",
            initialName = "",
            initialPriceCents = null,
            onDismiss = { showAdd = false },
            onConfirm = { n, c ->
                vm.addService(n, c) { err -> if (err == null) showAdd = false }
            },
        )
    }
    // The captured target is passed to updateService together with the new name and cents, so the
    // view model receives the original item as well as the edited values.
    editTarget?.let { target ->
        ServiceDialog(
            title = "编辑项目",
            initialName = target.name,
            initialPriceCents = target.price,
            onDismiss = { editTarget = null },
            onConfirm = { n, c ->
                vm.updateService(target, n, c) { err ->
                    if (err == null) editTarget = null
                }
            },
        )
    }
    // The dialog is cleared right after deleteService is called, without waiting for any result.
    deleteTarget?.let { target ->
        ThemeAlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = "删除项目",
            text = { Text("确定删除「${target.name}」吗？\n已有流水中的历史项目名称不受影响。") },
            confirmButton = { ThemeDialogButton("删除", onClick = {
                vm.deleteService(target); deleteTarget = null
            }, color = t.red) },
            dismissButton = { ThemeDialogButton("取消", onClick = { deleteTarget = null }) },
        )
    }
}

@Composable
private fun ServiceRow(item: ServiceItem, onEdit: () -> Unit, onDelete: () -> Unit) {
    val t = LocalThemeSpec.current
    // One shape is shared by the shadow and the panel so both use the theme's card corner radius.
    val shape = RoundedCornerShape(t.cardRadius)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .themeShadow(t, shape)
            .panel(t, shape)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                item.name,
                color = t.textPrimary,
                fontWeight = titleWeight(t, FontWeight.SemiBold),
                style = MaterialTheme.typography.titleLarge,
            )
            // The price is stored in cents and formatted for display by formatCents.
            Text(formatCents(item.price), color = t.textSecondary, style = MaterialTheme.typography.bodyLarge)
        }
        TextButton(
            onClick = onEdit,
            colors = ButtonDefaults.textButtonColors(contentColor = t.textPrimary),
        ) {
            Text("编辑")
        }
        TextButton(
            onClick = onDelete,
            colors = ButtonDefaults.textButtonColors(contentColor = t.red),
        ) {
            Text("删除")
        }
    }
}

@Composable
private fun ServiceDialog(
    title: String,
    initialName: String,
    initialPriceCents: Int?,
    onDismiss: () -> Unit,
    onConfirm: (String, Int) -> Unit,
) {
    val t = LocalThemeSpec.current
    // remember has no key, so the initial values are read only when the dialog enters composition;
    // because the screen removes the dialog on close, each opening starts again from the item's
    // current values.
    var name by remember { mutableStateOf(initialName) }
    // 输入框显示元为单位
    var priceText by remember {
        // Cents are turned into yuan text: 1500 gives "15", 1550 gives "15.50", 5 gives "0.05"
        // through padStart, and null (adding) gives an empty field.
        mutableStateOf(
            initialPriceCents?.let { c -> if (c % 100 == 0) "${c / 100}" else "${c / 100}.${(c % 100).toString().padStart(2, '0')}" } ?: ""
        )
    }
    // Holds the last validation message; it stays visible until the next save attempt replaces it,
    // and it is never cleared by typing.
    var error by remember { mutableStateOf<String?>(null) }
    ThemeAlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = {
            Column {
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth().testTag("serviceNameInput"),
                    textStyle = MaterialTheme.typography.titleLarge,
                    label = { Text("项目名称") }, singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    colors = themedTextFieldColors(t),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = priceText, onValueChange = { priceText = it },
                    modifier = Modifier.fillMaxWidth().testTag("servicePriceInput"),
                    textStyle = MaterialTheme.typography.titleLarge,
                    label = { Text("价格（元）") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    shape = RoundedCornerShape(16.dp),
                    colors = themedTextFieldColors(t),
                )
                // The spacer and the red message take up space only when there is an error.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        it, color = t.red,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        },
        confirmButton = {
            ThemeDialogButton("保存", onClick = {
                val cents = parseYuanToCents(priceText)
                when {
                    // Checked before the price, so a blank or whitespace-only name is reported
                    // even when the price is also invalid.
                    name.isBlank() -> error = "请输入项目名称"
                    // Covers input that parseYuanToCents cannot read (null) as well as zero or
                    // negative amounts; for example "15.5" is expected to give 1550 and pass,
                    // while "0" is rejected.
                    cents == null || cents <= 0 -> error = "价格需大于 0（如 15 或 15.5）"
                    else -> onConfirm(name.trim(), cents)
                }
            })
        },
        dismissButton = {
            ThemeDialogButton("取消", onClick = onDismiss)
        },
    )
}
