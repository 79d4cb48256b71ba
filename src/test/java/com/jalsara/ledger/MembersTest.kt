package com.jalsara.ledger

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.jalsara.ledger.data.entity.TransactionRecord.Companion.TYPE_CONSUME
import com.jalsara.ledger.data.entity.TransactionRecord.Companion.TYPE_RECHARGE
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class MembersTest : LedgerTest() {
    private fun allMembers() = runBlocking { db.memberDao().getAllOnce() }

    @Test fun addMemberWithFirstRechargeOpensItsDetail() {
        rule.onNodeWithTag("addMemberFab").performScrollTo().performClick()
        fill("nameInput", "张三")
        fill("phoneInput", "13800000001")
        fill("amountInput", "100.5")
        rule.onNodeWithTag("saveMember").performClick()
        waitForText("¥100.50")

        val m = allMembers().single()
        assertEquals(listOf("张三", "13800000001", "10050"), listOf(m.name, m.phone, m.balance.toString()))
        assertEquals(listOf(TYPE_RECHARGE to 10050), records(m.id).map { it.type to it.amount })
        rule.onNodeWithText("张三").assertExists()
        pressBack()
        rule.onNodeWithText("托尼记账").assertExists()
    }

    @Test fun addMemberRefusesBadInputAndSavesNothing() {
        member("李四", "13900000002", 0)
        rule.onNodeWithTag("addMemberFab").performScrollTo().performClick()
        fun save(name: String, phone: String, amount: String, error: String) {
            fill("nameInput", name); fill("phoneInput", phone); fill("amountInput", amount)
            rule.onNodeWithTag("saveMember").performClick()
            waitForText(error)
        }
        save(" ", "13800000001", "", "请输入姓名")
        save("张三", "1380000000", "", "手机号需为 11 位数字")
        save("张三", "13800000001", "abc", "首充金额格式不正确（如 100 或 100.5）")
        save("张三", "13900000002", "", "该手机号已存在")
        assertEquals(1, allMembers().size)

        fill("phoneInput", "13800000001")
        rule.onNodeWithTag("saveMember").performClick()
        waitForTag("balanceText")
        assertEquals(emptyList<Any>(), records(allMembers().first { it.name == "张三" }.id))
    }

    @Test fun searchFindsPartOfANameOrPhoneAndOpensTheMember() {
        val a = member("张三丰", "13800000001", 0)
        val b = member("李四", "13900000002", 2500)
        rule.onNodeWithTag("consumeEntry").performClick()
        waitForTag("member_$a"); waitForTag("member_$b")

        rule.onNodeWithTag("searchInput").performTextInput("三")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("李四").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag("member_$a").assertExists()

        fill("searchInput", "0002")
        waitForTag("member_$b")
        rule.onNodeWithTag("member_$a").assertDoesNotExist()
        rule.onNodeWithTag("member_$b").performClick()
        waitForText("¥25.00")
        rule.onNodeWithText("李四").assertExists()
    }

    @Test fun detailShowsBalanceHaircutsAndRecordsNewestFirst() {
        val id = member("张三", "13800000001", 4500)
        val now = System.currentTimeMillis()
        record(id, TYPE_RECHARGE, "充值", 6000, 6000, now - 60_000)
        record(id, TYPE_CONSUME, "剪发", 1500, 4500, now)
        openDetail(id)
        rule.onNodeWithTag("balanceText").assertTextEquals("¥45.00")
        rule.onNodeWithText("≈ 可剪 3 次").assertExists()
        rule.onNodeWithTag("consume_烫发").assertExists()
        val rows = rule.onAllNodesWithText("变动后", substring = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(listOf("变动后 ¥45.00", "变动后 ¥60.00"), rows.map { it.substringAfter(" · ") })
    }

    @Test fun editKeepsOwnPhoneAndRefusesAnothersPhone() {
        val id = member("张三", "13800000001", 0)
        member("李四", "13900000002", 0)
        openDetail(id)
        rule.onNodeWithText("编辑").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("13800000001").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("nameInput").assertTextContains("张三")

        fill("phoneInput", "13900000002")
        rule.onNodeWithTag("saveMember").performClick()
        waitForText("该手机号已存在")

        fill("nameInput", "张三丰")
        fill("phoneInput", "13800000001")
        // The member loads again after the activity is recreated; the typed name must stay.
        rule.activityRule.scenario.recreate()
        waitForTag("nameInput")
        assertFalse(runCatching {
            rule.waitUntil(2_000) { rule.onAllNodesWithText("张三丰").fetchSemanticsNodes().isEmpty() }
        }.isSuccess)
        rule.onNodeWithTag("saveMember").performClick()
        waitForTag("balanceText")
        waitForText("张三丰")
        assertEquals("张三丰", runBlocking { db.memberDao().getByIdOnce(id) }!!.name)
    }

    @Test fun deleteRemovesTheMemberAndItsRecords() {
        val id = member("张三", "13800000001", 1000)
        record(id, TYPE_RECHARGE, "充值", 1000, 1000)
        openDetail(id)
        rule.onNodeWithTag("deleteMember").performScrollTo().performClick()
        rule.onNodeWithText("删除").performClick()
        waitForTag("searchInput")
        assertNull(runBlocking { db.memberDao().getByIdOnce(id) })
        assertEquals(emptyList<Any>(), records(id))
    }
}
