/**
 * Parallel tables of language display names and codes, matched index for index, with an enabled
 * flag for each entry that starts false.
 */
public final class Languages
{
	public static final String[] names = new String[] { "Default", "English", "Français", "Deutsch", "Español", "Italiano" };
	public static final String[] codes = new String[] {             " ",    "en",       "fr",      "de",        "es",       "it" };
	
    public static boolean[] enabled = new boolean[] { false,false,false,false,false,false };

    static
    {
        int[] counts = new int[] { 0,0,0,0,0,0 };
    }
}
