/*
 * Turns a string into a square barcode bitmap with ZXing. The constructor keeps the text, the
 * format named by its string and the side length. encodeAsBitmap then renders the resulting
 * BitMatrix pixel by pixel into an ARGB bitmap.
 */
package com.ralvator.master.grandhouse;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Encodes plain text ("TEXT_TYPE") as a black-on-white barcode bitmap of dimension x dimension.
 */
public class QRCodeEncoder {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private int dimension;
    private String contents;
    private BarcodeFormat format;

    public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
        this.dimension = dimension;
        // valueOf throws IllegalArgumentException for a name that is not exactly a BarcodeFormat
        // constant, for example a lowercase name.
        this.format = BarcodeFormat.valueOf(format);
        // only text is encoded; empty text leaves nothing to encode
        if (data != null && data.length() > 0) {
            contents = data;
        }
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        // With null or empty data, contents was never set, so the caller gets null instead of an
        // exception.
        if (contents == null) {
            return null;
        }
        BitMatrix result = new MultiFormatWriter().encode(contents, format, dimension, dimension);
        // The matrix may differ from the requested dimension, so the bitmap takes its size from
        // the matrix.
        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are stored row by row, with module (x, y) at index y * width + x. For a width of
        // 200, the point (3, 2) is index 403.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
