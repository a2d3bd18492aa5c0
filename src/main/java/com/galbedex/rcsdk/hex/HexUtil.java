/*
 * Converts between bytes and display text: big-endian splitting of ints and shorts,
 * space-separated uppercase hex strings, a parser for that same layout, and a multi-line dump
 * pairing hex with printable characters. The convenience methods all funnel into bytesToHexRange
 * or toHexDump, and both take each nibble's digit from HEX_DIGITS.
 */
package com.galbedex.rcsdk.hex;

import java.security.InvalidParameterException;

public class HexUtil {
    public static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public HexUtil() {
    }

    public static String toHexString(byte[] buffer) {
        return toHexDump(buffer, 0, buffer.length);
    }

    /**
     * Gives exactly two digits, for example (byte) 0xA5 becomes "A5".
     */
    public static String byteToHex(byte value) {
        return bytesToHex(byteToBytes(value));
    }

    /**
     * Prints eight bytes per line as hex followed by their characters, with bytes at or below 32
     * or at or above 126 shown as dots. A full group is flushed only when a ninth byte arrives, so
     * the last group, full or partial, is written after the loop. Bytes 0x41 0x0A give "41 0A ",
     * then eighteen padding spaces, then "A."; empty input yields twenty-four spaces.
     */
    public static String toHexDump(byte[] buffer, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        byte[] tmp = new byte[8];
        int tmpCount = 0;

        int i;
        for(i = offset; i < offset + length; ++i) {
            if (tmpCount == 8) {
                for(int j = 0; j < 8; ++j) {
                    if (tmp[j] <= 32 || tmp[j] >= 126) {
                        sb.append(".");
                    } else {
                        sb.append(new String(tmp, j, 1));
                    }
                }

                sb.append("\n");
                tmpCount = 0;
            }

            byte b = buffer[i];
            // The byte is sign-extended to int, so the mask is what keeps the high nibble in
            // 0..15; for -1 it gives 15.
            sb.append(HEX_DIGITS[b >>> 4 & 15]);
            sb.append(HEX_DIGITS[b & 15]);
            sb.append(" ");
            tmp[tmpCount] = b;
            ++tmpCount;
        }

        // Pads each missing byte with three spaces so the character column lines up with full
        // lines.
        for(i = 0; i < 8 - tmpCount; ++i) {
            sb.append("   ");
        }

        for(i = 0; i < tmpCount; ++i) {
            if (tmp[i] <= 32 || tmp[i] >= 126) {
                sb.append(".");
            } else {
                sb.append(new String(tmp, i, 1));
            }
        }

        return sb.toString();
    }

    public static String bytesToHex(byte[] buffer) {
        return bytesToHexRange(buffer, 0, buffer.length);
    }

    public static String bytesToHexRange(byte[] buffer, int start, int length) {
        // Each byte takes two digits plus a separator, except the last: 0x1F 0xA0 fills five chars
        // as "1F A0".
        char[] hex = new char[length > 0 ? length * 3 - 1 : 0];
        int index = 0;

        for(int i = start; i < start + length; ++i) {
            if (i > start) {
                hex[index++] = ' ';
            }

            byte b = buffer[i];
            int hn = b >>> 4 & 15;
            hex[index++] = HEX_DIGITS[hn];
            int ln = b & 15;
            hex[index++] = HEX_DIGITS[ln];
        }

        return new String(hex);
    }

    /**
     * 0x1234 gives "00 00 12 34".
     */
    public static String intToHex(int value) {
        return bytesToHex(intToBytes(value));
    }

    public static String shortToHex(short value) {
        return bytesToHex(shortToBytes(value));
    }

    public static byte[] byteToBytes(byte value) {
        return new byte[]{value};
    }

    // Big-endian: most significant byte first.
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte)(value >> 24 & 255), (byte)(value >> 16 & 255), (byte)(value >> 8 & 255), (byte)(value & 255)};
    }

    // Big-endian: most significant byte first.
    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte)(value >> 8 & 255), (byte)(value & 255)};
    }

    /**
     * Accepts either letter case, so 'b' and 'B' both give 11; any other character throws
     * InvalidParameterException.
     */
    public static int hexCharToInt(char c) {
        if (c >= '0' && c <= '9') {
            return c - 48;
        } else if (c >= 'A' && c <= 'F') {
            return c - 65 + 10;
        } else if (c >= 'a' && c <= 'f') {
            return c - 97 + 10;
        } else {
            throw new InvalidParameterException("Invalid hex char '" + c + "'");
        }
    }

    /**
     * Parses the layout bytesToHex writes, a digit pair every three characters; the character
     * between pairs is not inspected. "1F A0" has length 5, so (5 + 1) / 3 gives two bytes.
     */
    public static byte[] hexToBytes(String hexString) {
        int length = hexString.length();
        byte[] buffer = new byte[(length + 1) / 3];

        for(int i = 0; i < length; i += 3) {
            buffer[i / 3] = (byte)(hexCharToInt(hexString.charAt(i)) * 16 + hexCharToInt(hexString.charAt(i + 1)));
        }

        return buffer;
    }
}
