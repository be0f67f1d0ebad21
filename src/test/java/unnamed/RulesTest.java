package unnamed;

import javax.microedition.lcdui.Image;

import junit.framework.TestCase;

/** The shot, the table physics, the rules of the three games and the CPU's shot search. */
public class RulesTest extends TestCase {
    static final int Q = 16384;
    static boolean inMatch;

    /** The game held on the menu, and a rack of the given rule set set up as a match does it. */
    static void rack(int mode) throws Exception {
        if (!inMatch) {
            GameHost.toMenu();
            inMatch = true;
        }
        GameHost.hold(true);
        GameHost.set("gameMode", Integer.valueOf(mode));
        GameHost.set("currentSide", Integer.valueOf(0));
        GameHost.call("beginMatch");
    }

    /** The shot as screens 9 to 14 take it: power, the balls rolling to rest, then the rules. */
    static void shoot(int power) throws Exception {
        GameHost.set("aimPower", Integer.valueOf(power));
        GameHost.set("contactCount", Integer.valueOf(0));
        GameHost.set("visitsLeft", Integer.valueOf(1));
        GameHost.set("rackResult", Integer.valueOf(0));
        GameHost.set("shotFlags", Integer.valueOf(0));
        GameHost.set("wrongBallFirst", Boolean.FALSE);
        GameHost.set("ballInHand", Boolean.FALSE);
        GameHost.call("Ball.resetGhosts");
        GameHost.call("setupShot", new Object[] {MatchTest.ball(0), Boolean.FALSE});
        int ticks = 0;
        do {
            GameHost.call("Ball.simulate", 66);
        } while (GameHost.i("Ball.movingCount") != 0 && ++ticks < 1000);
        assertTrue("balls come to rest", ticks < 1000);
        GameHost.call("evaluateShotRules");
        GameHost.call("applyShotOutcome");
    }

    static Object[][] pairs() throws Exception {
        Object[][] grid = (Object[][]) GameHost.get("contactPairs");
        Object[][] out = new Object[GameHost.i("contactCount")][];
        for (int k = 0; k < out.length; k++) {
            out[k] = grid[k];
        }
        return out;
    }

    /** A rack of the rule set, the table cleared to the listed balls, and a shot at (ax, ay). */
    static void shot(int mode, int[][] spots, int ax, int ay, int power) throws Exception {
        rack(mode);
        GameHost.set("breakDone", Boolean.TRUE);
        table(spots, ax, ay, power);
    }

    /** The shot on the rack and rule state as it stands. */
    static void table(int[][] spots, int ax, int ay, int power) throws Exception {
        GameHost.set("currentSide", Integer.valueOf(0));
        MatchTest.table(spots);
        MatchTest.aimAt(ax, ay);
        shoot(power);
    }

    static void assertTurn(boolean kept, boolean foul) throws Exception {
        assertEquals(kept ? 0 : 1, GameHost.i("currentSide"));
        assertEquals(foul, GameHost.b("ballInHand"));
        assertEquals(0, GameHost.i("rackResult"));
    }

    public void testCushionBouncePocketDropAndNoWayThroughARail() throws Exception {
        shot(2, new int[][] {{0, 30, 40}, {1, 50, 100}}, 0, 40, Q / 4);
        Object cue = MatchTest.ball(0);
        Object[][] p = pairs();
        assertTrue(p.length > 0);
        assertSame(cue, p[0][0]);
        assertEquals(8, MatchTest.bi(p[0][1], "type") & 0x18);
        assertFalse(MatchTest.bz(cue, "detached"));
        assertTrue(MatchTest.bi(cue, "x") > 12 * Q && MatchTest.bi(cue, "x") < 60 * Q);
        assertEquals(0, MatchTest.bi(cue, "energy"));

        // Hard into the rail it rests against: it comes back.
        shot(2, new int[][] {{0, 11, 40}, {1, 50, 100}}, 0, 40, Q);
        assertFalse(MatchTest.bz(cue, "detached"));
        assertTrue(MatchTest.bi(cue, "x") > 9 * Q);

        shot(2, new int[][] {{0, 20, 20}, {1, 50, 100}}, 8, 8, Q / 4);
        p = pairs();
        assertTrue(MatchTest.bz(cue, "detached"));
        assertSame(((Object[]) GameHost.get("pockets"))[0], cue.getClass().getField("pottedIn").get(cue));
        assertEquals(2, MatchTest.bi(p[p.length - 1][1], "type"));
    }

