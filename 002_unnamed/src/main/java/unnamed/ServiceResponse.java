package unnamed;

import java.util.Hashtable;

/**
 * A text reply of the identification service: "name=value" lines split at the first '=', names in
 * lower case, '\r' dropped. The reply reports an error when its "error" field is set and not "0";
 * "errormessage" then tells which.
 */
public final class ServiceResponse {
    private final Hashtable fields = new Hashtable();

    public ServiceResponse(String text) {
        StringBuffer line = new StringBuffer();
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == '\n') {
                String entry = line.toString();
                int split = entry.indexOf('=');
                if (split > 0) {
                    fields.put(entry.substring(0, split).toLowerCase(), entry.substring(split + 1));
                }
                line.setLength(0);
            } else if (c != '\r') {
                line.append(c);
            }
        }
    }

    /** The value of a field, or null when the reply has none. */
    public final String getField(String name) {
        return (String) fields.get(name);
    }

    public final boolean isError() {
        String error = getField("error");
        return error != null && !error.equals("0");
    }

    /** The error number, or 0 when the reply gives none that reads as a number. */
    public final int getErrorCode() {
        try {
            return Integer.parseInt(getField("error").trim());
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    public final String getErrorMessage() {
        return getField("errormessage");
    }
}
