package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.IdentifyTest.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import motorola.motoid.MotoID;

/**
 * The messages the service sends with a registration, set up as in IdentifyTest; in a JVM of its
 * own, because Yes on the upgrade box ends the app.
 */
public class ServerMessagesTest {

    @BeforeClass
    public static void begin() throws Exception {
        IdentifyTest.start();
    }

    @AfterClass
    public static void end() {
        IdentifyTest.stop();
    }

    @Test
    public void aMessageOkIsShownOnceAndAMessageKoOffersTheUpgradeWhoseYesOpensIt() throws Exception {
        app.recordSeconds = 1;
        serve("messageok=Version 1.1 is out\n");
        record("one");                         // the first recording registers
        await(TrackScreen.class);
        press(LEFT, DOWN, DOWN, DOWN, DOWN, FIRE); // Menu: the message comes first
        await(ConfirmScreen.class);
        assertEquals("Version 1.1 is out", text("{confirm-text}"));
        press(RIGHT);                          // No
        await(MenuScreen.class);
        press(RIGHT);
        await(TrackScreen.class);
        press(LEFT, DOWN, DOWN, DOWN, DOWN, FIRE);
        await(MenuScreen.class);

        serve("messageko=Please upgrade\n");
        MotoID.getClient().registered = false; // as once the registration is 7 days old
        app.showHome();
        await(MainMenuScreen.class);
        record("one");
        await(ConfirmScreen.class);
        assertEquals("Please upgrade", text("{confirm-text}"));
        press(LEFT);                           // Yes
        String upgrade = "http://localhost:" + port + "/motoid/upgrade";
        long end = System.currentTimeMillis() + 5000;
        while (!opened.contains(upgrade) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(opened.toString(), opened.contains(upgrade));
    }
}
