/*
 * Flat row shape that the transaction export join query maps its aliased columns into.
 */
package com.jalsara.ledger.data.dao

data class ExportRow(
    val memberName: String,
    val memberPhone: String,
    val type: String,
    val serviceName: String,
    val amount: Int,
    val balanceAfter: Int,
    val createdAt: Long
)
