/*
 * Room access to the members table, with reactive Flow queries for one member, searches, the
 * member count and the balance total, plus suspend one-shot reads and writes.
 */
package com.jalsara.ledger.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.jalsara.ledger.data.entity.Member
import kotlinx.coroutines.flow.Flow

@Dao
interface MemberDao {
    @Query("SELECT * FROM members WHERE id = :id")
    fun getById(id: Long): Flow<Member?>

    @Query("SELECT * FROM members WHERE id = :id")
    suspend fun getByIdOnce(id: Long): Member?

    @Query("SELECT * FROM members WHERE name LIKE :q OR phone LIKE :q ORDER BY createdAt DESC")
    fun search(q: String): Flow<List<Member>>

    @Query("SELECT COUNT(*) FROM members")
    fun countAll(): Flow<Int>

    @Query("SELECT * FROM members")
    suspend fun getAllOnce(): List<Member>

    /**
     * With IGNORE, a conflicting insert skips the row and returns -1 instead of throwing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(member: Member): Long

    @Update
    suspend fun update(member: Member)

    /**
     * Writes only the balance column and leaves the member's other fields untouched.
     */
    @Query("UPDATE members SET balance = :balance WHERE id = :id")
    suspend fun updateBalance(id: Long, balance: Int)

    @Query("DELETE FROM members WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("SELECT COUNT(*) FROM members WHERE phone = :phone")
    suspend fun countByPhone(phone: String): Int

    /**
     * Lets an edit check that a phone is unique without counting the member's own row.
     */
    @Query("SELECT COUNT(*) FROM members WHERE phone = :phone AND id != :excludeId")
    suspend fun countPhoneExcluding(phone: String, excludeId: Long): Int

    /**
     * COALESCE turns the NULL sum of an empty table into 0.
     */
    @Query("SELECT COALESCE(SUM(balance), 0) FROM members")
    fun totalBalance(): Flow<Int>
}
