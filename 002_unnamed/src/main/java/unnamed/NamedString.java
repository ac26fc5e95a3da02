package unnamed;

/**
 * Carries a public, mutable name set by its constructor.
 */
public final class NamedString {

	public String name;

	public NamedString(String name, String value) {
		this.name = name;
	}

}
