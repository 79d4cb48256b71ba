package com.jalsara.ledger

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalsara.ledger.data.entity.TransactionRecord.Companion.TYPE_CONSUME
import com.jalsara.ledger.util.formatTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ExportTest : LedgerTest() {
    @Test fun exportSharesMembersAndRecordsAsCsvFiles() {
        val a = member("王,五", "13800000001", -1250, createdAt = 0)
        member("赵\"六\"", "13800000002", 3000, createdAt = 0)
        record(a, TYPE_CONSUME, "剪发", 1500, -1250, createdAt = 0)
        rule.onNodeWithTag("exportEntry").performClick()
        rule.waitUntil(5000) { shadowOf(rule.activity).peekNextStartedActivity() != null }

        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals("text/csv", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION") val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        val (members, records) = uris.map { uri ->
            assertEquals("content", uri.scheme)
            rule.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        }

        val time = formatTime(0)
        assertEquals(listOf("\uFEFF姓名,手机号,余额,办卡时间", "\"王,五\",13800000001,-12.50,$time", "\"赵\"\"六\"\"\",13800000002,30.00,$time", ""),
            members.split("\r\n"))
        assertEquals(listOf("\uFEFF会员姓名,手机号,类型,项目,金额,变动后余额,时间", "\"王,五\",13800000001,消费,剪发,15.00,-12.50,$time", ""),
            records.split("\r\n"))
    }

    @Test fun exportWithNoMembersSaysThereIsNothing() {
        rule.onNodeWithTag("exportEntry").performClick()
        waitForText("暂无数据可导出")
        rule.onNodeWithText("知道了").performClick()
        rule.onNodeWithText("暂无数据可导出").assertDoesNotExist()
        assertNull(shadowOf(rule.activity).nextStartedActivity)
    }
}
