/*
 * Room row for transaction_records that logs an amount against memberId, with type set to one of
 * the companion constants and balanceAfter holding the member's resulting balance.
 */
package com.jalsara.ledger.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "transaction_records")
data class TransactionRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val memberId: Long,
    val type: String,
    val serviceName: String,
    val amount: Int,
    val balanceAfter: Int,
    val createdAt: Long
) {
    companion object {
        const val TYPE_RECHARGE = "RECHARGE"
        const val TYPE_CONSUME = "CONSUME"
    }
}
