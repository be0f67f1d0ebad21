package unnamed;

import junit.framework.TestCase;

/** The trick lessons and their shots, the pause menu and the settings of a running lesson. */
public class LessonTest extends TestCase {
    static final int Q = 16384;

    /** Main menu item 0, any open character, rule row 3, then lesson n, up to its aim screen (6). */
    static void enterLesson(int n) throws Exception {
        CareerTest.toCharacterSelect();
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(37, 3000));
        for (int k = 0; k < 3; k++) {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(34, 3000));
        for (int k = 0; k < n; k++) {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.FIRE);
        MatchTest.playUntil(new int[] {6}, 20000);
        assertEquals(n, GameHost.i("currentLesson"));
    }

    public void testLessonShotPotsTheRedAndPasses() throws Exception {
        GameHost.toMenu();
        enterLesson(0);
        Object cue = MatchTest.ball(0);
        int x0 = MatchTest.bi(cue, "x");
        // The cue turns with the arrows until it lies on the red, and the game says so.
        for (int k = 0; k < 40 && GameHost.i("currentScreen") == 6; k++) {
            GameHost.press(GameHost.LEFT);
        }
        MatchTest.playUntil(new int[] {6}, 5000);
        int[] aim = (int[]) GameHost.get("aimDirection");
        assertTrue(aim[0] < 0 && aim[1] > 0);
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(9, 3000));
        Thread.sleep(700);
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(14, 15000));
        assertEquals(0, GameHost.i("Ball.movingCount"));
        assertTrue(MatchTest.bi(cue, "x") != x0);
        assertTrue(MatchTest.bz(MatchTest.ball(3), "detached"));
        // Passed, the pass speech, then back to the lesson list.
        assertEquals(34, MatchTest.playUntil(new int[] {34, 15}, 20000));
        assertEquals(2, GameHost.i("rackResult"));
    }

    public void testPauseSettingsRestartAndEnd() throws Exception {
        GameHost.toMenu();
        enterLesson(0);
        // Pause and continue, by the item and by the right soft key.
        GameHost.press(GameHost.SOFT_LEFT);
        assertTrue(GameHost.waitScreen(31, 3000));
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(6, 3000));
        GameHost.press(GameHost.SOFT_LEFT);
        assertTrue(GameHost.waitScreen(31, 3000));
        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue(GameHost.waitScreen(6, 3000));

        // Both settings toggle and are saved at once.
        GameHost.press(GameHost.SOFT_LEFT);
        assertTrue(GameHost.waitScreen(31, 3000));
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(30, 3000));
        boolean music = GameHost.b("musicEnabled");
        boolean guide = GameHost.b("aimLineEnabled");
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(!music, GameHost.b("musicEnabled"));
        assertEquals(!guide, GameHost.b("aimLineEnabled"));
        GameHost.hold(true);
        GameHost.set("musicEnabled", Boolean.valueOf(music));
        GameHost.set("aimLineEnabled", Boolean.valueOf(guide));
        GameHost.call("GameScreens.loadGame");
        assertEquals(!music, GameHost.b("musicEnabled"));
        assertEquals(!guide, GameHost.b("aimLineEnabled"));
        GameHost.hold(false);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue(GameHost.waitScreen(31, 3000));

        // Restart, yes: the lesson is set up again. The cursor is still on the settings row.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(15, 3000));
        assertEquals(27, GameHost.i("noticeId"));
        GameHost.yes();
        assertEquals(6, MatchTest.playUntil(new int[] {6}, 10000));

        // End the match, yes: the main menu.
        GameHost.press(GameHost.SOFT_LEFT);
        assertTrue(GameHost.waitScreen(31, 3000));
        for (int k = 0; k < 4; k++) {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(15, 3000));
        assertEquals(23, GameHost.i("noticeId"));
        GameHost.yes();
        // The first time, a one-time speech comes before the menu.
        assertEquals(28, MatchTest.playUntil(new int[] {28}, 10000));
    }

    /** Lesson n's table with the listed balls, a shot at (ax, ay), and the lesson's verdict: true passed. */
    static boolean judge(int n, int[][] spots, int ax, int ay, int power, boolean raised) throws Exception {
        GameHost.set("currentLesson", Integer.valueOf(n));
        GameHost.set("cueRaised", Boolean.valueOf(raised));
        GameHost.set("isJumpShot", Boolean.FALSE);
        ((int[]) GameHost.get("hitPoint"))[0] = 0;
        ((int[]) GameHost.get("hitPoint"))[1] = 0;
        RulesTest.table(spots, ax, ay, power);
        int flags = GameHost.i("shotFlags");
        assertTrue((flags & 24) == 8 || (flags & 24) == 16);
        return (flags & 8) != 0;
    }

    public void testEachLessonJudgesItsShot() throws Exception {
        GameHost.toMenu();
        enterLesson(4);
        GameHost.hold(true);
        int[][] red = {{0, 52, 52}, {3, 30, 30}};
        // 0: the red potted passes, the red missed fails.
        assertTrue(judge(0, red, 30, 30, Q / 2, false));
        assertFalse(judge(0, red, 60, 20, Q / 2, false));
        // 1: the yellow has to go down too.
        assertFalse(judge(1, new int[][] {{0, 52, 52}, {3, 30, 30}, {1, 50, 110}}, 30, 30, Q / 2, false));
        int[][] both = {{0, 52, 52}, {3, 30, 30}};
        MatchTest.place(1, 8, 8, false);
        assertTrue(judge(1, both, 30, 30, Q / 2, false));
        // 2: only a jump shot passes.
        assertFalse(judge(2, red, 30, 30, Q / 2, false));
        assertTrue(judge(2, red, 30, 30, Q * 4 / 5, true));
        // 3 and 4: another ball hit first fails.
        int[][] blue = {{0, 52, 52}, {2, 41, 41}, {3, 30, 30}};
        assertFalse(judge(3, blue, 41, 41, Q / 2, false));
        assertFalse(judge(4, blue, 41, 41, Q / 2, false));
        assertTrue(judge(3, red, 30, 30, Q / 2, false));
        assertTrue(judge(4, red, 30, 30, Q / 2, false));
    }
}
