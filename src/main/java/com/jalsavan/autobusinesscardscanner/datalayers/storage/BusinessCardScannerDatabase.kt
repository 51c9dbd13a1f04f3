/*
 * Room database holding only CardsTable, created once per process and shared through getInstance.
 */
package com.jalsavan.autobusinesscardscanner.datalayers.storage

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.jalsavan.autobusinesscardscanner.datalayers.storage.table.CardsTable

@Database(
    entities = [CardsTable::class],
    version = 1,

    exportSchema = false
)

abstract class BusinessCardScannerDatabase : RoomDatabase() {
    abstract fun businessCardDao(): BusinessCardDao

    companion object {
        /**
         * Volatile makes a finished instance visible to other threads before they reach the lock.
         */
        @Volatile
        private var INSTANCE: BusinessCardScannerDatabase? = null
        fun getInstance(context: Context): BusinessCardScannerDatabase {
            // The check outside the lock skips synchronization once the database exists. The
            // second check inside lets a waiting thread reuse the existing instance.
            if (INSTANCE == null) {
                synchronized(this) {
                    val applicationContext = context.applicationContext
                    // Renaming the file opens a new, empty database. A thread that waited here
                    // keeps the instance the first one built.
                    INSTANCE = INSTANCE ?: Room.databaseBuilder(
                        applicationContext,
                        BusinessCardScannerDatabase::class.java,
                        "BusinessCardScanner.db"
                    )
                        .allowMainThreadQueries().build()
                }
            }
            return INSTANCE as BusinessCardScannerDatabase
        }
    }
}
