/*
 * Shows the store dashboard: a header with theme, export and service-management actions, a
 * total-balance hero card, three stat cards, two large navigation buttons and an update-check
 * link. Figures come from `vm.dashboardStats`, and the screen recomposes whenever that flow emits.
 * Every button or tap handler either calls `vm.push` to move to another screen or calls back to
 * the caller. Export runs in a coroutine and can raise a local dialog when there is nothing to
 * export.
 */
package com.jalsara.ledger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jalsara.ledger.MainViewModel
import com.jalsara.ledger.Screen
import com.jalsara.ledger.util.UpdateChecker
import com.jalsara.ledger.util.formatCents
import kotlinx.coroutines.launch

/**
 * The caller owns the update check. It passes `onCheckUpdate` and a `updateChecking` flag, which
 * default to a no-op and idle, so the link works without them.
 */
@Composable
fun DashboardScreen(
    vm: MainViewModel,
    onToggleTheme: () -> Unit,
    onCheckUpdate: () -> Unit = {},
    updateChecking: Boolean = false,
) {
    val spec = LocalThemeSpec.current
    // `collectAsState` starts from the flow's current value and recomposes the screen on every new
    // stats emission.
    val stats by vm.dashboardStats.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The export callback sets this flag and the dialog clears it. It is held with `remember`
    // only, so it survives recomposition but not recreation of the activity.
    var showExportEmpty by remember { mutableStateOf(false) }
    // The Scaffold below uses a transparent container colour so it does not paint over this
    // background.
    ThemeBackground(Modifier.fillMaxSize())

    // The Scaffold's inset padding is applied before `verticalScroll`, so insets stay fixed. The
    // horizontal padding comes after it and so belongs to the scrolling content.
    Scaffold(containerColor = Color.Transparent, contentColor = spec.textPrimary) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            // ---- 标题栏：标题 + 操作 ----
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // `weight(1f)` lets the title take the leftover width, which pushes the three
                // header buttons to the right edge.
                Text(
                    "托尼记账",
                    fontWeight = titleWeight(spec, FontWeight.Bold),
                    style = MaterialTheme.typography.headlineMedium,
                    color = spec.textPrimary,
                    modifier = Modifier.weight(1f),
                )
                HeaderTextButton("themeToggle", "🎨 主题", onToggleTheme)
                HeaderTextButton("exportEntry", "导出") {
                    // The export runs in the composition's scope, so it is cancelled if this
                    // screen leaves composition. The trailing lambda raises the empty-export
                    // dialog.
                    scope.launch { exportLedger(vm, context) { showExportEmpty = true } }
                }
                HeaderTextButton("serviceManageEntry", "项目") { vm.push(Screen.ServiceManage) }
            }

            Spacer(Modifier.height(8.dp))

            // ---- 统计：总余额 hero 卡 ----
            HeroStatCard(
                "门店总余额", formatCents(stats.totalBalanceCents),
                negative = stats.totalBalanceCents < 0
            )

            Spacer(Modifier.height(10.dp))
            // Both cards take `weight(1f)`, so they split the row width evenly. `Alignment.Top`
            // keeps them top-aligned if their heights differ.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                StatCard("statMemberCount", "会员数", stats.memberCount.toString(), Modifier.weight(1f))
                StatCard(
                    "statTodayRecharge", "今日充值",
                    formatCents(stats.todayRechargeCents), Modifier.weight(1f),
                    valueColor = spec.green,
                )
            }
            Spacer(Modifier.height(10.dp))
            StatCard(
                "statTodayConsume", "今日核销",
                formatCents(stats.todayConsumeCents), Modifier.fillMaxWidth(),
                valueColor = spec.orange,
            )

            // The primary button is taller than the secondary one (76dp vs 64dp). In BRUTAL mode
            // it uses orange instead of the accent colour.
            Spacer(Modifier.height(20.dp))

            // ---- 主操作：核销 ----
            ThemeActionButton(
                text = "🔍 核销",
                testTag = "consumeEntry",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(76.dp),
                container = if (spec.mode == ThemeMode.BRUTAL) spec.orange else spec.accent,
            ) { vm.push(Screen.MemberSearch) }

            Spacer(Modifier.height(12.dp))

            // ---- 次要操作：办卡 ----
            ThemeActionButton(
                text = "＋ 办卡",
                testTag = "addMemberFab",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                container = if (spec.mode == ThemeMode.BRUTAL) spec.yellow else spec.cardBg,
                contentColor = if (spec.mode == ThemeMode.BRUTAL) Color.Black else spec.textPrimary,
            ) { vm.push(Screen.MemberEdit(null)) }

            Spacer(Modifier.height(12.dp))

            // ---- 检查更新（底部文字入口）----
            val versionName = remember {
                // `remember` has no keys, so the version is read once while this screen stays
                // composed. A blank name falls back to "1.0".
                UpdateChecker.currentVersionName(context).ifBlank { "1.0" }
            }
            // While a check is running, the link is not clickable, which blocks repeated taps, and
            // its colour dims to the secondary text colour.
            Text(
                if (updateChecking) "检查中…" else "检查更新 v$versionName",
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("checkUpdateEntry")
                    .clickable(enabled = !updateChecking, onClick = onCheckUpdate)
                    .padding(vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = if (updateChecking) spec.textSecondary else spec.accent,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(16.dp))
        }
    }

    // The dialog sits outside the Scaffold. Both the dismiss request and the button reset the
    // flag, so either one closes it.
    if (showExportEmpty) {
        ThemeAlertDialog(
            { showExportEmpty = false },
            "暂无数据可导出",
            { Text("还没有会员或流水记录。") },
            { ThemeDialogButton("知道了") { showExportEmpty = false } },
        )
    }
}

