/*
 * Carries no state, and both constructors ignore their arguments.
 */
package unnamed;

public final class PlaceholderRecord
{
    public PlaceholderRecord() {
    }
    
    public PlaceholderRecord(final long n, final String s, final AddonBean addonBean) {
    }
}
