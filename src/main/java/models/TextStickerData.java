/*
 * Holds the saved state of one text sticker: the text and its type, position, rotation, a
 * nine-value matrix, font name and typeface path, text colour and size, alignment, size, shadow,
 * alpha, spacing, stroke, scale and four style flags. Every field is reached through a getter and
 * setter pair; the boolean flags use isX getters with setX setters, so Kotlin sees them as isBold
 * and similar properties. clone returns a field-by-field copy that owns a fresh matrix array, so
 * changing one object's matrix values never shows in the other; the other object fields are
 * Strings and are shared as they are.
 */
package models;

import java.io.Serializable;

/** One text sticker of a card (JSON item of EditedCardData.textData); a bean so Kotlin may use both property and accessor forms. */
public class TextStickerData implements Serializable, Cloneable {
    private int stickerId;
    /**
     * Text starts empty, not null, while textType, fontName, textColor, alignment, shadowColor and
     * typefacePath start null, so a reader must handle null for those until they are set.
     */
    private String text = "";
    private String textType;
    private float positionX, positionY, rotation;
    /**
     * Starts as nine zeros rather than null; setMatrixValues may put any array or null here, and
     * clone skips the copy when it is null.
     */
    private float[] matrixValues = new float[9];
    private String fontName;
    private String textColor;
    /**
     * textSize, the shadow offsets and radius, and the spacing and stroke values all start at 0
     * until a setter gives them a value.
     */
    private float textSize;
    private String alignment;
    private int width, height;
    private float shadowRadius, shadowDx, shadowDy;
    private String shadowColor;
    /**
     * A new text sticker reports alpha 255 and scale 1 until a setter changes them.
     */
    private int alpha = 255;
    private float lineSpacing, letterSpacing, strokeWidth;
    private float scale = 1f;
    private String typefacePath;
    /**
     * All four style flags start false.
     */
    private boolean isBold, isItalic, isUnderline, isStrikeThrough;

    public int getStickerId() { return stickerId; }
    public void setStickerId(int v) { stickerId = v; }
    public String getText() { return text; }
    public void setText(String v) { text = v; }
    public String getTextType() { return textType; }
    public void setTextType(String v) { textType = v; }
    public float getPositionX() { return positionX; }
    public void setPositionX(float v) { positionX = v; }
    public float getPositionY() { return positionY; }
    public void setPositionY(float v) { positionY = v; }
    public float getRotation() { return rotation; }
    public void setRotation(float v) { rotation = v; }
    public float[] getMatrixValues() { return matrixValues; }
    public void setMatrixValues(float[] v) { matrixValues = v; }
    public String getFontName() { return fontName; }
    public void setFontName(String v) { fontName = v; }
    public String getTextColor() { return textColor; }
    public void setTextColor(String v) { textColor = v; }
    public float getTextSize() { return textSize; }
    public void setTextSize(float v) { textSize = v; }
    public String getAlignment() { return alignment; }
    public void setAlignment(String v) { alignment = v; }
    public int getWidth() { return width; }
    public void setWidth(int v) { width = v; }
    public int getHeight() { return height; }
    public void setHeight(int v) { height = v; }
    public float getShadowRadius() { return shadowRadius; }
    public void setShadowRadius(float v) { shadowRadius = v; }
    public float getShadowDx() { return shadowDx; }
    public void setShadowDx(float v) { shadowDx = v; }
    public float getShadowDy() { return shadowDy; }
    public void setShadowDy(float v) { shadowDy = v; }
    public String getShadowColor() { return shadowColor; }
    public void setShadowColor(String v) { shadowColor = v; }
    public int getAlpha() { return alpha; }
    public void setAlpha(int v) { alpha = v; }
    public float getLineSpacing() { return lineSpacing; }
    public void setLineSpacing(float v) { lineSpacing = v; }
    public float getLetterSpacing() { return letterSpacing; }
    public void setLetterSpacing(float v) { letterSpacing = v; }
    public float getStrokeWidth() { return strokeWidth; }
    public void setStrokeWidth(float v) { strokeWidth = v; }
    public float getScale() { return scale; }
    public void setScale(float v) { scale = v; }
    public String getTypefacePath() { return typefacePath; }
    public void setTypefacePath(String v) { typefacePath = v; }
    public boolean isBold() { return isBold; }
    public void setBold(boolean v) { isBold = v; }
    public boolean isItalic() { return isItalic; }
    public void setItalic(boolean v) { isItalic = v; }
    public boolean isUnderline() { return isUnderline; }
    public void setUnderline(boolean v) { isUnderline = v; }
    public boolean isStrikeThrough() { return isStrikeThrough; }
    public void setStrikeThrough(boolean v) { isStrikeThrough = v; }

    @Override
    public TextStickerData clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the next line is what keeps the copy from
        // sharing the matrix array with this object.
        TextStickerData copy = (TextStickerData) super.clone();
        if (matrixValues != null) copy.matrixValues = matrixValues.clone();
        return copy;
    }
}
