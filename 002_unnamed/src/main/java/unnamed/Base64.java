package unnamed;

/**
 * Decodes standard Base64 using the alphabet A–Z, a–z, 0–9, '+' and '/'.
 */
public final class Base64
{
    private static byte[] decodeTable;
    private static byte[] encodeTable;
    
    public static byte[] decode(final byte[] array) {
        if (array.length == 0) {
            return new byte[0];
        }
        // The input length must be a multiple of 4, and n is the number of 4-character groups.
        final int n = array.length / 4;
        byte[] array2 = null;
        int index2 = 0;
        int index3 = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int length = array.length;
        // Trailing '=' characters only shrink the output size. An input made only of '=' gives an
        // empty array.
        while (array[length - 1] == 61) {
            if (--length == 0) {
                return new byte[0];
            }
        }
        // The output size is the trimmed length minus one per group. Eight characters ending in
        // "==" give 6 − 2 = 4 bytes.
        final byte[] array3 = new byte[length - n];
        for (int i = 0; i < n; ++i) {
            final int n8 = i * 4 + 0;
            final int n9 = i * 4 + 1;
            final int n10 = i * 4 + 2;
            final int n11 = i * 4 + 3;
            final byte b = array[n8];
            final byte b2 = array[n9];
            final byte b3 = array[n10];
            final byte b4 = array[n11];
            final byte b5 = Base64.decodeTable[b];
            final byte b6 = Base64.decodeTable[b2];
            if (b3 != 61 && b4 != 61) {
                final byte b7 = Base64.decodeTable[b3];
                final byte b8 = Base64.decodeTable[b4];
                // Each group packs four 6-bit values into three bytes, and the byte casts drop the
                // higher bits.
                array3[n7] = (byte)(b5 << 2 | b6 >> 4);
                array3[n7 + 1] = (byte)((b6 & 0xF) << 4 | (b7 >> 2 & 0xF));
                array3[n7 + 2] = (byte)(b7 << 6 | b8);
            }
            else if (b3 == 61) {
                array3[n7] = (byte)(b5 << 2 | b6 >> 4);
            }
            else if (b4 == 61) {
                final byte b9 = Base64.decodeTable[b3];
                array3[n7] = (byte)(b5 << 2 | b6 >> 4);
                array3[n7 + 1] = (byte)((b6 & 0xF) << 4 | (b9 >> 2 & 0xF));
            }
            // The index always advances by 3. Only the last group can be short, so the array size
            // still fits.
            n7 += 3;
        }
        return array3;
    }
    
    static {
        // Characters outside the alphabet map to -1.
        Base64.decodeTable = new byte[255];
        Base64.encodeTable = new byte[64];
        for (int i = 0; i < Base64.decodeTable.length; ++i) {
            Base64.decodeTable[i] = -1;
        }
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
