/*
 * Drives the main menu and its screens by key presses and checks the screen each one lands on.
 * openItem moves the cursor to an item and confirms it. Each test then waits for the target screen
 * and returns with the right soft key or OK.
 */
package unnamed;

import junit.framework.TestCase;

/** The menu screens a player opens and leaves by their keys. */
public class MenuTest extends TestCase {

    /** Moves the main-menu cursor to item and confirms it. */
    static void openItem(int item) throws Exception {
        GameHost.toMenu();
        // The cursor wraps over seven items, so the count of RIGHT presses is taken modulo 7.
        // Example: cursor 5, item 1 gives (1 - 5 + 7) % 7 = 3 presses, going 5, 6, 0, 1.
        for (int k = (item - GameHost.i("menuCursor") + 7) % 7; k > 0; k--) {
            GameHost.press(GameHost.RIGHT);
        }
        assertEquals(item, GameHost.i("menuCursor"));
        GameHost.press(GameHost.FIRE);
    }

    public void testRankingShowsTheDefaultRowsAndGoesBack() throws Exception {
        openItem(3);
        assertTrue(GameHost.waitScreen(39, 3000));
        String[] names = (String[]) GameHost.get("rankingNames");
        int[][] rows = (int[][]) GameHost.get("rankingEntries");
        String[][] texts = (String[][]) GameHost.get("GameScreens.messages");
        for (int r = 0; r < 3; r++) {
            // Default names are messages 58..60 of text group 7, with the numbers 6, 7 and 8 in
            // the first column.
            assertEquals(texts[7][58 + r], names[r]);
            assertEquals(6 + r, rows[r][0]);
        }
        assertTrue(rows[0][1] > rows[1][1] && rows[1][1] > rows[2][1]);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue(GameHost.waitScreen(28, 3000));
    }

    public void testHelpPagesOpenAndClose() throws Exception {
        openItem(4);
        assertTrue(GameHost.waitScreen(32, 3000));
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(27, 3000));
        assertEquals(11, GameHost.i("textMessageId"));
        // Down stops at the last page.
        GameHost.press(GameHost.DOWN);
        // A single DOWN must already land on the last page index.
        assertEquals(((String[]) GameHost.get("textPages")).length - 1, GameHost.i("textPage"));
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(32, 3000));
        // The rules of a rule set, opened from help, show its text and start nothing.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(37, 3000));
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(27, 3000));
        assertEquals(14, GameHost.i("textMessageId"));
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(37, 3000));
        // The first progress entry stays 1, so opening a rule set from help starts no career.
        assertEquals(1, ((int[]) GameHost.get("progress"))[0]);
    }

    public void testAboutOpensAndGoesBack() throws Exception {
        openItem(5);
        assertTrue(GameHost.waitScreen(52, 3000));
        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue(GameHost.waitScreen(28, 3000));
    }

    public void testHiddenScreenResumesWhereItWas() throws Exception {
        openItem(5);
        assertTrue(GameHost.waitScreen(52, 3000));
        // hideNotify parks the game on screen 53, and OK there returns to the screen that was
        // hidden.
        GameHost.call("hideNotify");
        assertTrue(GameHost.waitScreen(53, 3000));
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(52, 3000));
        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue(GameHost.waitScreen(28, 3000));
    }
}
