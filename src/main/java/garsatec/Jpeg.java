/*
 * Encodes packed RGB rows as a baseline JPEG through javax.imageio, at a quality from 0 to 100.
 */
package garsatec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** JPEG out of RGB bytes. */
final class Jpeg {
    private Jpeg() {}

    /** rgb holds w*h pixels, three bytes each, top row first. */
    static byte[] encode(byte[] rgb, int w, int h, int quality) throws IOException {
        // TYPE_INT_RGB has no alpha, so each pixel is packed as 0xRRGGBB. rgb must hold at least
        // w*h*3 bytes, or the indexing below throws ArrayIndexOutOfBoundsException.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Example: in a 4-wide image, pixel (2,1) starts at byte (1*4+2)*3 = 18. The &
                // 0xff turns Java's signed bytes into 0..255 before shifting, so 0xC8 stays 200
                // rather than -56.
                int i = (y * w + x) * 3;
                row[x] = (rgb[i] & 0xff) << 16 | (rgb[i + 1] & 0xff) << 8 | (rgb[i + 2] & 0xff);
            }
            // Only one row-sized int buffer is reused, and it is copied into the image row by row.
            img.setRGB(0, y, w, 1, row, 0, w);
        }
        // next() throws NoSuchElementException if no JPEG writer is registered.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // MODE_EXPLICIT is needed for the quality to take effect. The value is clamped first, so
        // 150 becomes 1.0 and -5 becomes 0.0.
        param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            // The writer is disposed even when writing throws. The stream is already closed by
            // then, because try-with-resources closes it before finally runs.
            writer.dispose();
        }
        return out.toByteArray();
    }
}
