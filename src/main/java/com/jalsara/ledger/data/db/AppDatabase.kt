/*
 * Declares the Room database over the members, service_items and transaction_records tables and
 * keeps one shared instance per process. Callers obtain it through get and reach each table
 * through its DAO accessor. When the database file is first created, a callback fills
 * service_items with five named prices.
 */
package com.jalsara.ledger.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.jalsara.ledger.data.dao.MemberDao
import com.jalsara.ledger.data.dao.ServiceItemDao
import com.jalsara.ledger.data.dao.TransactionRecordDao
import com.jalsara.ledger.data.entity.Member
import com.jalsara.ledger.data.entity.ServiceItem
import com.jalsara.ledger.data.entity.TransactionRecord

@Database(
    entities = [Member::class, ServiceItem::class, TransactionRecord::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun memberDao(): MemberDao
    abstract fun serviceItemDao(): ServiceItemDao
    abstract fun transactionRecordDao(): TransactionRecordDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * The volatile read skips the lock once the instance exists, and the second null check
         * inside synchronized keeps two racing threads from each building an instance.
         */
        fun get(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            // The application context is used so the singleton holds no Activity.
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "barber_ledger.db"
            ).addCallback(SeedCallback).build().also { INSTANCE = it }
        }

        // Inserts the default service items when the database is first created.
        private object SeedCallback : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                // The rows go in as raw SQL with bound arguments because the callback only gets
                // the SupportSQLiteDatabase; id is left out so it is generated.
                listOf("剪发" to 1500, "洗头" to 1000, "烫发" to 8800, "染发" to 6800, "护理" to 3000)
                    .forEach { (name, price) ->
                        db.execSQL("INSERT INTO service_items (name, price) VALUES (?, ?)", arrayOf<Any>(name, price))
                    }
            }
        }
    }
}
