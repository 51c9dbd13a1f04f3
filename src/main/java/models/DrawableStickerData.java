/*
 * Holds the saved state of one image sticker: its path or resource flag, position, rotation, size,
 * a nine-value matrix, colour code, alpha, scale and key, each behind a plain getter and setter.
 * clone returns a field-by-field copy whose matrix array is its own, so editing the copy's matrix
 * values leaves the source untouched.
 */
package models;

import java.io.Serializable;

/** One image sticker of a card (JSON item of EditedCardData.drawableData); a bean so Kotlin may use both property and accessor forms. */
public class DrawableStickerData implements Serializable, Cloneable {
    private int stickerId;
    private String path = "";
    private boolean isResource;
    private float positionX, positionY, rotation;
    private int width, height;
    /**
     * Starts as nine zeros rather than null; setMatrixValues may replace it with any array or with
     * null, and clone skips the copy when it is null.
     */
    private float[] matrixValues = new float[9];
    private String colorCode;
    /**
     * A new sticker reports alpha 255 and scale 1 until a setter changes them.
     */
    private int alpha = 255;
    private float scale = 1f;
    private String key;

    public int getStickerId() { return stickerId; }
    public void setStickerId(int v) { stickerId = v; }
    public String getPath() { return path; }
    public void setPath(String v) { path = v; }
    public boolean isResource() { return isResource; }
    public void setResource(boolean v) { isResource = v; }
    public float getPositionX() { return positionX; }
    public void setPositionX(float v) { positionX = v; }
    public float getPositionY() { return positionY; }
    public void setPositionY(float v) { positionY = v; }
    public float getRotation() { return rotation; }
    public void setRotation(float v) { rotation = v; }
    public int getWidth() { return width; }
    public void setWidth(int v) { width = v; }
    public int getHeight() { return height; }
    public void setHeight(int v) { height = v; }
    public float[] getMatrixValues() { return matrixValues; }
    public void setMatrixValues(float[] v) { matrixValues = v; }
    public String getColorCode() { return colorCode; }
    public void setColorCode(String v) { colorCode = v; }
    public int getAlpha() { return alpha; }
    public void setAlpha(int v) { alpha = v; }
    public float getScale() { return scale; }
    public void setScale(float v) { scale = v; }
    public String getKey() { return key; }
    public void setKey(String v) { key = v; }

    @Override
    public DrawableStickerData clone() throws CloneNotSupportedException {
        // super.clone copies every field shallowly, so without the next line both objects would
        // share one matrix array.
        DrawableStickerData copy = (DrawableStickerData) super.clone();
        if (matrixValues != null) copy.matrixValues = matrixValues.clone();
        return copy;
    }
}