/**
 * Each header action gets a test tag for UI tests, and its text colour is forced to the theme's
 * primary text colour.
 */
@Composable
private fun HeaderTextButton(testTag: String, text: String, onClick: () -> Unit) {
    val spec = LocalThemeSpec.current
    TextButton(
        onClick = onClick,
        modifier = Modifier.testTag(testTag),
        colors = ButtonDefaults.textButtonColors(contentColor = spec.textPrimary),
    ) {
        Text(
            text,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = titleWeight(spec, FontWeight.SemiBold),
        )
    }
}

/**
 * Modifier order matters here. The shadow comes before the clip, so it is drawn outside the
 * rounded shape. The clip comes before the background, so the gradient follows the corners. The
 * border is added only when the theme defines a border colour. The final padding is inner spacing.
 */
@Composable
private fun HeroStatCard(label: String, money: String, negative: Boolean) {
    val spec = LocalThemeSpec.current
    val shape = RoundedCornerShape(spec.cardRadius)
    Column(
        modifier = Modifier.fillMaxWidth().testTag("statTotalBalance").themeShadow(spec, shape)
            .clip(shape)
            .background(heroBrush(spec))
            .then(if (spec.borderColor != null) Modifier.border(spec.borderWidth, spec.borderColor, shape) else Modifier)
            .padding(20.dp)
    ) {
        // The label uses the hero text colour at 85% opacity so it reads as secondary to the
        // amount.
        Text(label, style = MaterialTheme.typography.titleMedium, color = spec.heroText.copy(alpha = 0.85f))
        Spacer(Modifier.height(6.dp))
        Text(
            money,
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
            color = if (negative) spec.red else spec.heroText,
        )
        if (negative) {
            Spacer(Modifier.height(4.dp))
            Text("门店整体已欠费", style = MaterialTheme.typography.titleMedium, color = spec.heroText.copy(alpha = 0.85f))
        }
    }
}

/**
 * The caller's modifier is applied first, so `weight` or `fillMaxWidth` sizes the outer card. A
 * null `valueColor` falls back to the primary text colour.
 */
@Composable
private fun StatCard(
    testTag: String, label: String, value: String,
    modifier: Modifier = Modifier, valueColor: Color? = null
) {
    val spec = LocalThemeSpec.current
    val shape = RoundedCornerShape(spec.cardRadius)
    Column(
        modifier = modifier.testTag(testTag).themeShadow(spec, shape).panel(spec, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text(label, style = MaterialTheme.typography.titleMedium, color = spec.textSecondary)
        Spacer(Modifier.height(4.dp))
        Text(value, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = valueColor ?: spec.textPrimary)
    }
}
