package unnamed;

import junit.framework.TestCase;

/** A new career, continuing it, the ranking, and what the record store keeps. */
public class CareerTest extends TestCase {

    static int[] progress() throws Exception {
        return (int[]) GameHost.get("progress");
    }

    /** Main menu item 0 to the character select (36). */
    static void toCharacterSelect() throws Exception {
        MenuTest.openItem(0);
        assertTrue(GameHost.waitScreen(51, 3000));
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(36, 3000));
    }

    /** Rolls the portraits to character c, waiting for each roll to stop. */
    static void rollTo(int c) throws Exception {
        while (GameHost.i("characterCursor") != c) {
            GameHost.press(GameHost.RIGHT);
            Thread.sleep(600);
        }
    }

    /** A new career with character 1 and rule set rules, up to the first match's VS screen (38). */
    static void newCareer(int rules) throws Exception {
        toCharacterSelect();
        rollTo(1);
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(37, 3000));
        for (int k = 0; k < rules; k++) {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(27, 5000));
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(38, 5000));
    }

    public void testNewCareerIsSavedAndContinued() throws Exception {
        GameHost.toMenu();
        // Characters 3..8 are locked at first: OK on one does nothing.
        toCharacterSelect();
        rollTo(3);
        GameHost.press(GameHost.FIRE);
        Thread.sleep(300);
        assertEquals(36, GameHost.i("currentScreen"));
        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue(GameHost.waitScreen(28, 3000));

        newCareer(2);
        int[] p = progress();
        assertEquals(2, p[0]);
        assertEquals(1, p[1]);
        assertEquals(2, p[2]);
        assertEquals(150, p[3]);
        assertEquals(0, p[4]);
        assertEquals(3, p[5]);
        assertEquals(1, GameHost.i("matchType"));

        // What was saved comes back on a new load, whatever the fields hold meanwhile.
        p[1] = 7;
        p[3] = 9;
        GameHost.set("aimLineEnabled", Boolean.FALSE);
        GameHost.call("GameScreens.loadGame");
        p = progress();
        assertEquals(1, p[1]);
        assertEquals(150, p[3]);
        assertTrue(GameHost.b("aimLineEnabled"));

        // Continue plays the saved career against its opponent.
        GameHost.toMenu();
        GameHost.set("gameMode", Integer.valueOf(0));
        MenuTest.openItem(1);
        assertTrue(GameHost.waitScreen(38, 5000));
        assertEquals(2, GameHost.i("gameMode"));
        int[] sides = (int[]) GameHost.get("sideCharacters");
        assertEquals(1, sides[0]);
        assertEquals(0, sides[1]);
    }

    public void testChampionContinueShowsTheEndAndRankingTakesARichCareer() throws Exception {
        GameHost.toMenu();
        // A money total above a listed score goes in its place, and is saved.
        ((int[]) GameHost.get("sideCharacters"))[0] = 2;
        progress()[3] = 2500;
        assertEquals(Boolean.TRUE, GameHost.call("recordRank"));
        String[] names = (String[]) GameHost.get("rankingNames");
        int[][] rows = (int[][]) GameHost.get("rankingEntries");
        assertEquals(2500, rows[1][1]);
        assertEquals(2, rows[1][0]);
        assertEquals(2000, rows[2][1]);
        names[1] = "x";
        GameHost.call("GameScreens.loadGame");
        assertEquals(2500, ((int[][]) GameHost.get("rankingEntries"))[1][1]);
        progress()[3] = 500;
        assertEquals(Boolean.FALSE, GameHost.call("recordRank"));

        // Continue after the championship: the end screen, and OK back to the menu.
        GameHost.set("careerFinished", Boolean.TRUE);
        MenuTest.openItem(1);
        assertTrue(GameHost.waitScreen(50, 3000));
        Thread.sleep(300);
        assertEquals(50, GameHost.i("currentScreen"));
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(28, 3000));
    }
}
