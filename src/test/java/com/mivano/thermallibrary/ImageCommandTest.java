/*
 * Checks the byte streams that ImageCommand builds from pictures whose black dots are known,
 * mostly made by leftBlack, and from text rendered as a caller would. GS v 0 output is expected as
 * one 8-byte header per pixel row: 1d 76 30 0, the width in bytes as two bytes, then a height of
 * 1, followed by that row's dots packed eight to a byte with the leftmost dot in the top bit. ESC
 * * output is expected as vertical bands framed by line-spacing commands. Each test compares exact
 * bytes or lengths, so a layout change fails here first.
 */
package com.mivano.thermallibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The encoders on pictures whose dots are known, and on text as a caller renders it. */
@RunWith(RobolectricTestRunner.class)
public class ImageCommandTest {

    /** A white picture whose first blackColumns columns are black. */
    private static Bitmap leftBlack(int width, int height, int blackColumns) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Erasing to white first means only the chosen columns give dots.
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < blackColumns; x++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        return bitmap;
    }

    @Test
    public void textIsRenderedAndPrintedAsOneGsV0RowPerPixelRow() {
        Bitmap text = ImageCommand.bitmapFromText(28, "Hello 123", 384, 1);
        assertEquals(384, text.getWidth());
        // The bottom-right pixel stays white, so the text does not fill the whole canvas.
        assertEquals(Color.WHITE, text.getPixel(383, text.getHeight() - 1));

        byte[] rows = ImageCommand.print1D76TextImage(text, 384);
        // Each row is 8 header bytes plus 384 / 8 = 48 dot bytes, so 56 bytes per pixel row.
        int rowSize = 8 + 384 / 8;
        assertEquals(text.getHeight() * rowSize, rows.length);
        int dots = 0;
        for (int row = 0; row < text.getHeight(); row++) {
            assertArrayEquals(new byte[]{0x1d, 0x76, 0x30, 0, 48, 0, 1, 0},
                    Arrays.copyOfRange(rows, row * rowSize, row * rowSize + 8));
            for (int i = row * rowSize + 8; i < (row + 1) * rowSize; i++) {
                dots += Integer.bitCount(rows[i] & 0xFF);
            }
        }
        // Counts the set bits over all rows to show the rendered text actually produced black
        // dots.
        assertTrue("text gives dots", dots > 50);
    }

    @Test
    public void gsV0RowsHoldDotsWhereThePictureIsBlack() {
        // Three black columns in a 16-dot row give the bits 1110 0000 = 0xE0 in the first byte and
        // 0 in the second. The width field is 2 bytes.
        byte[] row = {0x1d, 0x76, 0x30, 0, 2, 0, 1, 0, (byte) 0xE0, 0};
        byte[] twoRows = new byte[20];
        System.arraycopy(row, 0, twoRows, 0, 10);
        System.arraycopy(row, 0, twoRows, 10, 10);
        assertArrayEquals(twoRows, ImageCommand.print1D76TextImage(leftBlack(16, 2, 3), 16));
        assertArrayEquals(twoRows, ImageCommand.print1D76(leftBlack(16, 2, 3), 16));
        // Wider than asked: scaled down to the width, floored to whole bytes.
        assertEquals(2 * (8 + 1), ImageCommand.print1D76(leftBlack(20, 4, 3), 10).length);
    }

    @Test
    public void print1D76CapsTheWidthAt576Dots() {
        // 1152 asked dots are capped at 576, which is 72 bytes per row. The test expects five rows
        // of 8 + 72 bytes.
        byte[] rows = ImageCommand.Print_1D76(leftBlack(100, 10, 50), 1152, 10);
        assertEquals(5 * (8 + 72), rows.length);
        assertArrayEquals(new byte[]{0x1d, 0x76, 0x30, 0, 72, 0, 1, 0}, Arrays.copyOf(rows, 8));
    }

    @Test
    public void escStarBandsCarryColumnsTopDotInBitSeven() {
        // The picture is all white except the top-left dot, so exactly one bit must appear.
        Bitmap dot = leftBlack(16, 48, 0);
        dot.setPixel(0, 0, Color.BLACK);
        byte[] bands = ImageCommand.print_1b2a(dot, 16);
        // A 24-dot band is a 5-byte ESC * 33 nL nH header, then 16 columns of 3 bytes each, then a
        // line feed. That totals 54 bytes; two bands plus ESC 3 24 (3 bytes) and ESC 2 (2 bytes)
        // make 113.
        int band = 16 * 3 + 6;
        assertEquals(2 * band + 5, bands.length);
        // Line spacing is set to the band height, each band ends in a line feed, and the default
        // spacing comes back at the end.
        assertArrayEquals(new byte[]{0x1b, 0x33, 24, 0x1b, 0x2a, 0x21, 16, 0, (byte) 0x80, 0, 0, 0},
                Arrays.copyOf(bands, 12));
        // The byte before the second band's ESC is the first band's line feed.
        assertEquals(0x0a, bands[3 + band - 1]);
        assertEquals(0x1b, bands[3 + band]);
        assertArrayEquals(new byte[]{0x0a, 0x1b, 0x32}, Arrays.copyOfRange(bands, bands.length - 3, bands.length));

        // In mode 1 each column takes one byte, so four black columns give four 0xFF bytes. For
        // this 24-row picture the test expects a single band: 16 + 6 + 5 = 27 bytes.
        byte[] bands8 = ImageCommand.print_1b2a_8(leftBlack(16, 24, 4), 16);
        assertEquals(16 + 6 + 5, bands8.length);
        assertArrayEquals(new byte[]{0x1b, 0x33, 24, 0x1b, 0x2a, 0x01, 16, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0},
                Arrays.copyOf(bands8, 13));
        assertArrayEquals(new byte[]{0x0a, 0x1b, 0x32}, Arrays.copyOfRange(bands8, 24, 27));
    }

    @Test
    public void escStarBandsOfAnImageShorterThanOneBandGiveOneBand() {
        // Ten rows still produce a full 24-dot band, with missing rows left blank.
        assertEquals(16 * 3 + 6 + 5, ImageCommand.print_1b2a(leftBlack(16, 10, 4), 16).length);
        assertEquals(16 + 6 + 5, ImageCommand.print_1b2a_8(leftBlack(16, 20, 4), 16).length);
    }

    @Test
    public void getBitmapGivesBlackAndWhiteNoWiderThanAskedInWholeBytes() {
        Bitmap colour = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        // A red fill with one blue dot is not black and white.
        colour.eraseColor(Color.rgb(200, 40, 40));
        colour.setPixel(5, 5, Color.BLUE);
        assertFalse(ImageCommand.isBlackWhiteBitmap(colour));

        Bitmap printable = ImageCommand.getBitmap(colour, 60);
        // 60 asked dots floor to 56, a multiple of 8. The height scales by 60 / 100, so 50 rows
        // become 30.
        assertEquals(56, printable.getWidth());
        assertEquals(30, printable.getHeight());
        assertTrue(ImageCommand.isBlackWhiteBitmap(printable));
    }

    @Test
    public void print1D76OfNoPictureGivesTheTextNull() {
        // A null picture yields the bytes of the text "null\n" instead of throwing.
        assertArrayEquals("null\n".getBytes(), ImageCommand.print1D76(null, 384));
    }
}
