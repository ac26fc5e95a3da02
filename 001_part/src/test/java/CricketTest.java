/*
 * Boots the game once under the Headless host, records the first screen it shows, and then
 * inspects the menu, the soft-key mapping and a palette-recoloured sprite by reflection. Each
 * screen() call refreshes the static app field, and type() and field() depend on it to reach the
 * running MIDlet and its class loader, so start() must finish before any test body runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/**
 * Starts the game as the start command does, under MicroEmulator's Headless host with the
 * project's device, and reaches its classes through the MIDlet's own (instrumenting) class loader.
 */
public class CricketTest {
    private static MIDlet app;
    private static String firstScreen;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] { "--device", "device/device.xml", "--appclasspath", "target/classes",
                "--propertiesjad", "cricket.jad", "App" });
        long end = System.currentTimeMillis() + 20000;
        // The != against a literal is sound because screen() interns the class name and literals
        // are interned too. A null screen keeps the loop going, and the 20-second limit ends it
        // silently so the tests report what is shown.
        while (screen() != "MainMenuCanvas" && System.currentTimeMillis() < end) {
            // firstScreen keeps the first non-null screen seen, because a null result leaves it
            // null for the next pass to retry. If the menu is already current at the first check,
            // the body never runs and firstScreen stays null.
            if (firstScreen == null) {
                firstScreen = screen();
            }
            Thread.sleep(50);
        }
    }

    private static String screen() {
        app = MIDletBridge.getCurrentMIDlet();
        Object current = app == null ? null : Display.getDisplay(app).getCurrent();
        return current == null ? null : current.getClass().getName().intern();
    }

    private static Class<?> type(String name) throws Exception {
        // Loading through the MIDlet's own loader yields the classes and static state the running
        // game uses, not separate copies from the test classpath.
        return Class.forName(name, true, app.getClass().getClassLoader());
    }

    private static Object field(Object owner, String name) throws Exception {
        // A Class owner means a static field, read with a null receiver. Any other owner is
        // searched only in its own runtime class, so inherited fields are not found here.
        boolean isStatic = owner instanceof Class;
        Field f = (isStatic ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(isStatic ? null : owner);
    }

    @Test
    public void startShowsTheSplashThenTheMainMenuWithFiveEntries() throws Exception {
        assertEquals("SplashCanvas", firstScreen);
        assertEquals("MainMenuCanvas", screen());
        String[] items = (String[]) field(Display.getDisplay(app).getCurrent(), "items");
        assertEquals(5, items.length);
        for (String item : items) {
            assertNotNull(item);
        }
    }

    @Test
    public void theDeviceSoftKeysAreSelectAndBack() throws Exception {
        Object keyMapper = field(app, "keyMapper");
        Method lookup = keyMapper.getClass().getMethod("lookup", int.class);
        Map<String, Integer> codes = new HashMap<String, Integer>();
        for (Object button : DeviceFactory.getDevice().getButtons()) {
            codes.put(((J2SEButton) button).getName(), ((J2SEButton) button).getKeyCode());
        }
        assertEquals(1, lookup.invoke(keyMapper, codes.get("SOFT1")));
        assertEquals(2, lookup.invoke(keyMapper, codes.get("SOFT2")));
    }

    @Test
    public void aTeamPaletteRecoloursTheSprite() throws Exception {
        byte[] palette = new byte[54];
        new DataInputStream(getClass().getResourceAsStream("/Res/yel.plt")).readFully(palette);
        Class<?> graphicsUtil = type("GraphicsUtil");
        Image plain = (Image) graphicsUtil.getMethod("loadImage", String.class).invoke(null, "butterfull");
        Image team = (Image) graphicsUtil.getMethod("decode", String.class, int.class, byte[].class)
                .invoke(null, "butterfull", 0, palette);
        assertEquals(plain.getWidth(), team.getWidth());
        assertEquals(plain.getHeight(), team.getHeight());
        int[] before = new int[1];
        int[] after = new int[1];
        // Reads the single pixel at x 100, y 10: offset 0, scan length 1, a 1×1 area.
        plain.getRGB(before, 0, 1, 100, 10, 1, 1);
        team.getRGB(after, 0, 1, 100, 10, 1, 1);
        // The first three palette bytes form the expected RGB. The 0xFF masks stop sign extension,
        // so a byte of -1 counts as 255. Alpha is masked off both pixels, and the plain pixel must
        // differ, so the check proves the palette changed it.
        int yellow = ((palette[0] & 0xFF) << 16) | ((palette[1] & 0xFF) << 8) | (palette[2] & 0xFF);
        assertEquals(yellow, after[0] & 0xFFFFFF);
        assertNotEquals(yellow, before[0] & 0xFFFFFF);
    }
}
