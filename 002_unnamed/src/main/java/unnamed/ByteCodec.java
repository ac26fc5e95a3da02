/*
 * Turns a string into bytes whose length is a multiple of 8, either by parsing a "#0x"-prefixed
 * hex literal or by NUL-padding plain text, and turns bytes back into lowercase hex. toBytes is
 * the only caller of encodeBytes and passes a null encoding, so text uses the platform default
 * charset.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class ByteCodec
{
    public static byte[] toBytes(final String s) {
        try {
            return encodeBytes(s, null);
        }
        catch (UnsupportedEncodingException ex) {
            // With a null encoding only the no-argument getBytes runs, which declares no
            // UnsupportedEncodingException, so this branch is not expected to run.
            throw new RuntimeException("ByteEncodings: ASSERT");
        }
    }

    private static byte[] encodeBytes(String s, final String encoding) throws UnsupportedEncodingException {
        // Null or empty input yields null, not an empty array.
        if (s == null || s.length() == 0) {
            return null;
        }
        // The prefix test ignores case and requires an odd total length, so the digits after "#0x"
        // come in pairs; a string failing either test falls through and is encoded as text.
        if (s.toLowerCase().startsWith("#0x") && (s.length() + 1) % 2 == 0) {
            final String hex = s.substring(3, s.length());
            // two digits a byte, so 16 digits to a block of 8 bytes
            if (hex.length() % 16 != 0) {
                throw new RuntimeException("Hex encoded byte data must be manually padded to 8 byte boundaries");
            }
            final byte[] bytes = new byte[hex.length() / 2];
            try {
                for (int i = 0; i < bytes.length; ++i) {
                    // Each byte joins two single-digit parses: "a5" gives 10 shifted left 4 (160)
                    // OR 5, which is 165, stored as (byte) -91.
                    bytes[i] = (byte)((Byte.parseByte(hex.substring(2 * i, 2 * i + 1), 16) << 4) | Byte.parseByte(hex.substring(2 * i + 1, 2 * i + 2), 16));
                }
                return bytes;
            }
            catch (NumberFormatException ex) {
                throw new RuntimeException("Specified hex string '" + hex + "' contains invalid hex chars");
            }
        }
        // pad plain text with NUL characters (one byte each) to a multiple of 8 bytes
        final int byteLength = ((encoding == null) ? s.getBytes() : s.getBytes(encoding)).length;
        if (byteLength % 8 != 0) {
            // For ASCII text "abc", byteLength is 3, so paddedLength is 3 + 8 - 3 = 8 characters,
            // and setLength fills the five new places with NUL.
            final int paddedLength = s.length() + 8 - byteLength % 8;
            final StringBuffer sb = new StringBuffer(paddedLength);
            sb.append(s);
            sb.setLength(paddedLength);
            s = sb.toString();
        }
        return (encoding == null) ? s.getBytes() : s.getBytes(encoding);
    }

    public static String toHex(final byte[] bytes) {
        final StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; ++i) {
            // The high nibble comes first, then the low nibble, each as one lowercase digit, so
            // byte -91 gives "a5" and 5 gives "05".
            sb.append(Integer.toHexString((bytes[i] & 0xF0) >>> 4));
            sb.append(Integer.toHexString(bytes[i] & 0xF));
        }
        return sb.toString();
    }
}
