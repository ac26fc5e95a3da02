/**
 * Scans {key, value} rows in order and returns the first matching row's value, or -1 when no row
 * matches.
 */
public final class LookupTable {

    public LookupTable(final int table[][]) {
        this.table = table;
    }

    public final int lookup(final int key) {
        for (int n = 0; n < table.length; n++) {
            if (table[n][0] == key) {
                return table[n][1];
            }
        }
        return -1;
    }

    private int table[][];
}
