package com.jalsavan.autobusinesscardscanner.datalayers.storage.model

/** Gson root of the card JSON assets. */
class Category(val card: List<EditedCardData>? = null)
