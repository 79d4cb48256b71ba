/*
 * Shows one member's detail page: a balance card, a tappable list of services to deduct from the
 * balance, a recharge button, the transaction history and a delete action. Member, services and
 * transactions come from view-model flows collected as Compose state. Three local state values
 * decide which dialog is drawn after the Scaffold. Each dialog changes data only when its confirm
 * button calls vm.consume, vm.recharge or vm.deleteMember.
 */
package com.jalsara.ledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke
import com.jalsara.ledger.MainViewModel
import com.jalsara.ledger.Screen
import com.jalsara.ledger.data.entity.Member
import com.jalsara.ledger.data.entity.ServiceItem
import com.jalsara.ledger.data.entity.TransactionRecord
import com.jalsara.ledger.data.entity.TransactionRecord.Companion.TYPE_CONSUME
import com.jalsara.ledger.util.formatCents
import com.jalsara.ledger.util.formatTime
import com.jalsara.ledger.util.parseYuanToCents

@Composable
fun MemberDetailScreen(vm: MainViewModel, memberId: Long) {
    val t = LocalThemeSpec.current
    // remember(memberId) keeps the same flow across recompositions, so collectAsState does not
    // resubscribe on every redraw; a new memberId builds a new flow. Until the first emission
    // member is null, and the title, balance and dialogs fall back to placeholder values.
    val member by remember(memberId) { vm.memberFlow(memberId) }.collectAsState(initial = null)
    val services by vm.services.collectAsState()
    // Starting from an empty list means the "暂无记录" hint can show briefly before the first emission
    // arrives.
    val txns by remember(memberId) { vm.transactionsFlow(memberId) }.collectAsState(initial = emptyList())
    // A non-null value both opens the consume confirmation and holds which service it is for; a
    // row tap sets it, and confirm or dismiss clears it.
    var consumeTarget by remember { mutableStateOf<ServiceItem?>(null) }
    var showRecharge by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }

    // Gives the unit price for the "可剪 N 次" estimate: the service named "剪发" if one exists, else
    // the cheapest service, else null when there are no services. With [洗头 1500, 剪发 3000] it is
    // 3000; without 剪发 it is 1500. It is recomputed only when services changes.
    val haircutPrice = remember(services) { services.firstOrNull { it.name == "剪发" }?.price ?: services.minOfOrNull { it.price } }

    // The Scaffold below uses a transparent container colour, so what is drawn here is not covered
    // by a Scaffold background.
    ThemeBackground(modifier = Modifier.fillMaxSize())

    Scaffold(
        containerColor = Color.Transparent,
        contentColor = t.textPrimary,
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { vm.popBack() }) {
                    Text("←", color = t.textPrimary, style = MaterialTheme.typography.headlineSmall)
                }
                // weight(1f) lets the title take the remaining width, which keeps the edit button
                // at the row's end.
                Text(
                    member?.name ?: "会员详情",
                    style = MaterialTheme.typography.headlineSmall,
                    color = t.textPrimary,
                    fontWeight = titleWeight(t, FontWeight.Bold),
                    modifier = Modifier.weight(1f),
                )
                // Opens the edit screen for the same memberId; this screen stays on the back
                // stack.
                TextButton(
                    onClick = { vm.push(Screen.MemberEdit(memberId)) },
                    colors = ButtonDefaults.textButtonColors(contentColor = t.textPrimary),
                ) { Text("编辑", fontWeight = titleWeight(t, FontWeight.Bold)) }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            // ===== 余额卡 =====
            BalanceCard(member = member, haircutPrice = haircutPrice)

            Spacer(Modifier.height(20.dp))

            // ===== 核销 =====
            Text("核销", style = MaterialTheme.typography.headlineSmall, color = t.textPrimary, fontWeight = titleWeight(t, FontWeight.Bold))
            Spacer(Modifier.height(8.dp))

            // Only a hint; the forEach below draws nothing for an empty list.
            if (services.isEmpty()) {
                Text("暂无服务项目，可在首页右上角「项目」中添加", style = MaterialTheme.typography.bodyLarge, color = t.textSecondary)
            }
            services.forEach { svc ->
                val shape = RoundedCornerShape(t.cardRadius)
                // A tap only records the service in consumeTarget; the balance changes only after
                // the dialog is confirmed. The test tag includes the service name, so two services
                // with the same name share a tag.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 5.dp)
                        .heightIn(min = 60.dp)
                        .testTag("consume_${svc.name}")
                        .themeShadow(t, shape)
                        .panel(t, shape)
                        .clickable { consumeTarget = svc }
                        .padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(svc.name, style = MaterialTheme.typography.titleLarge, color = t.textPrimary, fontWeight = titleWeight(t, FontWeight.SemiBold))
                    Text(formatCents(svc.price), style = MaterialTheme.typography.titleLarge, color = t.textSecondary)
                }
            }

            Spacer(Modifier.height(12.dp))
            // Only opens RechargeDialog; the amount is chosen and confirmed there.
            ThemeActionButton(
                text = "充  值", testTag = "rechargeButton", container = t.green,
                onClick = { showRecharge = true },
                modifier = Modifier.fillMaxWidth(),
            )

            // ===== 消费记录 =====
            Spacer(Modifier.height(24.dp))
            Text("消费记录", style = MaterialTheme.typography.headlineSmall, color = t.textPrimary, fontWeight = titleWeight(t, FontWeight.Bold))
            Spacer(Modifier.height(4.dp))
            if (txns.isEmpty()) {
                Text("暂无记录", style = MaterialTheme.typography.bodyLarge, color = t.textSecondary, modifier = Modifier.padding(vertical = 8.dp))
            }
            // Rows keep the order the flow emits. This is a plain forEach inside a scrolling
            // Column, so every record is composed at once.
            txns.forEach { txn ->
                TransactionRow(txn)
                // A divider follows every row, including the last one.
                HorizontalDivider(color = t.textSecondary.copy(alpha = 0.20f))
            }

            // ===== 删除会员 =====
            Spacer(Modifier.height(24.dp))
            // 危险操作（删除会员）用红色主题描边层
            val delShape = RoundedCornerShape(t.cardRadius)
            // The delete box draws its own red border instead of using panel(), and the border is
            // thicker in BRUTAL mode.
            val delSw = if (t.mode == ThemeMode.BRUTAL) 3.dp else 1.5.dp
            // A tap only sets showDelete; the deletion itself waits for the confirm button.
            Box(
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("deleteMember")
                    .themeShadow(t, delShape)
                    .clip(delShape).background(t.cardBg).border(delSw, t.red, delShape).clickable { showDelete = true },
                contentAlignment = Alignment.Center,
            ) {
                Text("删除会员", color = t.red, style = MaterialTheme.typography.titleLarge, fontWeight = titleWeight(t, FontWeight.SemiBold))
            }

            Spacer(Modifier.height(48.dp))
        }
    }

    // 核销确认
    consumeTarget?.let { svc ->
        val newBalance = (member?.balance ?: 0) - svc.price
        // The warning is computed before deducting. For example, a balance of 2000 and a price of
        // 3000 give newBalance -1000, so the dialog shows the debt as formatCents(1000).
        // Confirming is still allowed, so a balance can go negative. A null member counts as
        // balance 0, so any positive price triggers the warning.
        val warn = newBalance < 0
        // This dialog exists only while consumeTarget is non-null. Confirm passes the whole
        // ServiceItem to vm.consume and then clears the target.
        ThemeAlertDialog(
            onDismissRequest = { consumeTarget = null },
            title = if (warn) "余额不足" else "确认核销",
            text = {
                Text(
                    if (warn) "余额不足，核销后将欠费 ${formatCents(-newBalance)}，仍需继续吗？"
                    else "确认核销【${svc.name}】${formatCents(svc.price)}？"
                )
            },
            confirmButton = {
                ThemeDialogButton("确认", testTag = "confirmConsume", onClick = {
                    vm.consume(memberId, svc); consumeTarget = null
                })
            },
            dismissButton = { ThemeDialogButton("取消", onClick = { consumeTarget = null }) },
        )
    }

    // 充值
    if (showRecharge) {
        // onConfirm receives cents, not yuan, and closes the dialog in the same click.
        RechargeDialog(
            onConfirm = { cents -> vm.recharge(memberId, cents); showRecharge = false },
            onDismiss = { showRecharge = false },
        )
    }

    // 删除确认
    if (showDelete) {
        // showDelete is cleared before deleteMember runs. popBack is passed as a callback, so
        // leaving the screen happens only when the view model invokes it. If member is still null,
        // the name in the message is empty.
        ThemeAlertDialog(
            onDismissRequest = { showDelete = false },
            title = "删除会员",
            text = { Text("确定删除「${member?.name ?: ""}」吗？\n该会员的全部消费记录将一并删除，不可恢复。") },
            confirmButton = {
                ThemeDialogButton("删除", color = t.red, onClick = {
                    showDelete = false
                    vm.deleteMember(memberId) { vm.popBack() }
                })
            },
            dismissButton = { ThemeDialogButton("取消", onClick = { showDelete = false }) },
        )
    }
}

