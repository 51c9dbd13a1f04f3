package com.jalsavan.autobusinesscardscanner.datalayers.storage.table

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "category_table")
class CategoryTable {


    /**
     * With 0 as the value, Room assigns the next id on insert.
     */
    @ColumnInfo(name = "category_id")
    @PrimaryKey(autoGenerate = true)
    @NonNull
    var categoryId:Int = 0


    @ColumnInfo(name = "category_name")
    @NonNull
    var categoryName :String?=null

    @ColumnInfo(name = "created_date")
    @NonNull
    var createdDate :Long =0

    @ColumnInfo(name = "updated_date")
    @NonNull
    var updatedDate :Long=0



}
