/*
 * Holds the app's navigation stack, the Room-backed lists and dashboard totals the screens
 * observe, the write operations, and the CSV export. Each write validates its input first. It then
 * launches in viewModelScope, runs its DAO calls inside one db.withTransaction block, and calls
 * the caller's callback after the block finishes. The observed flows come from the DAOs, so UI
 * state updates through them rather than through the callbacks. The search query and navigation
 * stack are the only mutable state kept here.
 */
package com.jalsara.ledger

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.jalsara.ledger.data.dao.MemberDao
import com.jalsara.ledger.data.dao.ServiceItemDao
import com.jalsara.ledger.data.dao.TransactionRecordDao
import com.jalsara.ledger.data.db.AppDatabase
import com.jalsara.ledger.data.entity.Member
import com.jalsara.ledger.data.entity.ServiceItem
import com.jalsara.ledger.data.entity.TransactionRecord
import com.jalsara.ledger.data.entity.TransactionRecord.Companion.TYPE_CONSUME
import com.jalsara.ledger.data.entity.TransactionRecord.Companion.TYPE_RECHARGE
import com.jalsara.ledger.util.formatTime
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(app: Application) : AndroidViewModel(app) {

    // 数据层
    private val db = AppDatabase.get(app)
    private val memberDao: MemberDao = db.memberDao()
    private val serviceDao: ServiceItemDao = db.serviceItemDao()
    private val txnDao: TransactionRecordDao = db.transactionRecordDao()

    // ---------- 页面栈 ----------
    private val _navStack = MutableStateFlow<List<Screen>>(listOf(Screen.Dashboard))
    /**
     * Starts with Dashboard as its single root entry. push appends and popBack removes from the
     * end, so the last element is the current screen.
     */
    val navStack: StateFlow<List<Screen>> = _navStack.asStateFlow()

    fun push(screen: Screen) { _navStack.value = _navStack.value + screen }

    fun popBack() {
        // The root entry is never removed, so calling popBack on a one-entry stack does nothing.
        if (_navStack.value.size > 1) {
            _navStack.value = _navStack.value.dropLast(1)
        }
    }

    // ---------- 搜索 ----------
    private val searchQuery = MutableStateFlow("")
    fun setSearchQuery(query: String) { searchQuery.value = query }

    /**
     * flatMapLatest cancels the previous query's flow whenever the query changes. The trimmed
     * query is wrapped in % on both ends, so "  ab " is passed to search as "%ab%".
     */
    val members: StateFlow<List<Member>> =
        searchQuery.flatMapLatest { q -> memberDao.search("%${q.trim()}%") }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * WhileSubscribed(5000) keeps the DAO flow running for 5 s after the last collector leaves, so
     * brief resubscriptions reuse it. emptyList is shown until the first emission.
     */
    val services: StateFlow<List<ServiceItem>> =
        serviceDao.getAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ---------- 统计 ----------
    private val dayStartMillis: Long = LocalDate.now()
        .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * dayStartMillis is computed once, from local midnight in the system zone, when the ViewModel
     * is created. The two "today" sums count from that instant for the ViewModel's whole life.
     * combine emits only after all four sources have emitted; until then the default
     * DashboardStats() is exposed.
     */
    val dashboardStats: StateFlow<DashboardStats> = combine(
        memberDao.totalBalance(),
        memberDao.countAll(),
        txnDao.sumAmountSince(TYPE_RECHARGE, dayStartMillis),
        txnDao.sumAmountSince(TYPE_CONSUME, dayStartMillis)
    ) { totalBalance, memberCount, todayRecharge, todayConsume ->
        DashboardStats(totalBalance, memberCount, todayRecharge, todayConsume)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), DashboardStats())

    // ---------- 按需订阅 ----------
    fun memberFlow(memberId: Long): Flow<Member?> = memberDao.getById(memberId)
    /**
     * Each call returns a new, unshared DAO flow that the caller collects directly, like
     * memberFlow above.
     */
    fun transactionsFlow(memberId: Long): Flow<List<TransactionRecord>> = txnDao.getByMember(memberId)

    // ---------- 操作（事务） ----------

    /** 新增或编辑会员。返回 null 表示成功，否则返回错误提示文案；成功时返回新会员 id（编辑返回 null） */
    fun saveMember(
        name: String, phone: String, firstRechargeCents: Int,
        editingId: Long?, onResult: (String?, Long?) -> Unit
    ) {
        val n = name.trim(); val p = phone.trim()
        if (n.isEmpty()) return onResult("请输入姓名", null)
        // Trimming affects only the ends, so "138 0000 0000" fails because of its inner spaces.
        // Only exactly 11 digits pass.
        if (!p.matches(Regex("^\\d{11}$"))) return onResult("手机号需为 11 位数字", null)
        if (firstRechargeCents < 0) return onResult("金额格式不正确", null)

        viewModelScope.launch {
            var newId: Long? = null
            // Both vars are written inside the transaction and read after it to pick which
            // callback arguments to send.
            var dup = 0
            // The check shares the write's transaction, so two quick saves can't both pass it.
            db.withTransaction {
                dup = if (editingId == null) memberDao.countByPhone(p)
                      else memberDao.countPhoneExcluding(p, editingId)
                if (dup > 0) return@withTransaction
                if (editingId == null) {
                    val id = memberDao.insert(Member(
                        name = n, phone = p, balance = firstRechargeCents,
                        createdAt = System.currentTimeMillis()))
                    newId = id
                    // The new member's balance already equals the first recharge, so the record's
                    // balanceAfter equals its amount. For example, 5000 cents gives balance 5000
                    // and a recharge record of 5000 / 5000. A zero first recharge writes no
                    // record.
                    if (firstRechargeCents > 0) {
                        txnDao.insert(TransactionRecord(
                            memberId = id, type = TYPE_RECHARGE,
                            serviceName = "充值", amount = firstRechargeCents,
                            balanceAfter = firstRechargeCents, createdAt = System.currentTimeMillis()))
                    }
                } else {
                    // copy keeps the stored balance and createdAt. If the id is not found, nothing
                    // is written and onResult(null, null) is still called.
                    val old = memberDao.getByIdOnce(editingId) ?: return@withTransaction
                    memberDao.update(old.copy(name = n, phone = p))
                }
            }
            // The callbacks run after the transaction has finished, on viewModelScope's
            // dispatcher.
            if (dup > 0) return@launch onResult("该手机号已存在", null)
            onResult(null, newId)
        }
    }

    fun deleteMember(memberId: Long, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            db.withTransaction {
                // The member's records and the member row are removed in one transaction, so both
                // deletions commit together or not at all.
                txnDao.deleteByMember(memberId)
                memberDao.deleteById(memberId)
            }
            onDone()
        }
    }

    fun consume(memberId: Long, item: ServiceItem, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            db.withTransaction {
                val member = memberDao.getByIdOnce(memberId) ?: return@withTransaction
                // The read and the write happen in the same transaction. Balance 10000 with price
                // 3500 stores 6500 both on the member and as the record's balanceAfter. If the
                // member is missing, nothing is written but onDone still runs.
                val newBalance = member.balance - item.price
                memberDao.updateBalance(memberId, newBalance)
                txnDao.insert(TransactionRecord(
                    memberId = memberId, type = TYPE_CONSUME,
                    serviceName = item.name, amount = item.price,
                    balanceAfter = newBalance, createdAt = System.currentTimeMillis()))
            }
            onDone()
        }
    }

    fun recharge(memberId: Long, cents: Int, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            db.withTransaction {
                val member = memberDao.getByIdOnce(memberId) ?: return@withTransaction
                // The same pattern as consume with addition: balance 6500 plus 2000 stores 8500 on
                // the member and in the record.
                val newBalance = member.balance + cents
                memberDao.updateBalance(memberId, newBalance)
                txnDao.insert(TransactionRecord(
                    memberId = memberId, type = TYPE_RECHARGE,
                    serviceName = "充值", amount = cents,
                    balanceAfter = newBalance, createdAt = System.currentTimeMillis()))
            }
            onDone()
        }
    }

    fun addService(name: String, priceCents: Int, onResult: (String?) -> Unit) {
        val n = name.trim()
        if (n.isEmpty()) return onResult("请输入项目名称")
        // Validation errors reach onResult synchronously. Success is reported only after the
        // insert completes.
        if (priceCents <= 0) return onResult("价格需大于 0")
        viewModelScope.launch {
            serviceDao.insert(ServiceItem(name = n, price = priceCents))
            onResult(null)
        }
    }

    /** 编辑项目；返回 null 表示成功，否则返回错误提示文案（与 addService / saveMember 同构） */
    fun updateService(item: ServiceItem, name: String, priceCents: Int, onResult: (String?) -> Unit) {
        val n = name.trim()
        if (n.isEmpty()) return onResult("请输入项目名称")
        if (priceCents <= 0) return onResult("价格需大于 0")
        viewModelScope.launch {
            // copy keeps the item's other fields, including its key, so the update replaces that
            // item's row.
            serviceDao.update(item.copy(name = n, price = priceCents))
            onResult(null)
        }
    }

    /** 删除项目 */
    fun deleteService(item: ServiceItem) {
        // No callback is given. Callers learn of the removal through the services flow.
        viewModelScope.launch { serviceDao.delete(item) }
    }

    // ---------- 导出 ----------

    /**
     * 生成会员表 + 流水表两个 CSV，返回文件列表（写入 cacheDir/exports）。
     * 无会员数据返回空列表（空库不产出空表头）。均为 UTF-8 BOM + CRLF。
     */
    suspend fun buildExportFiles(): List<File> = withContext(Dispatchers.IO) {
        // All members and export rows are read once on the IO dispatcher, so the files reflect a
        // single snapshot.
        val members = memberDao.getAllOnce()
        if (members.isEmpty()) return@withContext emptyList()
        val rows = txnDao.getExportRows()

        val dir = File(getApplication<Application>().cacheDir, "exports").apply { mkdirs() }
        // Any earlier exports are deleted first, so the directory holds only this call's two
        // files. listFiles returns null if the path is not a directory, and the ?. skips that
        // case.
        dir.listFiles()?.forEach { it.delete() } // 每次覆盖
        // The timestamp has minute resolution, and both files share it.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
        val nl = "\r\n"

        val memberCsv = buildString {
            // writeText with UTF-8 encodes U+FEFF as the BOM bytes, once at the start of each
            // file.
            append('\uFEFF'); append("姓名,手机号,余额,办卡时间").append(nl)
            members.forEach {
                append(csvField(it.name)).append(',').append(csvField(it.phone)).append(',')
                    .append(centsToYuan(it.balance)).append(',').append(formatTime(it.createdAt)).append(nl)
            }
        }
        val txnCsv = buildString {
            append('\uFEFF'); append("会员姓名,手机号,类型,项目,金额,变动后余额,时间").append(nl)
            rows.forEach {
                append(csvField(it.memberName)).append(',').append(csvField(it.memberPhone)).append(',')
                    .append(typeLabel(it.type)).append(',').append(csvField(it.serviceName)).append(',')
                    .append(centsToYuan(it.amount)).append(',').append(centsToYuan(it.balanceAfter)).append(',')
                    .append(formatTime(it.createdAt)).append(nl)
            }
        }

        val memberFile = File(dir, "托尼记账_会员_$stamp.csv")
        val txnFile = File(dir, "托尼记账_流水_$stamp.csv")
        memberFile.writeText(memberCsv, Charsets.UTF_8)
        txnFile.writeText(txnCsv, Charsets.UTF_8)
        listOf(memberFile, txnFile)
    }

    /** 按需用双引号包裹（含逗号/引号/换行/回车），内部引号双写 */
    private fun csvField(value: String): String =
        if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + value.replace("\"", "\"\"") + "\""
        } else value

    /**
     * Cents are divided as a double and formatted with Locale.US, so 12345 becomes "123.45" and
     * -50 becomes "-0.50". The output never contains a comma, so it is written without csvField.
     */
    private fun centsToYuan(cents: Int): String = String.format(Locale.US, "%.2f", cents / 100.0)

    /**
     * Unknown type strings are exported unchanged.
     */
    private fun typeLabel(type: String): String = when (type) {
        TYPE_CONSUME -> "消费"
        TYPE_RECHARGE -> "充值"
        else -> type
    }
}
