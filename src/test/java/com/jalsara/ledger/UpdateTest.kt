package com.jalsara.ledger

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.Duration
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class UpdateTest : LedgerTest() {
    private val apk = Random.nextBytes(300_000)
    private var server: Process? = null

    /** Starts stubs/UpdateServer.java on a free loopback port and points the app's update_url at it. */
    private fun serve(versionCode: Int, versionName: String, notes: String) {
        val file = File.createTempFile("app", ".apk").apply { writeBytes(apk); deleteOnExit() }
        val p = ProcessBuilder("java", "stubs/UpdateServer.java", file.path, "$versionCode", versionName, notes, "0")
            .redirectErrorStream(true).start()
        server = p
        val port = p.inputStream.bufferedReader().readLine().removePrefix("listening on port ")
        (rule.activity.application as LedgerTestApp).updateUrl = "http://localhost:$port/version.json"
    }

    @After fun stopServer() { server?.destroy() }

    @Test fun newerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
        serve(2, "1.1", "修复了会员搜索")
        rule.onNodeWithTag("checkUpdateEntry").assertTextEquals("检查更新 v1.0").performClick()
        waitForText("发现新版本 v1.1")
        rule.onNodeWithText("修复了会员搜索").assertExists()

        rule.onNodeWithTag("confirmUpdate").performClick()
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val install = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, rule.activity.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
        rule.onNodeWithText("发现新版本 v1.1").assertDoesNotExist()
    }

    @Test fun sameVersionOrNoAnswerSaysLatest() {
        serve(1, "1.0", "")
        rule.onNodeWithTag("checkUpdateEntry").performClick()
        waitForText("已是最新版本")
        rule.onNodeWithText("知道了").performClick()

        server!!.destroy(); server!!.waitFor()
        rule.onNodeWithTag("checkUpdateEntry").performClick()
        waitForText("已是最新版本")
        rule.onNodeWithText("发现新版本", substring = true).assertDoesNotExist()
    }

    @Test fun failedDownloadShowsAToastAndCanBeRetried() {
        serve(2, "1.1", "")
        rule.onNodeWithTag("checkUpdateEntry").performClick()
        waitForText("发现新版本 v1.1")
        server!!.destroy(); server!!.waitFor()

        rule.onNodeWithTag("confirmUpdate").performClick()
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()    // the failure comes back to the main looper, outside Compose
            ShadowToast.getTextOfLatestToast() == "下载失败，请检查网络后重试"
        }
        rule.onNodeWithTag("confirmUpdate").assertIsEnabled().assertTextEquals("立即更新")
        rule.onNodeWithText("以后再说").performClick()
        rule.onNodeWithText("发现新版本 v1.1").assertDoesNotExist()
        assertNull(shadowOf(rule.activity).nextStartedActivity)
    }

    @Test fun silentCheckFourSecondsAfterStartOffersTheUpdateOnTheDashboard() {
        serve(2, "1.1", "")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        waitForText("发现新版本 v1.1")
    }

    @Test fun silentCheckStaysQuietWhenAnotherScreenIsOnTop() {
        serve(2, "1.1", "")
        rule.onNodeWithTag("serviceManageEntry").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        pressBack()
        Thread.sleep(1000)
        rule.waitForIdle()
        rule.onNodeWithText("发现新版本 v1.1").assertDoesNotExist()
    }
}
