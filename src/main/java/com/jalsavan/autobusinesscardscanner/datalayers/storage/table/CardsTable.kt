/*
 * Room entity for one scanned business card. It holds the image paths and contact fields as
 * nullable strings, dates as Long, plus type and favourite flags stored as Int.
 */
package com.jalsavan.autobusinesscardscanner.datalayers.storage.table

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cardsTable")
class CardsTable {
    /**
     * An id of 0 tells Room to assign the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id = 0


    @ColumnInfo(name = "front_image_path")

    @NonNull
    var frontImagePath: String? = null


    @ColumnInfo(name = "back_image_path")

    @NonNull
    var backImagePath: String? = null


    @ColumnInfo(name = "full_name")

    @NonNull
    var fullName: String? = null


    @ColumnInfo(name = "company_name")

    @NonNull
    var companyName: String? = null


    @ColumnInfo(name = "job_title")
    var jobTitle: String? = null


    @ColumnInfo(name = "mobile_number")

    @NonNull
    var mobileNumber: String? = null


    @ColumnInfo(name = "email_id")
    var emailId: String? = null

    @ColumnInfo(name = "website_link")
    var website: String? = null


    @ColumnInfo(name = "address")

    @NonNull
    var address: String? = null


    @ColumnInfo(name = "notes")
    var notes: String? = null

    @ColumnInfo(name = "created_date")

    @NonNull
    var createdDate: Long? = 0
        get() = field

    @ColumnInfo(name = "updated_date")

    @NonNull
    var updatedDate: Long? = 0

    @ColumnInfo(name = "type")

    @NonNull
    var type: Int?=0
    get() {
        return field
    }

    /**
     * getFavCardList selects rows where this is 1; the default 0 leaves a new card out of
     * favourites. JvmField exposes it as a plain Java field.
     */
    @ColumnInfo(name = "is_favourite")

    @NonNull
    @JvmField
    var isFavourite: Int? = 0

}
