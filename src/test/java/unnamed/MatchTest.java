package unnamed;

import junit.framework.TestCase;

/** A career match through its screens, the shot, the physics and the rules under it. */
public class MatchTest extends TestCase {
    static final int Q = 16384;

    /**
     * Plays as a player who accepts every prompt: OK on speeches, notices, the VS, bet, result and
     * text screens, the lag and power bars and the cue-ball placement, until the game is on one of
     * the given screens.
     */
    static int playUntil(int[] stops, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            int s = GameHost.i("currentScreen");
            boolean stop = false;
            for (int k = 0; k < stops.length; k++) {
                if (s == stops[k]) {
                    if (GameHost.i("screenPhase") != 0) {
                        return s;
                    }
                    stop = true;
                }
            }
            switch (stop ? -1 : s) {
                case 5: case 7: case 8: case 15: case 16: case 26: case 27: case 38: case 40: case 42: case 43:
                    GameHost.press(GameHost.FIRE);
                    Thread.sleep(150);
                    break;
                case 6:
                    GameHost.press(GameHost.FIRE);
                    break;
                case 9:
                    Thread.sleep(600);
                    GameHost.press(GameHost.FIRE);
                    break;
                default:
                    Thread.sleep(50);
            }
        }
        int[] stack = (int[]) GameHost.get("screenStack");
        String s = "";
        for (int k = 0; k <= GameHost.i("stackTop"); k++) {
            s += " " + stack[k];
        }
        throw new IllegalStateException("stuck on screen " + GameHost.i("currentScreen") + ", stack" + s);
    }

    static Object ball(int n) throws Exception {
        return ((Object[]) GameHost.get("tableBalls"))[n];
    }

    static int bi(Object b, String f) throws Exception {
        return b.getClass().getField(f).getInt(b);
    }

    static boolean bz(Object b, String f) throws Exception {
        return b.getClass().getField(f).getBoolean(b);
    }

    /** Puts ball n at table point (x, y) in play, or potted, in pocket 0 as a pocketed ball lies. */
    static void place(int n, int x, int y, boolean inPlay) throws Exception {
        Object b = ball(n);
        b.getClass().getField("detached").setBoolean(b, !inPlay);
        b.getClass().getMethod("setPosition", new Class[] {int.class, int.class})
                .invoke(b, new Object[] {Integer.valueOf(x * Q), Integer.valueOf(-y * Q)});
        b.getClass().getMethod("refresh", new Class[0]).invoke(b, new Object[0]);
        if (!inPlay) {
            b.getClass().getField("pottedIn").set(b, ((Object[]) GameHost.get("pockets"))[0]);
        }
    }

    /** Clears the table but for the balls listed, which go where the pairs say. */
    static void table(int[][] spots) throws Exception {
        for (int n = 0; n < 16; n++) {
            place(n, 8, 8, false);
        }
        for (int k = 0; k < spots.length; k++) {
            place(spots[k][0], spots[k][1], spots[k][2], true);
        }
    }

    /** Aims the cue from the cue ball at table point (x, y). */
    static void aimAt(int x, int y) throws Exception {
        Object cue = ball(0);
        int[] v = (int[]) GameHost.get("aimDirection");
        v[0] = x * Q - bi(cue, "x");
        v[1] = -y * Q - bi(cue, "y");
        GameHost.call("normalizeVector", new Object[] {v});
    }

    /** Plays on to the player's aim screen (6) after the break. */
    static void playersTurn() throws Exception {
        while (playUntil(new int[] {6}, 300000) == 6 && !GameHost.b("breakDone")) {
            // The break: any shot.
            GameHost.press(GameHost.FIRE);
        }
    }

    /** On the aim screen: the table as listed, the cue turned on (ax, ay), and the shot taken by its keys. */
    static void shootAt(int[][] spots, int ax, int ay) throws Exception {
        GameHost.hold(true);
        table(spots);
        aimAt(ax, ay);
        GameHost.hold(false);
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitScreen(9, 3000));
        Thread.sleep(700);
        GameHost.press(GameHost.FIRE);
    }

    /** 9-ball: the lowest ball, then the 9 behind it into the top-left pocket. */
    static void winNineBall() throws Exception {
        playersTurn();
        int low = GameHost.i("forcedBall");
        shootAt(low == 9 ? new int[][] {{0, 52, 52}, {9, 30, 30}} : new int[][] {{0, 52, 52}, {low, 38, 38}, {9, 30, 30}}, 30, 30);
    }

    /** The progress as the record store holds it: money and stage are spoiled, then loaded back. */
    static int[] saved() throws Exception {
        int[] p = CareerTest.progress();
        p[3] = -1;
        p[4] = -1;
        GameHost.call("GameScreens.loadGame");
        return CareerTest.progress();
    }

    public void testCareerPlaysToAWinALossAndTheChampionship() throws Exception {
        GameHost.toMenu();
        CareerTest.newCareer(2);
        // A win pays the bet, the prize and the bonuses, and moves on to the next opponent.
        winNineBall();
        assertEquals(38, playUntil(new int[] {38}, 60000));
        int[] p = saved();
        assertEquals(1, p[4]);
        assertTrue(p[3] >= 150 + 10 + 200);
        assertEquals(3, p[5]);
        int money = p[3];

        // A loss takes the bet and a try, and offers the same opponent again (this rack in US 8-ball:
        // the 8 potted early).
        GameHost.hold(true);
        p[2] = 0;
        GameHost.set("gameMode", Integer.valueOf(0));
        GameHost.hold(false);
        playersTurn();
        shootAt(new int[][] {{0, 52, 52}, {8, 30, 30}, {1, 36, 100}, {9, 40, 100}}, 30, 30);
        assertEquals(15, playUntil(new int[] {15}, 60000));
        assertEquals(21, GameHost.i("noticeId"));
        p = saved();
        assertEquals(1, p[4]);
        assertEquals(2, p[5]);
        assertTrue(p[3] < money);

        // Yes, then the last opponent; the eighth win is the championship.
        GameHost.yes();
        assertEquals(38, playUntil(new int[] {38}, 60000));
        GameHost.hold(true);
        p = CareerTest.progress();
        p[2] = 2;
        p[4] = 7;
        p[3] = 1000;
        GameHost.set("gameMode", Integer.valueOf(2));
        GameHost.hold(false);
        winNineBall();
        assertEquals(26, playUntil(new int[] {26}, 60000));
        p = saved();
        assertEquals(4, p[0]);
        assertTrue(p[3] >= 1000 + 5000);
        assertTrue(GameHost.b("careerFinished"));
        assertEquals(39, playUntil(new int[] {39}, 30000));
    }
}
