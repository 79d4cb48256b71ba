package com.jalsara.ledger

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jalsara.ledger.data.entity.TransactionRecord.Companion.TYPE_CONSUME
import com.jalsara.ledger.data.entity.TransactionRecord.Companion.TYPE_RECHARGE
import org.junit.Assert.assertEquals
import org.junit.Test

class ServicesTest : LedgerTest() {
    private fun dialogButton(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun waitForBalance(text: String) =
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithTag("balanceText").assertTextEquals(text) }.isSuccess }

    @Test fun chargingLowersTheBalanceEvenBelowZero() {
        val id = member("张三", "13800000001", 2000)
        openDetail(id)
        rule.onNodeWithTag("consume_剪发").performScrollTo().performClick()
        rule.onNodeWithText("确认核销【剪发】¥15.00？").assertExists()
        dialogButton("取消").performClick()
        rule.waitForIdle()
        assertEquals(emptyList<Any>(), records(id))

        rule.onNodeWithTag("consume_剪发").performClick()
        rule.onNodeWithTag("confirmConsume").performClick()
        waitForBalance("¥5.00")
        assertEquals(listOf(Triple(TYPE_CONSUME, 1500, 500)), records(id).map { Triple(it.type, it.amount, it.balanceAfter) })

        rule.onNodeWithTag("consume_烫发").performScrollTo().performClick()
        rule.onNodeWithText("余额不足，核销后将欠费 ¥83.00，仍需继续吗？").assertExists()
        rule.onNodeWithTag("confirmConsume").performClick()
        waitForBalance("-¥83.00")
        rule.onNodeWithText("已欠费").assertExists()
        assertEquals(-8300, balance(id))

        pressBack(); pressBack()
        rule.onNodeWithTag("statTodayConsume").onChildAt(1).assertTextEquals("¥103.00")
        rule.onNodeWithText("-¥83.00").assertExists()
    }

    @Test fun rechargeTakesACustomOrPresetAmountAndRefusesEmptyBadOrZero() {
        val id = member("张三", "13800000001", 0)
        openDetail(id)
        rule.onNodeWithTag("rechargeButton").performScrollTo().performClick()
        rule.onNodeWithTag("confirmRecharge").assertIsNotEnabled()
        for (bad in listOf("0", "abc", "-5")) {
            fill("amountInput", bad)
            rule.onNodeWithTag("confirmRecharge").assertIsNotEnabled()
        }
        fill("amountInput", "12.5")
        rule.onNodeWithTag("confirmRecharge").assertIsEnabled().performClick()
        waitForBalance("¥12.50")

        rule.onNodeWithTag("rechargeButton").performScrollTo().performClick()
        dialogButton("¥100").performClick()
        rule.onNodeWithTag("confirmRecharge").performClick()
        waitForBalance("¥112.50")
        assertEquals(listOf(10000 to 11250, 1250 to 1250),
            records(id).filter { it.type == TYPE_RECHARGE }.map { it.amount to it.balanceAfter })

        pressBack(); pressBack()
        rule.onNodeWithTag("statTodayRecharge").onChildAt(1).assertTextEquals("¥112.50")
    }

    @Test fun serviceListIsSeededAndCanBeAddedEditedAndDeleted() {
        rule.onNodeWithTag("serviceManageEntry").performClick()
        waitForText("剪发")
        for (price in listOf("¥15.00", "¥10.00", "¥88.00", "¥68.00", "¥30.00")) rule.onNodeWithText(price).assertExists()

        rule.onNodeWithText("＋ 添加").performClick()
        dialogButton("保存").performClick()
        rule.onNodeWithText("请输入项目名称").assertExists()
        fill("serviceNameInput", "造型")
        fill("servicePriceInput", "0")
        dialogButton("保存").performClick()
        rule.onNodeWithText("价格需大于 0（如 15 或 15.5）").assertExists()
        fill("servicePriceInput", "20")
        dialogButton("保存").performClick()
        waitForText("¥20.00")
        rule.onNodeWithTag("serviceNameInput").assertDoesNotExist()

        rule.onAllNodesWithText("编辑")[0].performClick()            // 剪发 sorts first
        rule.onNodeWithTag("servicePriceInput").assertTextContains("15")
        fill("servicePriceInput", "18.5")
        dialogButton("保存").performClick()
        waitForText("¥18.50")

        rule.onAllNodesWithText("删除")[3].performClick()            // 洗头
        rule.onNodeWithText("删除项目").assertExists()
        dialogButton("删除").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("洗头").fetchSemanticsNodes().isEmpty() }

        pressBack()
        openDetail(member("张三", "13800000001", 0))
        rule.onNodeWithTag("consume_造型").assertExists()
        rule.onNodeWithTag("consume_洗头").assertDoesNotExist()
        rule.onNodeWithText("¥18.50").assertExists()
    }
}
