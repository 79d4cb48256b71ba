/*
 * Room access to service items, with a live list sorted by name plus suspend insert, update,
 * delete and lookup by exact name.
 */
package com.jalsara.ledger.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.jalsara.ledger.data.entity.ServiceItem
import kotlinx.coroutines.flow.Flow

@Dao
interface ServiceItemDao {
    @Query("SELECT * FROM service_items ORDER BY name")
    fun getAll(): Flow<List<ServiceItem>>

    /**
     * A conflicting insert skips the row and returns -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(item: ServiceItem): Long

    @Update
    suspend fun update(item: ServiceItem)

    @Delete
    suspend fun delete(item: ServiceItem)

    /**
     * Returns null when no item has exactly this name.
     */
    @Query("SELECT * FROM service_items WHERE name = :name")
    suspend fun getByName(name: String): ServiceItem?
}
