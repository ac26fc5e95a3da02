package unnamed;

/**
 * This class encapsulates the idea of the user's current language code.
 */
public final class AppLocale {
	/**
	 * The default locale for the running application.
	 */
	public static AppLocale current;

	static {
		// current is set from the platform property when the class loads.
		initFromSystem();
	}

	/**
	 * Returns the result of equals: true when the new locale equals the previous one, false when
	 * there was none.
	 */
	public static boolean setCurrent(AppLocale locale) {
		boolean same = false;
		if (current != null) {
			same = current.equals(locale);
		}
		current = locale;
		return same;
	}

	public static boolean initFromSystem() {
		String platformLocale = System.getProperty("microedition.locale");
		AppLocale locale = new AppLocale(platformLocale);
		return setCurrent(locale);
	}

	public static AppLocale getCurrent() {
		return current;
	}

	/**
	 * The language portion of the locale representation.
	 */
	private String language = "en";

	/**
	 * The country code portion of the locale representation (might be blank)
	 */
	private String country = "GB";

	public AppLocale(String locale) {
		// A null locale keeps the defaults "en" and "GB".
		if (locale == null) {
			return;
		}
		// The later of '-' or '_' splits the string. For example, "zh_Hant-TW" gives language
		// "zh_Hant" and country "TW".
		int sep = Math.max(locale.indexOf('-'), locale.indexOf('_'));
		if (sep == -1) {
			language = locale;
			country = "";
		} else {
			language = locale.substring(0, sep);
			String rest = locale.substring(sep + 1);
			int sep2 = Math.max(rest.indexOf('-'), rest.indexOf('_'));
			country = sep2 == -1 ? rest : rest.substring(0, sep2);
		}
	}

	public String toString() {
		return language + (country.length() == 0 ? "" : "_" + country);
	}

	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (!(o instanceof AppLocale))
			return false;
		AppLocale other = (AppLocale) o;
		// Both parts compare case-insensitively.
		if (country != null) {
			if (!country.equalsIgnoreCase(other.country))
				return false;
		}
		if (language != null) {
			if (!language.equalsIgnoreCase(other.language))
				return false;
		}
		return true;
	}

	public int hashCode() {
		// A constant hash stays consistent with the case-insensitive equals.
		return 42;
	}
}