    public void testPotKeepsTheTurnAndScratchGivesBallInHand() throws Exception {
        shot(2, new int[][] {{0, 52, 52}, {1, 30, 30}, {9, 36, 100}}, 30, 30, Q / 2);
        assertTrue(MatchTest.bz(MatchTest.ball(1), "detached"));
        assertTurn(true, false);
        // The lowest ball left is the next one to hit.
        assertEquals(9, GameHost.i("forcedBall"));

        shot(2, new int[][] {{0, 20, 20}, {1, 50, 100}}, 8, 8, Q / 2);
        assertTurn(false, true);
    }

    public void testFoulsOfEachRuleSet() throws Exception {
        // 9-ball: the 9 hit before the lowest ball.
        shot(2, new int[][] {{0, 52, 52}, {9, 30, 30}, {1, 36, 100}}, 30, 30, Q / 2);
        assertTurn(false, true);
        // US 8-ball: on the open table a pot takes a group; then the other group's ball first is a foul.
        shot(0, new int[][] {{0, 52, 52}, {1, 30, 30}, {2, 40, 100}, {9, 36, 100}, {8, 50, 100}}, 30, 30, Q / 2);
        assertTurn(true, false);
        byte[] groups = (byte[]) GameHost.get("sideTargetBalls");
        assertEquals(3, groups[0]);
        assertEquals(11, groups[1]);
        assertFalse(GameHost.b("tableOpen"));
        table(new int[][] {{0, 52, 52}, {9, 30, 30}, {2, 40, 100}, {8, 50, 100}}, 30, 30, Q / 2);
        assertTurn(false, true);
        // UK 8-ball: the cue ball in a pocket.
        shot(1, new int[][] {{0, 20, 20}, {1, 50, 100}, {9, 40, 100}}, 8, 8, Q / 2);
        assertTurn(false, true);
    }

    public void testTheEightAndTheNineEndTheRack() throws Exception {
        // 9-ball: the lowest ball first, and the 9 goes down: the shooter wins.
        shot(2, new int[][] {{0, 52, 52}, {1, 38, 38}, {9, 30, 30}}, 38, 38, Q / 2);
        assertEquals(2, GameHost.i("rackResult"));
        // US 8-ball: the 8 before the group is done loses; on the 8 it wins.
        shot(0, new int[][] {{0, 52, 52}, {8, 30, 30}, {1, 36, 100}}, 30, 30, Q / 2);
        assertEquals(3, GameHost.i("rackResult"));
        // The last solid down puts the shooter on the 8.
        shot(0, new int[][] {{0, 52, 52}, {1, 30, 30}, {9, 36, 100}, {8, 50, 100}}, 30, 30, Q / 2);
        assertEquals(8, ((byte[]) GameHost.get("sideTargetBalls"))[0]);
        table(new int[][] {{0, 52, 52}, {8, 30, 30}, {9, 36, 100}}, 30, 30, Q / 2);
        assertEquals(2, GameHost.i("rackResult"));
    }

