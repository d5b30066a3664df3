package jp.co.belbefen.mx_03.model;

import android.graphics.Rect;

/**
 * One entry of the drawing screen's undo history, with the state it leaves behind. Types: 0 the
 * loaded image, 2 a rotation by -90 degrees, 3 a contrast change, 4 a crop, 5 a stroke, 6 a photo
 * mode switch.
 */
public class EditOperation {
    private final int type;
    private final int rotation;
    private final Rect previousTrimRect;
    private final Rect trimRect;
    private final int contrastFrom;
    private final int contrastTo;
    private final boolean photoMode;

    /**
     * The loaded image, width x height and not yet edited.
     */
    public EditOperation(int width, int height) {
        this(0, null, new Rect(0, 0, width, height), 0, 3, 3, false);
    }

    public EditOperation(int type, int rotation, Rect rect, int contrast, boolean photoMode) {
        this(type, rect, rect, rotation, contrast, contrast, photoMode);
    }

    /**
     * A contrast change (type 3) from contrastFrom to contrastTo.
     */
    public EditOperation(int type, Rect rect, int rotation, int contrastFrom, int contrastTo, boolean photoMode) {
        this(type, rect, rect, rotation, contrastFrom, contrastTo, photoMode);
    }

    /**
     * A crop (type 4) from previousRect to rect, both in pixels of the uncropped image.
     */
    public EditOperation(int type, Rect previousRect, Rect rect, int rotation, int contrast, boolean photoMode) {
        this(type, previousRect, rect, rotation, contrast, contrast, photoMode);
    }

    private EditOperation(int type, Rect previousRect, Rect rect, int rotation, int contrastFrom, int contrastTo,
                          boolean photoMode) {
        this.type = type;
        this.previousTrimRect = previousRect;
        this.trimRect = rect;
        this.rotation = rotation;
        this.contrastFrom = contrastFrom;
        this.contrastTo = contrastTo;
        this.photoMode = photoMode;
    }

    public int getType() {
        return type;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * The rotation this entry replaced. A rotation entry turned by -90 from it, wrapping at -360:
     * -90 replaced 0, and 0 replaced -270.
     */
    public int getPreviousRotation() {
        if (type != 2) {
            return rotation;
        }
        int previous = rotation + 90;
        return previous > 0 ? previous - 360 : previous;
    }

    public Rect getTrimRect() {
        return trimRect;
    }

    public Rect getPreviousTrimRect() {
        return previousTrimRect;
    }

    public int getContrastFrom() {
        return contrastFrom;
    }

    public int getContrastTo() {
        return contrastTo;
    }

    public boolean getPhotoMode() {
        return photoMode;
    }

    /**
     * The photo mode this entry replaced: a photo mode switch turned it over.
     */
    public boolean getPreviousPhotoMode() {
        return type == 6 ? !photoMode : photoMode;
    }
}
