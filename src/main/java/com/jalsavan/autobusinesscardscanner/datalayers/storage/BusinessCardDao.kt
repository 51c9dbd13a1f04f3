/*
 * Room access to the cardsTable rows: insert, delete, update and full or favourite-only reads.
 */
package com.jalsavan.autobusinesscardscanner.datalayers.storage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.jalsavan.autobusinesscardscanner.datalayers.storage.table.CardsTable

@Dao
interface BusinessCardDao {

    /**
     * A card whose id already exists replaces the stored row; the returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertCardTable(cardsTable: CardsTable): Long

    @Delete
    fun deleteCard(cardsTable: CardsTable)

    /**
     * A null id matches no row in SQL, so the result is null.
     */
    @Query("SELECT * FROM cardsTable WHERE id = :id")
    fun getCardDataById(id: Int?): CardsTable?

    @Query("SELECT * FROM cardsTable WHERE is_favourite = 1")
    fun getFavCardList(): List<CardsTable>

    @Query("SELECT * FROM cardsTable ")
    fun getCardList(): List<CardsTable>

    @Update
    fun updateCard(cardsTable: CardsTable): Unit

}
