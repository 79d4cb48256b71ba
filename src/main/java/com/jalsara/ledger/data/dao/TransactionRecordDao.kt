/*
 * Room access to transaction records, covering per-member history newest first, deletion of a
 * member's records, a live sum per type since a given time, and a one-shot export join with member
 * details.
 */
package com.jalsara.ledger.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.jalsara.ledger.data.entity.TransactionRecord
import kotlinx.coroutines.flow.Flow

@Dao
interface TransactionRecordDao {
    @Query("SELECT * FROM transaction_records WHERE memberId = :memberId ORDER BY createdAt DESC")
    fun getByMember(memberId: Long): Flow<List<TransactionRecord>>

    @Insert
    suspend fun insert(record: TransactionRecord): Long

    @Query("DELETE FROM transaction_records WHERE memberId = :memberId")
    suspend fun deleteByMember(memberId: Long)

    /**
     * Sums rows of one type created at or after dayStart; COALESCE yields 0 when no rows match.
     */
    @Query("SELECT COALESCE(SUM(amount), 0) FROM transaction_records WHERE type = :type AND createdAt >= :dayStart")
    fun sumAmountSince(type: String, dayStart: Long): Flow<Int>

    /**
     * The inner join drops records whose member row no longer exists, and columns are aliased to
     * match ExportRow's field names.
     */
    @Query("""
        SELECT m.name AS memberName, m.phone AS memberPhone,
               t.type, t.serviceName, t.amount, t.balanceAfter, t.createdAt
        FROM transaction_records t
        JOIN members m ON t.memberId = m.id
        ORDER BY t.createdAt DESC
    """)
    suspend fun getExportRows(): List<ExportRow>
}