/**
 * Shows "…" until the member loads. After that it shows the balance in red with a 已欠费 badge when
 * negative, or otherwise the haircut estimate. The badge and the estimate never appear together.
 */
@Composable
private fun BalanceCard(member: Member?, haircutPrice: Int?) {
    val t = LocalThemeSpec.current
    val balShape = RoundedCornerShape(t.cardRadius)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .themeShadow(t, balShape)
            .panel(t, balShape)
            .padding(20.dp),
    ) {
        Text("当前余额", style = MaterialTheme.typography.titleMedium, color = t.textSecondary)
        Spacer(Modifier.height(4.dp))
        if (member == null) {
            Text("…", style = MaterialTheme.typography.headlineLarge, color = t.textPrimary, modifier = Modifier.testTag("balanceText"))
        } else {
            val negative = member.balance < 0
            Text(
                formatCents(member.balance),
                style = MaterialTheme.typography.headlineLarge,
                color = if (negative) t.red else t.textPrimary,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.testTag("balanceText"),
            )
            Spacer(Modifier.height(6.dp))
            if (negative) {
                // 欠费角标：BRUTAL 模式下描边加粗
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(t.red.copy(alpha = 0.14f))
                        .border(
                            if (t.mode == ThemeMode.BRUTAL) 2.dp else 1.dp,
                            t.red.copy(alpha = 0.6f), RoundedCornerShape(50),
                        )
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                ) {
                    Text(
                        "已欠费", style = MaterialTheme.typography.titleMedium, color = t.red,
                        fontWeight = if (t.mode == ThemeMode.BRUTAL) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            } else if (haircutPrice != null && haircutPrice > 0) {
                // Integer division rounds down: 10000 / 3000 shows 3. A balance of 0 shows 0. The
                // haircutPrice > 0 check above keeps the division from dividing by zero.
                Text("≈ 可剪 ${member.balance / haircutPrice} 次", style = MaterialTheme.typography.titleMedium, color = t.textSecondary)
            }
        }
    }
}

