/*
 * Boots the MIDlet once for the whole class through Headless with the start command's arguments,
 * waits for the home screen, then checks the resource bundle the screens draw from: every listed
 * tree loads with children, lists appear just where expected, named tables, sprites, images and
 * strings are present, and list selection survives removals. All tests share that one running app
 * and its Resources, so the test that swaps the bundle's owner class and locale restores both in a
 * finally block. One test reads the bundle through a class loader that serves it in 100-byte
 * reads, to check it is still read whole.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.IdentifyTest.await;
import static unnamed.IdentifyTest.field;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import motorola.motoid.MotoID;

/**
 * Starts the song app as the start command does, under MicroEmulator's Headless host with the
 * project's device, and checks the resource bundle its screens are drawn from.
 */
public class BundleTest {
    /** every layout tree the screens load */
    private static final short[] TREES = { 258, 259, 260, 261, 262, 263, 264, 266, 274, 275, 279, 280, 281, 282,
            283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 513, 514, 515, 516 };
    /** the strings the code reads by id */
    private static final short[] STRINGS = { 16385, 16387, 16640, 16641, 16642, 16643, 16644, 16650, 16652,
            16653, 16654, 16655 };

    @BeforeClass
    public static void start() throws Exception {
        // "--rms memory" keeps record stores in memory, so the library starts empty, which the
        // home-menu and empty-track-list tests rely on.
        Headless.main(new String[] { "--device", "device/device.xml", "--rms", "memory", "--appclassloader",
                "system", "--propertiesjad", "motoid.jad", "motorola.motoid.MotoID" });
        // Blocks for up to 20 seconds until the home screen is current and its canvas is no longer
        // held, so no test acts on an app that is still starting.
        await(MainMenuScreen.class);
    }

    /**
     * Joins the keys of the list's elements with single spaces; for example, keys 8193, 8194 and
     * 8195 give "8193 8194 8195".
     */
    private static String keys(ItemList2 list) {
        StringBuilder keys = new StringBuilder();
        for (Object item : list.items) {
            keys.append(((Element) item).key).append(' ');
        }
        // The trim drops the trailing space, and an empty list gives "".
        return keys.toString().trim();
    }

    @Test
    public void startEndsOnTheHomeScreenWhoseMenuHidesMyTagsWhileTheLibraryIsEmpty() throws Exception {
        // currentScreen is a static field, hence the null owner passed to the reflective read.
        Object home = field(GameCanvas.class, null, "currentScreen");
        assertTrue(String.valueOf(home), home instanceof MainMenuScreen);
        // The home screen's own menu lacks 8193, which tree 513 as stored still holds, as the next
        // assertion shows: the screen drops that entry while the library is empty.
        assertEquals("8194 8195", keys((ItemList2) field(MainMenuScreen.class, home, "menu")));
        assertEquals("8193 8194 8195", keys(MotoID.getResources().loadResource((short) 513, 240, 320).findList()));
    }

    @Test
    public void everyTreeAndStringTheScreensReadIsPresentAndParses() throws Exception {
        Resources resources = MotoID.getResources();
        for (short id : TREES) {
            // Each tree gets a fresh Hashtable, so nothing one tree records there carries over to
            // the next.
            Element tree = resources.loadResourceWith(id, 240, 320, new Hashtable());
            assertTrue("tree " + id, tree.children.length > 0);
            // A list must be found exactly when the id is 513 or above: trees 258 to 293 hold
            // none, and 513 to 516 each hold one.
            assertEquals("list in " + id, id >= 513, tree.findList() != null);
        }
        assertNotNull(resources.loadResource((short) 263, 240, 320).findTable());
        assertNotNull(resources.loadResource((short) 264, 240, 320).findTable());
        assertNotNull(resources.loadResourceWith((short) 287, 240, 320, new Hashtable()).findTable());
        assertTrue(resources.loadResource((short) 281, 240, 320).findSprite().getRawFrameCount() > 1);
        assertTrue(resources.loadResource((short) 261, 240, 320).children[0].height > 0);
        assertNotNull(resources.getArchiveEntry((short) 265).createImage());
        assertNotNull(resources.getArchiveEntry((short) 16897).createImage());
        for (short id : STRINGS) {
            // Text starting with "?0x" is what the check treats as a string id the bundle lacks.
            assertFalse("string " + id, MotoID.getString(id).startsWith("?0x"));
        }
        // Tree 514's list is the one the selection test below walks through.
        assertEquals("8209 8210 8211 8212",
                keys(resources.loadResourceWith((short) 514, 240, 320, new Hashtable()).findList()));
    }

