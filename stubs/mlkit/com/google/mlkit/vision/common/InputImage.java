// Stand-in for ML Kit's InputImage (ML Kit's recogniser runs only on Android devices): just the
// members that VinReaderPlugin calls, for the replacement TextRecognizer in this folder.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    public final Bitmap bitmap;
    /** Degrees the picture must be turned clockwise to stand upright. */
    public final int rotation;

    private InputImage(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees % 90 != 0 || rotationDegrees < 0 || rotationDegrees > 270)
            throw new IllegalArgumentException("Invalid rotation. Only 0, 90, 180, 270 are supported.");
        return new InputImage(bitmap, rotationDegrees);
    }
}
