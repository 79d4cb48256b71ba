package com.jalsara.ledger

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.jalsara.ledger.data.entity.TransactionRecord.Companion.TYPE_CONSUME
import com.jalsara.ledger.data.entity.TransactionRecord.Companion.TYPE_RECHARGE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

class AppTest : LedgerTest() {
    @Test fun dashboardShowsTotalsCountAndTodaysMoney() {
        val a = member("张三", "13800000001", 5000)
        member("李四", "13800000002", 2000)
        record(a, TYPE_RECHARGE, "充值", 5000, 5000)
        record(a, TYPE_CONSUME, "剪发", 1500, 3500)
        record(a, TYPE_CONSUME, "洗头", 1000, 2500, createdAt = System.currentTimeMillis() - 86_400_000L * 2)
        waitForText("¥70.00")
        rule.onNodeWithTag("statMemberCount").onChildAt(1).assertTextEquals("2")
        rule.onNodeWithTag("statTodayRecharge").onChildAt(1).assertTextEquals("¥50.00")
        rule.onNodeWithTag("statTodayConsume").onChildAt(1).assertTextEquals("¥15.00")
        rule.onNodeWithText("门店整体已欠费").assertDoesNotExist()

        member("王五", "13800000003", -9000)
        waitForText("-¥20.00")
        rule.onNodeWithText("门店整体已欠费").assertExists()
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun themeToggleSwitchesTheLookAndComesBackAtNextStart() {
        val prefs = rule.activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
        fun background() = rule.onRoot().captureToImage().toPixelMap()[2, 2]
        assertEquals(Color(0xFFF2F2F7), background())

        rule.onNodeWithTag("themeToggle").performClick()
        assertEquals(Color(0xFFFFF4D6), background())
        assertEquals("BRUTAL", prefs.getString("theme_mode", null))

        rule.activityRule.scenario.recreate()
        assertEquals(Color(0xFFFFF4D6), background())

        prefs.edit().putString("theme_mode", "NEON").commit()
        rule.activityRule.scenario.recreate()
        assertEquals(Color(0xFFF2F2F7), background())
    }

    @Test fun backPopsOneScreenAndLeavesFromTheDashboard() {
        val id = member("张三", "13800000001", 0)
        rule.onNodeWithTag("consumeEntry").performClick()
        waitForTag("member_$id")
        rule.onNodeWithTag("member_$id").performClick()
        waitForTag("balanceText")

        pressBack()
        rule.onNodeWithTag("searchInput").assertExists()
        pressBack()
        rule.onNodeWithText("托尼记账").assertExists()
        pressBack()
        assertTrue(rule.activity.isFinishing)
    }
}
