package unnamed;

import junit.framework.TestCase;

/** The MIDlet starts in its host and runs from the splash to the main menu. */
public class StartTest extends TestCase {

    public void testSplashSoundPromptAndLogoRollReachTheMainMenu() throws Exception {
        GameHost.toMenu();
        assertTrue("reached 28 from the sound prompt by its keys", GameHost.startedByKeys);
        assertEquals(28, GameHost.i("currentScreen"));
        // The right soft key on the prompt turns the music off.
        assertFalse(GameHost.b("musicEnabled"));
        // The start loaded the tables and the table: sine and root tables, balls and pockets.
        assertEquals(65, ((int[]) GameHost.get("cosTable")).length);
        assertNotNull(GameHost.get("cueBall"));
        assertNotNull(((Object[]) GameHost.get("pockets"))[5]);
        assertNotNull(GameHost.get("menuLabelsImage"));
    }
}
