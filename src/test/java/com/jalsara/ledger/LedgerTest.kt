package com.jalsara.ledger

import android.app.Application
import android.content.res.Resources
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalsara.ledger.data.db.AppDatabase
import com.jalsara.ledger.data.entity.Member
import com.jalsara.ledger.data.entity.TransactionRecord
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The app with its update_url setting pointed at the update server a test starts on this machine. */
class LedgerTestApp : Application() {
    var updateUrl = "http://localhost:0/version.json"
    private val patched by lazy {
        val base = super.getResources()
        @Suppress("DEPRECATION")
        object : Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun getString(id: Int): String = if (id == R.string.update_url) updateUrl else super.getString(id)
        }
    }
    override fun getResources(): Resources = patched
}

/** MainActivity under Robolectric on a screen tall enough for the service list, each test on a fresh database. */
@RunWith(AndroidJUnit4::class)
@Config(application = LedgerTestApp::class, qualifiers = "h800dp")
abstract class LedgerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    val db: AppDatabase get() = AppDatabase.get(rule.activity)

    @After fun forgetApplication() {
        // AppDatabase, the default view-model factory and FileProvider keep the first Application's state.
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        field(AppDatabase::class.java, "INSTANCE").set(null, null)
        field(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance").set(null, null)
        (field(FileProvider::class.java, "sCache").get(null) as MutableMap<*, *>).clear()
    }

    fun member(name: String, phone: String, balance: Int, createdAt: Long = System.currentTimeMillis()): Long = runBlocking {
        db.memberDao().insert(Member(name = name, phone = phone, balance = balance, createdAt = createdAt))
    }

    fun record(memberId: Long, type: String, serviceName: String, amount: Int, balanceAfter: Int,
               createdAt: Long = System.currentTimeMillis()) = runBlocking {
        db.transactionRecordDao().insert(TransactionRecord(memberId = memberId, type = type, serviceName = serviceName,
            amount = amount, balanceAfter = balanceAfter, createdAt = createdAt))
    }

    /** Newest first, as the detail screen shows them. */
    fun records(memberId: Long): List<TransactionRecord> = runBlocking { db.transactionRecordDao().getByMember(memberId).first() }

    fun balance(memberId: Long): Int? = runBlocking { db.memberDao().getByIdOnce(memberId)?.balance }

    fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitForTag(tag: String) = rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    fun pressBack() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    fun fill(tag: String, text: String) = rule.onNodeWithTag(tag).run { performTextClearance(); performTextInput(text) }

    /** From the dashboard through 🔍 核销 to the member's detail screen. */
    fun openDetail(id: Long) {
        rule.onNodeWithTag("consumeEntry").performClick()
        waitForTag("member_$id")
        rule.onNodeWithTag("member_$id").performClick()
        waitForTag("balanceText")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("…").fetchSemanticsNodes().isEmpty() }
    }
}
