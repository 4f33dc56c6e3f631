/*
 * Turns an Android bitmap into cursor data in the layout of device-independent bitmaps and packs
 * it into a cursor stream command with its hotspot. The command carries a 32-bit colour image and
 * a 1-bit AND mask, each preceded by its own 40-byte BITMAPINFOHEADER. Both images are written
 * bottom-up, so the first bitmap row lands at the end of each array. createCursorCommand is the
 * entry point, and the other static methods each build one part of the command from the same
 * bitmap.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CursorImageEncoder {
    private final Placeholder placeholder = null;

    /**
     * Holds the values of a BITMAPINFOHEADER; instances are only made by createBitmapInfoHeader.
     */
    static class BitmapInfoHeader {
        public int size;
        public int compression;
        public int imageSize;
        public int obsoletedXPixelsPerMeter;
        public int obsoletedYPixelsPerMeter;
        public int obsoletedColorsUsed;
        public int obsoletedColorsImportant;
        public int width;
        public int height;
        public short planes;
        public short bitCount;

        private BitmapInfoHeader() {

        }

        /**
         * Writes the fields in the header's wire order, not their declaration order: nine ints and
         * two shorts come to exactly 40 bytes.
         */
        public final byte[] toBytes() {
            byte[] bytes = new byte[40];
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // Device-independent bitmap headers are little-endian.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(this.size);
            buffer.putInt(this.width);
            buffer.putInt(this.height);
            buffer.putShort(this.planes);
            buffer.putShort(this.bitCount);
            buffer.putInt(this.compression);
            buffer.putInt(this.imageSize);
            buffer.putInt(this.obsoletedXPixelsPerMeter);
            buffer.putInt(this.obsoletedYPixelsPerMeter);
            buffer.putInt(this.obsoletedColorsUsed);
            buffer.putInt(this.obsoletedColorsImportant);
            return bytes;
        }
    }

    public static byte[] createBitmapInfoHeader(int width, int height, short bitCount) {
        CursorImageEncoder.BitmapInfoHeader infoHeader = new CursorImageEncoder.BitmapInfoHeader();
        infoHeader.size = 40;
        infoHeader.width = width;
        infoHeader.height = height;
        infoHeader.planes = 1;
        infoHeader.bitCount = bitCount;
        infoHeader.compression = 0;
        // Rounds the bits in one row up to a multiple of 32, because multiplication binds tighter
        // than addition and addition binds tighter than the mask. For example, width 20 at 1 bit
        // gives 20 + 31 = 51, which masks to 32 bits; width 20 at 32 bits gives 671, which masks
        // to 640 bits.
        int padding = bitCount * width + 31 & -32;
        // Converts the padded row from bits to bytes and multiplies by the row count. For a 20 by
        // 20 mask this is 4 bytes per row, so 80 bytes in total; for 32-bit colour it is 80 bytes
        // per row, so 1600 bytes.
        infoHeader.imageSize = (padding >> 3) * height;
        infoHeader.obsoletedXPixelsPerMeter = 0;
        infoHeader.obsoletedYPixelsPerMeter = 0;
        infoHeader.obsoletedColorsUsed = 0;
        infoHeader.obsoletedColorsImportant = 0;
        byte[] result = infoHeader.toBytes();
        return result;
    }

    /**
     * Builds the 1-bit AND mask, packing pixels most significant bit first. A bit ends up 1 only
     * for pixels with alpha exactly 0, and any partly opaque pixel gets 0.
     */
    public static byte[] createAndMask(Bitmap cursorBitMap) {
        int w = cursorBitMap.getWidth();
        int h = cursorBitMap.getHeight();
        int pixelsSize = w * h;
        int[] pixels = new int[pixelsSize];
        cursorBitMap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each row takes the same padded byte count as the 1-bit header computes. Padding bytes
        // past the last pixel stay 0; at width 20, three bytes are written per row and the fourth
        // stays 0.
        byte[] result = new byte[((w + 31 & -32) >> 3) * h];
        int pixelPos = 0;
        byte maskByte;
        for (int y = 0; y < h; ++y) {
            // Bottom-up order: source row 0 is written to the last row of the result.
            int resultPos = ((w + 31 & -32) >> 3) * (h - 1 - y);
            maskByte = 0;
            int maskOffset = 0;

            for (int x = 0; x < w; maskOffset %= 8) {
                byte pixelByte = (byte) Color.alpha(pixels[pixelPos++]);
                if (pixelByte != 0) {
                    // A pixel with nonzero alpha sets its bit here, and the byte is inverted when
                    // stored. As a result, opaque pixels end up 0 in the AND mask and fully
                    // transparent pixels end up 1.
                    maskByte = (byte) (maskByte | 1 << 7 - maskOffset);
                }

                ++maskOffset;
                if (maskOffset == 8) {
                    // Stores each full group of 8 pixels, inverted, and starts a new byte.
                    result[resultPos++] = (byte) (~maskByte);
                    maskOffset = 0;
                    maskByte = 0;
                }

                ++x;
            }

            // Flushes a partial last byte when the width is not a multiple of 8. Its unused low
            // bits were 0, so after inversion they become 1. At width 20 the last byte holds 4
            // pixel bits followed by four 1 bits.
            if (maskOffset != 0) {
                result[resultPos++] = (byte) (~maskByte);
            }
        }

        return result;
    }

    public static byte[] createColorData(Bitmap cursorBitMap) {
        int w = cursorBitMap.getWidth();
        int h = cursorBitMap.getHeight();
        int pixelsSize = w * h;
        int[] pixels = new int[pixelsSize];
        cursorBitMap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pixel takes 4 bytes in B, G, R, A order, as 32-bit bitmap pixels are stored, rows
        // bottom-up with no padding. This matches the 32-bit header, whose rows are always
        // multiples of 4 bytes.
        byte[] result = new byte[pixelsSize * 4];
        int pixelPos = 0;


        for (int y = 0; y < h; ++y) {
            // Bottom-up row start for the colour data: each row is exactly 4 times the width in
            // bytes, with no padding needed.
            int resultPos = 4 * w * (h - 1 - y);

            for (int x = 0; x < w; ++x) {
                int pixel = pixels[pixelPos++];
                result[resultPos++] = (byte) (Color.blue(pixel));
                result[resultPos++] = (byte) (Color.green(pixel));
                result[resultPos++] = (byte) (Color.red(pixel));
                result[resultPos++] = (byte) (Color.alpha(pixel));
            }
        }

        return result;
    }

    /**
     * Builds the mask and colour data from the same bitmap. Each data field is paired with a
     * header of matching size: 32 bits per pixel for the colour data and 1 bit per pixel for the
     * mask. The hotspot coordinates are stored unchanged.
     */
    public static StreamCommand createCursorCommand(Bitmap cursorBitMap, int xHotSpot, int yHotSpot) {
        StreamCommand cursorCommand = new StreamCommand(CommandContext.TVCmdCursor);
        byte[] colorData = createColorData(cursorBitMap);
        byte[] maskData = createAndMask(cursorBitMap);
        cursorCommand.put(CommandContext.CursorField.Color, colorData);
        cursorCommand.put(CommandContext.CursorField.ColorInfo, createBitmapInfoHeader(cursorBitMap.getWidth(), cursorBitMap.getHeight(), (short) 32));
        cursorCommand.put(CommandContext.CursorField.Mask, maskData);
        cursorCommand.put(CommandContext.CursorField.MaskInfo, createBitmapInfoHeader(cursorBitMap.getWidth(), cursorBitMap.getHeight(), (short) 1));
        cursorCommand.put(CommandContext.CursorField.XHotSpot, xHotSpot);
        cursorCommand.put(CommandContext.CursorField.YHotSpot, yHotSpot);
        return cursorCommand;
    }
}