    public void testBallInHandIsRefusedOverAnotherBall() throws Exception {
        rack(0);
        GameHost.set("breakDone", Boolean.TRUE);
        MatchTest.table(new int[][] {{0, 36, 91}, {1, 50, 91}});
        int top = GameHost.i("stackTop") + 1;
        GameHost.set("stackTop", Integer.valueOf(top));
        ((int[]) GameHost.get("screenStack"))[top] = 5;
        GameHost.set("nextScreen", Integer.valueOf(5));
        GameHost.set("nextPhase", Integer.valueOf(0));
        GameHost.call("dispatchState");
        // No speech pending.
        GameHost.set("speechPopCount", GameHost.get("speechPushCount"));
        MatchTest.place(1, 39, 91, true);
        GameHost.call("keyPressed", GameHost.FIRE);
        GameHost.call("shiftKeys");
        GameHost.call("dispatchState");
        assertEquals(1, GameHost.i("nextPhase"));
        assertEquals(top, GameHost.i("stackTop"));
        // The blinking prompt shows in its box, over the two players' tables as a match loads them.
        for (int side = 1; side >= 0; side--) {
            GameHost.set("currentSide", Integer.valueOf(side));
            GameHost.call("loadCharacter", side);
        }
        // The text is white, drawn smooth: its pixels are the light ones.
        int light = 0;
        for (int k = 0; k < 5 && light == 0; k++) {
            Image frame = Image.createImage(240, 320);
            GameHost.set("blinkPhase", Integer.valueOf(4));
            GameHost.hold(false);
            GameHost.call("paint", new Object[] {frame.getGraphics()});
            GameHost.hold(true);
            int[] rgb = new int[90 * 20];
            frame.getRGB(rgb, 0, 90, 70, 177, 90, 20);
            for (int i = 0; i < rgb.length; i++) {
                light += (rgb[i] >> 16 & 0xff) > 0x80 ? 1 : 0;
            }
        }
        assertTrue(light > 0);
        MatchTest.place(1, 50, 91, true);
        GameHost.call("keyPressed", GameHost.FIRE);
        GameHost.call("shiftKeys");
        GameHost.call("dispatchState");
        assertEquals(2, GameHost.i("nextPhase"));
        assertEquals(top - 1, GameHost.i("stackTop"));
    }

    /**
     * The CPU's turn as screen 19 runs it, for the strongest opponent (8, who also plans banks and
     * combinations), on a 9-ball table with the balls listed; returns the records of its planned shots.
     */
    static int[] cpuPlans(int[][] spots) throws Exception {
        rack(2);
        GameHost.set("breakDone", Boolean.TRUE);
        GameHost.set("currentSide", Integer.valueOf(1));
        ((int[]) GameHost.get("sideCharacters"))[1] = 8;
        MatchTest.table(spots);
        GameHost.set("lagDone", Boolean.TRUE);
        GameHost.set("ballInHand", Boolean.FALSE);
        GameHost.set("shotFlags", Integer.valueOf(0));
        GameHost.set("cpuSearchState", Integer.valueOf(0));
        GameHost.call("stepCpuPlanner", 0, 0);
        for (int n = 0; GameHost.i("cpuSearchState") != 5 && n < 1000; n++) {
            GameHost.call("stepCpuPlanner", GameHost.i("cpuSearchState"), 1);
        }
        assertEquals(5, GameHost.i("cpuSearchState"));
        int[] records = new int[GameHost.i("routeCount")];
        int[] recorded = (int[]) GameHost.get("routeRecords");
        for (int k = 0; k < records.length; k++) {
            records[k] = recorded[k * 3];
        }
        return records;
    }

    public void testCpuPlansPotsAndCombinations() throws Exception {
        // A plain pot: the cue ball reaches the 1 behind its line to the top-left pocket.
        assertTrue(cpuPlans(new int[][] {{0, 40, 40}, {1, 20, 20}, {9, 50, 100}}).length > 0);
        assertTrue(GameHost.i("bestRoute") >= 0);
        // The best plan here comes from the last search stage: the cue ball on a node of the 1
        // that the fourth level expanded.
        int[] plans = cpuPlans(new int[][] {{0, 36, 110}, {1, 26, 14}, {9, 14, 60}});
        Object[][] nodes = (Object[][]) GameHost.get("searchNodes");
        int[][] paths = (int[][]) GameHost.get("levelNodeRanges");
        Object[] aim = (Object[]) nodes[plans[GameHost.i("bestRoute")]][3];
        assertSame(MatchTest.ball(1), aim[0]);
        int at = paths[4][0];
        while (at < paths[4][1] && nodes[at] != aim) {
            at++;
        }
        assertTrue(paths[4][0] > 0 && nodes[at] == aim);
        // With ball in hand the walk over a full queue ends after its last slot.
        paths[1][0] = 6;
        paths[1][1] = 59;
        GameHost.set("placementCursor", Integer.valueOf(54));
        GameHost.call("placeCueBallForCpu");
        assertEquals(-1, GameHost.i("placementCursor"));
    }
}
