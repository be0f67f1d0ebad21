/*
 * Runs the game's fixed-point maths on its tables and loads the table, rack and lesson layouts,
 * checking values read back from static fields. The first test calls the maths methods through
 * GameHost; the second reads pockets, cushions and balls, then loads each layout while ticks are
 * held.
 */
package unnamed;

import junit.framework.TestCase;

/** The shipped res/ data read through the game's own readers: maths tables, table, racks and lessons. */
public class DataTest extends TestCase {
    /**
     * One unit in fixed point, 1 << 14; table coordinates in whole units are multiplied by it.
     */
    static final int Q = 16384;

    static int f(String m, int a) throws Exception {
        return ((Integer) GameHost.call(m, a)).intValue();
    }

    /**
     * Angles run 0..255 for a full turn: 32 is an eighth, 64 a quarter, 128 a half.
     */
    public void testFixedPointMathsOnTheShippedTables() throws Exception {
        GameHost.toMenu();
        assertEquals(Q, f("sinFixed", 0));
        assertEquals(11585, f("sinFixed", 32));
        assertEquals(0, f("sinFixed", 64));
        assertEquals(-Q, f("sinFixed", 128));
        // cosFixed takes its angle shifted up 14 bits, so 64 << 14 is a quarter turn.
        assertEquals(Q, f("cosFixed", 64 << 14));
        assertEquals(-Q, f("cosFixed", 192 << 14));
        assertEquals(2 * Q, f("sqrtFixed", 4 * Q));
        // A negative argument gives the negated root rather than failing.
        assertEquals(-2 * Q, f("sqrtFixed", -4 * Q));
        // 1000000 is about 61.04 in fixed point; its root, about 7.81, is 128000 in fixed point,
        // since sqrt(1000000 * 16384) = 128000.
        assertEquals(128000, f("sqrtFixed", 1000000));
        assertEquals(0, ((Integer) GameHost.call("angleOf", 0, 5)).intValue());
        assertEquals(32, ((Integer) GameHost.call("angleOf", 5, 5)).intValue());
        assertEquals(128, ((Integer) GameHost.call("angleOf", 0, -5)).intValue());
        assertEquals(192, ((Integer) GameHost.call("angleOf", -5, 0)).intValue());
        // A 3-4-5 triangle: the length must be 5 units within 1%, so the square root may be
        // approximate.
        int len = ((Integer) GameHost.call("vectorLength", new Object[] {new int[] {3 * Q, 4 * Q}})).intValue();
        assertTrue(Math.abs(len - 5 * Q) < 5 * Q / 100);
    }

    public void testTableRacksAndLessonsLoadWhereTheDataPutsThem() throws Exception {
        GameHost.toMenu();
        // Six pockets, each with its aim point inside the table, and the cushions.
        Object[] pockets = (Object[]) GameHost.get("pockets");
        for (int k = 0; k < 6; k++) {
            assertEquals(2, MatchTest.bi(pockets[k], "type"));
        }
        // Game y runs opposite to table y, so table point (8, 8) is stored as (8Q, -8Q).
        assertEquals(8 * Q, MatchTest.bi(pockets[0], "x"));
        assertEquals(-8 * Q, MatchTest.bi(pockets[0], "y"));
        assertEquals(12 * Q, ((int[]) pockets[0].getClass().getField("pos").get(pockets[0]))[0]);
        Object[] segments = (Object[]) GameHost.get("Ball.cushionSegments");
        int count = 0;
        for (int k = 0; k < segments.length; k++) {
            if (segments[k] != null) {
                count++;
                int[] n = (int[]) segments[k].getClass().getField("normal").get(segments[k]);
                // Each cushion normal must be a unit vector within 2%.
                assertTrue(Math.abs(((Integer) GameHost.call("vectorLength", new Object[] {n})).intValue() - Q) < Q / 50);
            }
        }
        assertEquals(24, count);
        // The sixteen balls in load order from the cue ball.
        Object b = GameHost.get("cueBall");
        for (int k = 0; k < 16; k++) {
            // The balls form a list through next, in the same order as tableBalls.
            assertSame(MatchTest.ball(k), b);
            b = b.getClass().getField("next").get(b);
        }
        // Ticks are held so no physics step moves a ball between loadLayout and the checks.
        GameHost.hold(true);
        // The 8-ball rack, the 9-ball rack, the lag, and the five lessons (entry 3 is the table).
        int[][] where = {{1, 37, 36}, {9, 37, 28}, {0, 36, 91}, null, {3, 30, 30}, {1, 53, 63}, {9, 54, 54}, {8, 34, 65}, {2, 28, 81}};
        // How many of the sixteen balls each layout leaves in play.
        int[] balls = {16, 10, 1, 0, 2, 3, 3, 4, 3};
        for (int layout = 0; layout < 9; layout++) {
            if (layout == 3) {
                continue;
            }
            GameHost.call("loadLayout", layout);
            Object ball = MatchTest.ball(where[layout][0]);
            assertFalse(MatchTest.bz(ball, "detached"));
            assertEquals(where[layout][1] * Q, MatchTest.bi(ball, "x"));
            assertEquals(-where[layout][2] * Q, MatchTest.bi(ball, "y"));
            int in = 0;
            for (int n = 0; n < 16; n++) {
                if (!MatchTest.bz(MatchTest.ball(n), "detached")) {
                    in++;
                }
            }
            assertEquals("layout " + layout, balls[layout], in);
        }
        GameHost.hold(false);
    }
}
