/*
 * Decodes standard Base64 bytes (A–Z, a–z, 0–9, '+' and '/', with '=' padding) into raw bytes,
 * using a lookup table built once in the static initializer. The table maps each alphabet byte to
 * its 6-bit value and leaves every other entry at -1.
 */
package unnamed;

public final class Base64
{
    private static byte[] decodeTable;
    private static byte[] encodeTable;
    
    public static byte[] decode(final byte[] input) {
        if (input.length == 0) {
            return new byte[0];
        }
        // The input length must be a multiple of 4, and groups is the number of 4-character groups.
        final int groups = input.length / 4;
        int pos = 0;
        int length = input.length;
        // Trailing '=' (61) padding is dropped from the counted length, and input made only of '='
        // yields an empty array.
        while (input[length - 1] == 61) {
            if (--length == 0) {
                return new byte[0];
            }
        }
        // Each group yields three bytes, less one per padding character. For "TWE=", groups is 1
        // and the trimmed length is 3, so output holds 3 - 1 = 2 bytes.
        final byte[] output = new byte[length - groups];
        for (int i = 0; i < groups; ++i) {
            final byte c0 = input[i * 4 + 0];
            final byte c1 = input[i * 4 + 1];
            final byte c2 = input[i * 4 + 2];
            final byte c3 = input[i * 4 + 3];
            final byte v0 = Base64.decodeTable[c0];
            final byte v1 = Base64.decodeTable[c1];
            if (c2 != 61 && c3 != 61) {
                final byte v2 = Base64.decodeTable[c2];
                final byte v3 = Base64.decodeTable[c3];
                // Four 6-bit values pack into three bytes: all of v0 and the top 2 bits of v1,
                // then the low 4 bits of v1 and the top 4 of v2, then the low 2 bits of v2 and all
                // of v3.
                output[pos] = (byte)(v0 << 2 | v1 >> 4);
                output[pos + 1] = (byte)((v1 & 0xF) << 4 | (v2 >> 2 & 0xF));
                output[pos + 2] = (byte)(v2 << 6 | v3);
            }
            else if (c2 == 61) {
                // A '=' in the third position means the group carries one byte, and a '=' only in
                // the fourth means two.
                output[pos] = (byte)(v0 << 2 | v1 >> 4);
            }
            else if (c3 == 61) {
                final byte v2 = Base64.decodeTable[c2];
                output[pos] = (byte)(v0 << 2 | v1 >> 4);
                output[pos + 1] = (byte)((v1 & 0xF) << 4 | (v2 >> 2 & 0xF));
            }
            pos += 3;
        }
        return output;
    }
    
    static {
        Base64.decodeTable = new byte[255];
        Base64.encodeTable = new byte[64];
        for (int i = 0; i < Base64.decodeTable.length; ++i) {
            Base64.decodeTable[i] = -1;
        }
        // The index is the ASCII code: 65–90 ('A'–'Z') map to 0–25, 97–122 to 26–51, 48–57 to
        // 52–61, '+' (43) to 62 and '/' (47) to 63.
        for (int j = 65; j <= 90; ++j) {
            Base64.decodeTable[j] = (byte)(j - 65 + 0);
        }
        for (int k = 97; k <= 122; ++k) {
            Base64.decodeTable[k] = (byte)(k - 97 + 26);
        }
        for (int l = 48; l <= 57; ++l) {
            Base64.decodeTable[l] = (byte)(l - 48 + 52);
        }
        Base64.decodeTable[43] = 62;
        Base64.decodeTable[47] = 63;
        // encodeTable holds the reverse mapping, from 6-bit value to alphabet byte.
        for (int n = 0; n <= 25; ++n) {
            Base64.encodeTable[0 + n] = (byte)(65 + n);
        }
        for (int n2 = 0, n3 = 26; n3 <= 51; ++n3, ++n2) {
            Base64.encodeTable[n3] = (byte)(97 + n2);
        }
        for (int n4 = 0, n5 = 52; n5 <= 61; ++n5, ++n4) {
            Base64.encodeTable[n5] = (byte)(48 + n4);
        }
        Base64.encodeTable[62] = 43;
        Base64.encodeTable[63] = 47;
    }
}
