/*
 * Holds the active language's strings and loads them from a .lng resource of UTF strings.
 * loadLanguage resolves index 0 from the device locale, then fills a fresh strings array while
 * publishing loadProgress. It pauses periodically, so a painting thread such as LanguageMenu's can
 * show the progress. The language tables come from Languages when the class initialises.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class Localization {

    public static int currentLanguage = 0;
    public static boolean wideFont = false;
    public static final String[] langNames;
    public static final String[] langCodes;
    public static boolean[] langFlags;
    public static int loadProgress = 0;
    public static String[] strings;

    /**
     * Reads 89 UTF strings from /Res/<langCodes entry>.lng. A missing resource leaves everything
     * unchanged, and a read error leaves strings null.
     */
    public static void loadLanguage(int languageIndex) {
        String code = "loadLang:" + langCodes[languageIndex];
        code.toString();

        int actualIndex = languageIndex;

        // Index 0 picks the language from the device locale
        if (languageIndex == 0) {
            boolean matched = false;
            String locale = System.getProperty("microedition.locale");

            if (locale != null && locale.length() >= 2) {
                locale = locale.substring(0, 2);
                locale = locale.toLowerCase();

                // The loop has no break, so if several codes match the locale, the last one wins.
                for (int i = 0; i < langCodes.length; i++) {
                    if (langCodes[i].equals(locale)) {
                        matched = true;
                        actualIndex = i;
                    }
                }
            }

            if (!matched) {
                code = "default not founded:" + locale;
                code.toString();
                // With no usable locale or match, the language at index 1 is loaded.
                actualIndex = 1;
            }
        }

        try {
            InputStream stream = new Object().getClass().getResourceAsStream("/Res/" + langCodes[actualIndex] + ".lng");
            if (stream != null) {
                DataInputStream dataStream = new DataInputStream(stream);
                // strings is null from here until the new array exists and stays partly filled
                // during reading. A read failure then sets it back to null.
                strings = null;
                System.gc();
                strings = new String[89];

                for (int i = 0; i < 89; i++) {
                    strings[i] = dataStream.readUTF();
                    loadProgress = i;
                    // Every tenth string (0, 10, ... 80) yields and sleeps 100 ms, about 900 ms in
                    // all, so other threads can repaint.
                    if (i % 10 == 0) {
                        Thread.yield();
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                    }
                }

                // currentLanguage stores the requested index, so after an automatic load it stays
                // 0 rather than the matched language.
                currentLanguage = languageIndex;
                wideFont = langFlags[languageIndex];
            }
        } catch (Exception e) {
            strings = null;
        }
    }

    static {
        langNames = Languages.names;
        langCodes = Languages.codes;
        langFlags = Languages.enabled;
    }
}
