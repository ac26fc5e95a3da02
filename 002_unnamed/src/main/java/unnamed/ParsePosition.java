package unnamed;

/**
 * The position in a parsed text at which a NestedException was raised.
 */
public final class ParsePosition {
    private int position;

    public ParsePosition(int position) {
        this.position = position;
    }

    public final int getPosition() {
        return position;
    }
}