    /** Serves the bundle in reads of at most 100 bytes, as a resource stream may. */
    static final class ShortReads extends ClassLoader {
        final byte[] bundle;

        ShortReads(byte[] bundle) {
            // The parent is the bootstrap loader rather than the application loader.
            super(null);
            this.bundle = bundle;
        }

        public InputStream getResourceAsStream(String name) {
            return new ByteArrayInputStream(bundle) {
                // However much is asked for, each read returns at most 100 bytes, so code that
                // expects one read to fill its buffer would get only part of the bundle. Every
                // resource name gets the same bundle bytes.
                public synchronized int read(byte[] b, int off, int len) {
                    return super.read(b, off, Math.min(len, 100));
                }
            };
        }

        /** A class of this loader, whose getResourceAsStream asks it. */
        Class<?> owner() throws Exception {
            // Reads this test's compiled class from target/test-classes and defines a second copy
            // of it under this loader. The path is relative to the working directory, so it only
            // works when the tests run from the project root.
            byte[] code = Files.readAllBytes(Paths.get("target/test-classes/unnamed/BundleTest.class"));
            return defineClass("unnamed.BundleTest", code, 0, code.length);
        }
    }

    @Test
    public void theBundleIsReadWholeThroughShortReadsAndANullLocaleLeavesTheDefaults() throws Exception {
        byte[] file = Files.readAllBytes(Paths.get("src/main/resources/0.res"));
        Resources resources = MotoID.getResources();
        // Saves the current locale so the finally block can put it back for the other tests.
        String locale = (String) field(Resources.class, resources, "locale");
        Resources.ownerClass = new ShortReads(file).owner();
        try {
            // Setting the locale reads the bundle again, this time through the short-read loader;
            // the bytes kept must equal the file exactly, and string 65 must still give its
            // default text.
            resources.setLocale(null);
            assertArrayEquals(file, (byte[]) field(Resources.class, null, "bundleBytes"));
            assertEquals("Song ID", resources.getString((short) 65));
        } finally {
            // Clearing ownerClass before resetting the locale makes the restore read the bundle
            // the usual way.
            Resources.ownerClass = null;
            resources.setLocale(locale);
        }
    }

    @Test
    public void aListKeepsItsSelectionOnItsItemWhenItemsAreRemoved() throws Exception {
        ItemList2 list = MotoID.getResources().loadResourceWith((short) 514, 240, 320, new Hashtable()).findList();
        for (int i = 0; i < 3; i++) {
            // Three DOWN presses from the first of keys 8209 to 8212 reach the fourth, 8212.
            list.handleKey(Canvas.DOWN);
        }
        // Removing the selected 8212 moves the selection back to 8211, and FIRE is still handled.
        list.removeByKey((short) 8212);
        assertTrue(list.handleKey(Canvas.FIRE));
        assertEquals(8211, list.getSelectedKey());
        // Removing 8209, which is before the selection, shifts the indexes, but the selection
        // stays on 8211.
        list.removeByKey((short) 8209);
        assertEquals(8211, list.getSelectedKey());

        Hashtable marks = new Hashtable();
        // Tree 287 fills the marks table it is given; after 8250 is removed, that table holds only
        // one entry, 8247 mapped to TRUE.
        ListLayout links = MotoID.getResources().loadResourceWith((short) 287, 240, 320, marks).findTable();
        assertTrue(links.move(Canvas.DOWN));
        assertEquals(8248, links.getSelectedId());
        links.removeItem((short) 8250);
        assertEquals(1, marks.size());
        assertEquals(Boolean.TRUE, marks.get(new Short((short) 8247)));
    }

    @Test
    public void theTrackListOfAnEmptyLibraryOpensOnItsFirstRow() throws Exception {
        // The in-memory record store leaves the library empty here.
        assertEquals(0, MotoID.getManager().indexSize);
        GameCanvas.getMotoId().showTrackList();
        assertEquals(0, field(TrackListScreen.class, await(TrackListScreen.class), "cursor"));
        // Going home leaves the shared app on the screen that the other tests' setup expects.
        GameCanvas.getMotoId().showHome();
        await(MainMenuScreen.class);
    }
}
