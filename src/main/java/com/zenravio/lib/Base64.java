package com.zenravio.lib;

/**
 *
 * BASE64 解码
 */
public final class Base64 {

    /**
     * The trailing '=' is listed only so the loop below can stop one short of it; just the first
     * 64 characters get decode values.
     */
    private static final char[] base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
    private static byte[] decode_table = new byte[256];

    static {
        int i;
        int len;

        // Decode table; '=' is padding and stays unmapped
        for (i = 0; i < 256; ++i) {
            Base64.decode_table[i] = -1;
        }
        for (len = Base64.base64.length - 1, i = 0; i < len; ++i) {
            Base64.decode_table[Base64.base64[i]] = (byte) i;
        }
    }

    /**
     * Returns an array of bytes containing decoded from BASE64 notation
     * characters stored in given array.
     *
     * @param input char array, presumably containing BASE64 encoded characters.
     * @return buffer new containing requested data
     */
    public static byte[] decode(char[] input) {

        int read; // current read pointer position
        int write = 0; // current write pointer position

        // decode characters
        int accum = 0, bits = 0;

        // Three bytes per four characters, less one per trailing '=': "TWE=" gives 3 - 1 = 2
        // bytes, and an 8-character input ending "==" gives 6 - 2 = 4.
        byte[] buffer = new byte[(((input.length + 3) / 4) * 3) - ((input.length > 0 && input[input.length - 1] == '=') ? 1 : 0)
                - ((input.length > 1 && input[input.length - 2] == '=') ? 1 : 0)];

        for (read = 0; read < input.length; ++read) {
            // try to decode byte
            byte decoded = Base64.decode_table[input[read] & 0xFF];
            // if decoded, append to buffer
            if (decoded >= 0) {
                // Six bits are gathered per character; once eight or more are pending, the top
                // eight are written and dropped from the count. bits therefore stays below 14, and
                // the high bits shifted out of the int are never read again.
                accum <<= 6;
                accum |= decoded;
                bits += 6;
                if (bits >= 8) {
                    buffer[write++] = (byte) (accum >> (bits -= 8));
                }
            }
        }

        // Skipped characters still count in the size computed above, and so does a length that is
        // not a multiple of four, so such input ends here with an Error.
        if (write != buffer.length) {
            throw new Error("miscalculated data length!");
        }

        return buffer;
    }
}
