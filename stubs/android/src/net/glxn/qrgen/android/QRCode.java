/*
 * Builds the QR bitmap with ZXing core alone; unlike QRGen, there are no color, charset,
 * error-correction or hint settings and no file or stream output.
 */
package net.glxn.qrgen.android;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Stand-in for QRGen's Android module (com.github.kenglxn.QRGen:android), which is not served
 * from Maven Central. Only what RegistrationActivity calls is here:
 * QRCode.from(text).withSize(width, height).bitmap(). The encoding is done by ZXing core.
 */
public class QRCode {

    private final String text;
    private int width;
    private int height;

    private QRCode(String text) {
        this.text = text;
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    public QRCode withSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** Black modules on white, width x height pixels. */
    public Bitmap bitmap() {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        } catch (WriterException e) {
            throw new RuntimeException("QR code could not be encoded", e);
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
