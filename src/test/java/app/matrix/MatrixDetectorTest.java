/*
 * Encodes a string as a square Data Matrix twice with ZXing's writer, once at its bare size and
 * once on a 200 by 200 image. MatrixDetector must find the symbol in the image and sample exactly
 * the bare matrix back, and RectangleDetector must report the same corner points as ZXing's
 * WhiteRectangleDetector.
 */
package app.matrix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.detect.RectangleDetector;
import app.qrcode.Version;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.WhiteRectangleDetector;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.util.Map;

import org.junit.Test;

public class MatrixDetectorTest {

    @Test
    public void symbolFromZxingsWriterIsFoundAndSampledToItsBits() throws Exception {
        DataMatrixWriter writer = new DataMatrixWriter();
        Map<EncodeHintType, ?> square = Map.of(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
        // Width and height 0 give the bare symbol, one bit per module.
        BitMatrix symbol = writer.encode("Valvodex 2024", BarcodeFormat.DATA_MATRIX, 0, 0, square);
        // the same 16x16 symbol, 12 pixels a module, on a white margin
        BitMatrix image = writer.encode("Valvodex 2024", BarcodeFormat.DATA_MATRIX, 200, 200, square);

        BitMatrix bits = new MatrixDetector(image).detect().getBits();

        // BitMatrix equality compares size and every bit, so one wrongly sampled module fails.
        assertEquals(symbol, bits);
        // The 16 by 16 size maps to version 4.
        assertEquals(4, Version.getVersionForDimensions(bits.getWidth(), bits.getHeight()).getVersionNumber());
        // 16 modules of 12 pixels take 192 of 200, so each side has a 4-pixel white margin.
        assertArrayEquals(new WhiteRectangleDetector(image).detect(), new RectangleDetector(image).detect());
    }
}
