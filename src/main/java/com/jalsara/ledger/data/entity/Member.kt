/*
 * Room row for the members table, with an integer balance; an id of 0 lets Room generate the key
 * on insert.
 */
package com.jalsara.ledger.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "members")
data class Member(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val phone: String,
    val balance: Int = 0,
    val createdAt: Long = 0
)
