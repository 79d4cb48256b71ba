/*
 * Room row for service_items, holding a name and an integer price, with the id generated on
 * insert.
 */
package com.jalsara.ledger.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "service_items")
data class ServiceItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val price: Int = 0
)
