package com.peldetor.id.owner.utils;

/**
 * Text layout helpers for the receipt printer, whose lines are a fixed number of characters wide, and the ESC/POS
 * commands it takes besides text.
 */
public class PrintUtils {

    /** ESC/POS GS V 66 0: feeds to the cutter and cuts the paper. */
    public static final byte[] CUT = {0x1D, 0x56, 0x42, 0x00};
    /** ESC/POS ESC p 0 25 250: a pulse on pin 2, which opens the cash drawer. */
    public static final byte[] DRAWER_KICK = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};

    /**
     * The ESC/POS raster image command (GS v 0) for a 1-bit BMP as BitmapConvertor writes it (bottom-up rows padded to
     * 4 bytes, palette index 0 black): rows top-down, a set bit prints a black dot.
     */
    public static byte[] rasterImage(byte[] bmp) {
        int offset = readInt(bmp, 10), width = readInt(bmp, 18), height = readInt(bmp, 22);
        int rowSize = ((width + 31) / 32) * 4, bytes = (width + 7) / 8;
        byte[] out = new byte[8 + bytes * height];
        byte[] head = {0x1D, 0x76, 0x30, 0x00, (byte) bytes, (byte) (bytes >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(head, 0, out, 0, 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < bytes; x++) {
                int bits = ~bmp[offset + (height - 1 - y) * rowSize + x] & 0xFF;
                if (x == bytes - 1 && width % 8 != 0) bits &= 0xFF << (8 - width % 8);
                out[8 + y * bytes + x] = (byte) bits;
            }
        }
        return out;
    }

    private static int readInt(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }

    /** A rule of '=' as wide as the line. */
    public static String doubleLine(int charLength) {
        return repeat('=', charLength);
    }

    /** The text centred in a line of charLength characters, padded with spaces on both sides; longer text is cut. */
    public static String center(String text, int charLength) {
        if (text.length() >= charLength) {
            return text.substring(0, Math.max(0, charLength));
        }
        int left = (charLength - text.length()) / 2;
        return repeat(' ', left) + text + repeat(' ', charLength - text.length() - left);
    }

    /** The left text and the right text on one line of charLength characters; the left text is cut to leave room. */
    public static String leftRight(String left, String right, int charLength) {
        int room = Math.max(0, charLength - right.length() - 1);
        if (left.length() > room) {
            left = left.substring(0, room);
        }
        return left + repeat(' ', Math.max(1, charLength - left.length() - right.length())) + right;
    }

    private static String repeat(char c, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(c);
        }
        return builder.toString();
    }
}