/**
 * Lets the user pick a preset or type a custom amount, parses it to cents, and calls onConfirm
 * only with a positive value. The caller composes this dialog only while it is open, so the
 * remembered text starts empty each time it opens.
 */
@Composable
private fun RechargeDialog(onConfirm: (Int) -> Unit, onDismiss: () -> Unit) {
    val t = LocalThemeSpec.current
    var amountText by remember { mutableStateOf("") }
    // The text is parsed again on every recomposition, so the confirm button's enabled state
    // follows each keystroke.
    val cents = parseYuanToCents(amountText)
    val presets = listOf(5000 to "¥50", 10000 to "¥100", 20000 to "¥200")
    ThemeAlertDialog(
        onDismissRequest = onDismiss,
        title = "充值",
        text = {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    presets.forEach { (cv, label) ->
                        OutlinedButton(
                            onClick = { amountText = (cv / 100).toString() },
                            modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor = t.cardBg,
                                contentColor = t.textPrimary,
                            ),
                            border = BorderStroke(
                                if (t.mode == ThemeMode.BRUTAL) 2.dp else 1.dp,
                                t.borderColor ?: t.textSecondary.copy(alpha = 0.45f),
                            ),
                        ) { Text(label, style = MaterialTheme.typography.titleLarge) }
                    }
                }
                Spacer(Modifier.height(14.dp))
                OutlinedTextField(
                    value = amountText, onValueChange = { amountText = it },
                    label = { Text("自定义金额（元）") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("amountInput"),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    textStyle = MaterialTheme.typography.titleLarge,
                    shape = RoundedCornerShape(16.dp), colors = themedTextFieldColors(t),
                )
            }
        },
        confirmButton = {
            ThemeDialogButton(
                "确认充值",
                testTag = "confirmRecharge",
                enabled = cents != null && cents > 0,
                onClick = { cents?.let(onConfirm) },
            )
        },
        dismissButton = { ThemeDialogButton("取消", onClick = onDismiss) },
    )
}

/**
 * Draws one history line: a coloured type badge, a title with the time and the balance after the
 * change, and a signed amount on the right.
 */
@Composable
private fun TransactionRow(txn: TransactionRecord) {
    val t = LocalThemeSpec.current
    // Any type other than TYPE_CONSUME is drawn as a recharge, in green with a plus sign and the
    // label "充值".
    val isConsume = txn.type == TYPE_CONSUME
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background((if (isConsume) t.red else t.green).copy(alpha = if (isConsume) 0.14f else 0.16f))
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            // 类型角标
            Text(
                if (isConsume) "消费" else "充值",
                color = if (isConsume) t.red else t.green,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // A consume shows the service name stored on the record, so it still reads correctly
            // after that service is renamed or removed.
            Text(if (isConsume) txn.serviceName else "充值", style = MaterialTheme.typography.titleMedium, color = t.textPrimary)
            Text(
                "${formatTime(txn.createdAt)} · 变动后 ${formatCents(txn.balanceAfter)}",
                style = MaterialTheme.typography.bodyMedium, color = t.textSecondary,
            )
        }
        // The sign comes from the type and is placed in front of formatCents(txn.amount).
        Text(
            (if (isConsume) "-" else "+") + formatCents(txn.amount),
            style = MaterialTheme.typography.titleLarge,
            color = if (isConsume) t.red else t.green,
        )
    }
}
