package com.jalsavan.autobusinesscardscanner.datalayers.storage.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import models.DrawableStickerData;
import models.TextStickerData;

/** A card design: background, reference size and stickers, plus undo bookkeeping; a bean so Kotlin may use both property and setter forms. */
public class EditedCardData implements Parcelable, Serializable {
    private String cardPreview;
    private String cardBackground;
    private String cardBackgroundType;
    private String oldCardBackground;
    private String oldCardBackgroundType;
    private int cardWidth, cardHeight;
    private List<TextStickerData> textData = new ArrayList<>();
    private List<DrawableStickerData> drawableData = new ArrayList<>();
    private TextStickerData changedTextSticker;
    private DrawableStickerData changedDrawableSticker;

    public String getCardPreview() { return cardPreview; }
    public void setCardPreview(String v) { cardPreview = v; }
    public String getCardBackground() { return cardBackground; }
    public void setCardBackground(String v) { cardBackground = v; }
    public String getCardBackgroundType() { return cardBackgroundType; }
    public void setCardBackgroundType(String v) { cardBackgroundType = v; }
    public String getOldCardBackground() { return oldCardBackground; }
    public void setOldCardBackground(String v) { oldCardBackground = v; }
    public String getOldCardBackgroundType() { return oldCardBackgroundType; }
    public void setOldCardBackgroundType(String v) { oldCardBackgroundType = v; }
    public int getCardWidth() { return cardWidth; }
    public void setCardWidth(int v) { cardWidth = v; }
    public int getCardHeight() { return cardHeight; }
    public void setCardHeight(int v) { cardHeight = v; }
    public List<TextStickerData> getTextData() { return textData; }
    public void setTextData(List<TextStickerData> v) { textData = v; }
    public List<DrawableStickerData> getDrawableData() { return drawableData; }
    public void setDrawableData(List<DrawableStickerData> v) { drawableData = v; }
    public TextStickerData getChangedTextSticker() { return changedTextSticker; }
    public void setChangedTextSticker(TextStickerData v) { changedTextSticker = v; }
    public DrawableStickerData getChangedDrawableSticker() { return changedDrawableSticker; }
    public void setChangedDrawableSticker(DrawableStickerData v) { changedDrawableSticker = v; }

    /** Deep copy of the card (sticker lists copied item by item) as the base of a new undo entry: the change records are not carried over. */
    public EditedCardData cloneCustom() {
        EditedCardData copy = new EditedCardData();
        copy.cardPreview = cardPreview;
        copy.cardBackground = cardBackground;
        copy.cardBackgroundType = cardBackgroundType;
        copy.oldCardBackground = oldCardBackground;
        copy.oldCardBackgroundType = oldCardBackgroundType;
        copy.cardWidth = cardWidth;
        copy.cardHeight = cardHeight;
        try {
            if (textData != null) for (TextStickerData t : textData) copy.textData.add(t.clone());
            if (drawableData != null) for (DrawableStickerData d : drawableData) copy.drawableData.add(d.clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        return copy;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { dest.writeSerializable(this); }

    public static final Creator<EditedCardData> CREATOR = new Creator<EditedCardData>() {
        @Override
        public EditedCardData createFromParcel(Parcel in) { return (EditedCardData) in.readSerializable(); }

        @Override
        public EditedCardData[] newArray(int size) { return new EditedCardData[size]; }
    };
}
