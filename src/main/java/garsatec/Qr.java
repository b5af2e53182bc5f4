/*
 * Encodes text as a QR code at error-correction level M and returns one string per module row,
 * with '1' for dark. Asking for size 0 with margin 0 makes ZXing return the smallest matrix, one
 * module per character. Any failure, such as text too long for a QR code, returns null.
 */
package garsatec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/** QR matrix as 1/0 rows, no margin. */
final class Qr {

    private Qr() {}

    static String[] rows(String text) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 0);
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
            String[] rows = new String[m.getHeight()];
            StringBuilder sb = new StringBuilder(m.getWidth());
            for (int y = 0; y < m.getHeight(); y++) {
                // A single builder is reused and cleared for each row.
                sb.setLength(0);
                for (int x = 0; x < m.getWidth(); x++) sb.append(m.get(x, y) ? '1' : '0');
                rows[y] = sb.toString();
            }
            return rows;
        } catch (Throwable t) { return null; }
    }
}
