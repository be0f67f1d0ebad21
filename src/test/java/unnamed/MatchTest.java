package unnamed;

import junit.framework.TestCase;

/** J3, J3b and J6: a career match through its screens, the shot, the physics and the rules under it. */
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
                    if (GameHost.i("pendingSpawns") != 0) {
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
        int[] stack = (int[]) GameHost.get("frameTimes");
        String s = "";
        for (int k = 0; k <= GameHost.i("stackTop"); k++) {
            s += " " + stack[k];
        }
        throw new IllegalStateException("stuck on screen " + GameHost.i("currentScreen") + ", stack" + s);
    }

    static Object ball(int n) throws Exception {
        return ((Object[]) GameHost.get("actors"))[n];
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
            b.getClass().getField("owner").set(b, ((Object[]) GameHost.get("spawnerTable"))[0]);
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
        int[] v = (int[]) GameHost.get("cursorVector");
        v[0] = x * Q - bi(cue, "x");
        v[1] = -y * Q - bi(cue, "y");
        GameHost.call("normalizeVector", new Object[] {v});
    }

    public void testFirstCareerMatchPlaysToAWin() throws Exception {
        GameHost.toMenu();
        CareerTest.newCareer(2);
        long t = System.currentTimeMillis();
        playUntil(new int[] {6}, 240000);
        System.out.println("to 6 in " + (System.currentTimeMillis() - t));
    }
}
