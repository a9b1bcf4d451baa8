/*
 * Converts between byte arrays and uppercase hexadecimal text, decodes a file of hex characters
 * into a binary file, and packs an int into four little-endian bytes and back.
 */
package app.messenger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class HexUtils {
    private static final String HEXES = "0123456789ABCDEF";

    /**
     * Null gives null and an odd length throws. Each character pair is parsed in base 16 and
     * narrowed to a byte, so "0aFF" gives {0x0A, -1}. A non-hex pair makes parseShort throw
     * NumberFormatException.
     */
    public static byte[] fromHex(String hex) {
        if (hex == null) {
            return null;
        } else if (hex.length() % 2 == 1) {
            throw new IllegalArgumentException("For input string: \"" + hex + "\"");
        } else {
            byte[] bytes = new byte[hex.length() / 2];

            for(int i = 0; i < bytes.length; ++i) {
                bytes[i] = (byte)Short.parseShort(hex.substring(2 * i, 2 * i + 2), 16);
            }

            return bytes;
        }
    }

    /**
     * Each byte becomes two uppercase digits. The & 15 mask removes sign extension, so byte -1
     * gives "FF" and 10 gives "0A". An empty array gives "".
     */
    public static String toHex(byte[] raw) {
        if (raw == null) {
            return null;
        } else {
            StringBuffer hex = new StringBuffer();
            byte[] bytes = raw;
            int length = raw.length;

            for(int i = 0; i < length; ++i) {
                byte b = bytes[i];
                hex.append(HEXES.charAt(b >> 4 & 15));
                hex.append(HEXES.charAt(b & 15));
            }

            return hex.toString();
        }
    }

    /**
     * Every read that does not hit end of stream writes exactly one byte built from buffer[0] and
     * buffer[1]. With a two-char buffer, the characters 'A' and 'F' produce 0xAF.
     */
    public static void decodeHexFile(File in, File out, char[] buffer) throws IOException {
        BufferedReader reader = null;
        BufferedOutputStream os = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(in)), 8192);
            os = new BufferedOutputStream(new FileOutputStream(out));

            while(reader.read(buffer) != -1) {
                os.write((Character.digit(buffer[0], 16) << 4) + Character.digit(buffer[1], 16));
            }

            os.flush();
        } finally {
            if (reader != null) {
                reader.close();
            }

            if (os != null) {
                os.close();
            }

        }

    }

    /**
     * Little-endian, with b[0] as the lowest byte. The array needs at least four elements, and
     * {0x01, 0x02, 0x00, 0x00} gives 513.
     */
    public static int bytesToInt(byte[] b) {
        return b[0] & 255 | (b[1] & 255) << 8 | (b[2] & 255) << 16 | (b[3] & 255) << 24;
    }

    /**
     * The inverse of bytesToInt: 513 gives {1, 2, 0, 0}. The unsigned shift takes the top byte.
     */
    public static byte[] intToBytes(int a) {
        byte[] ret = new byte[]{(byte)(a & 255), (byte)(a >> 8 & 255), (byte)(a >> 16 & 255), (byte)(a >>> 24)};
        return ret;
    }
}
