package unnamed;

/**
 * Brings an IMEI to its digits, so the same phone always gives the same text: "35-209900-176148-1"
 * gives "352099001761481". Text without a digit gives null.
 */
public final class ImeiNormalizer {

    public static String normalize(String imei) {
        if (imei == null) return null;

        StringBuffer digits = new StringBuffer(imei.length());
        for (int i = 0; i < imei.length(); i++) {
            char c = imei.charAt(i);
            if (c >= '0' && c <= '9') digits.append(c);
        }
        return digits.length() == 0 ? null : digits.toString();
    }
}
