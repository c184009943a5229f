/*
 * Encodes text as a QR code through ZXing and converts the module matrix into black and white ARGB
 * pixels. Encoding failures are logged and turned into a null bitmap.
 */
package com.pritatix.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

import static com.pritatix.utils.LogUtils.LOGE;

public class QRCodeUtils {

    private static final String TAG = "QRCodeUtils";

    /**
     * A black-on-white QR code of size x size pixels with a quiet zone of margin modules, or null
     * when the data cannot be encoded.
     */
    public static Bitmap generateBitmapFromRawData(String data, int size, int margin) {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // Without UTF-8, characters outside the encoder's default character set would not survive
        // encoding.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, margin);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, size, size, hints);
            // The bitmap takes its dimensions from the matrix, which can be larger than size when
            // the code needs more room.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are stored row by row: with width 200, module (3, 2) lands at index
                    // 403.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            LOGE(TAG, "Cannot encode " + data, e);
            return null;
        }
    }
}
