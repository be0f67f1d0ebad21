package unnamed;

/**
 * Balls, pockets, cushion pieces, the cue stick and the hand (types 1, 2, 8, 16, 512), plus the
 * ghost-based prediction engine and the real-ball physics. Positions are 14-bit fixed point
 * (16384 = 1.0 table unit), y negated.
 *
 * Physics: energy is a distance budget and the speed is proportional to energy + CREEP, so balls
 * slow down and stop in finite time. Bodies move in straight sub-steps with contacts solved exactly
 * inside them. Ball-ball contacts swap the speed components along the line of centres, and a struck
 * ball pushes the resting balls it nearly touches at once, so a break spreads the rack. Each contact
 * found by stepBalls or simulate is reported once to GameCanvas.handleCollision (struck ball first).
 */
public final class Ball {
    private static final int BALL_RADIUS = 36864;       // ball radius, 2.25 units
    private static final int BALL_DIAMETER = 73728;     // two radii
    private static final int POCKET_R = 53248;          // capture radius around a pocket centre, 3.25 units
    private static final int SEPARATION_MARGIN = 4096;  // separation margin for the lastHit skip
    private static final int PUSH_GAP = 12288;          // a struck ball pushes resting balls this close at once
    private static final int SUBSTEP_MS = 16;           // sub-step, ms
    private static final int UNITS_PER_ENERGY = 3;      // units travelled per unit of energy
    private static final int TAU = 1500;                // energy falls by (energy + CREEP) / TAU per ms
    private static final int CREEP = 147456;            // 9.0
    private static final int BALL_E = 15892;            // speed kept in a ball-ball contact (0.97)
    private static final int CUSHION_E = 12288;         // energy kept at a cushion (0.75)
    private static final int SPIN_TURN = 4915;          // rebound turn for full side spin, 0.3 rad
    private static final int DRAW_GAIN = 8192;          // share of the spin vector used at the first ball hit
    private static final long CURVE = 4096L << 14;      // masse: turn (rad) = side part * distance / CURVE
    private static final int HAND_STEP = 32768;         // hand carry per call, 2 units
    // markBallsOffTable's box for the ball centre: x 6.75..67.25, -y 6.75..120.25
    private static final int XMIN = 110592, XMAX = 1101824, YMIN = 110592, YMAX = 1970176;

    // ---- static: engine tables and event registers ----
    private static final Ball NO_CONTACT = new Ball(0, null);      // "no event"
    private static final Ball OFF_TABLE = new Ball(128, null);     // ball left the table
    private static final Ball JUMP_OVER = new Ball(256, null);     // airborne ball passed over a ball
    public static Ball[] ghosts = new Ball[16];                    // ghosts by ball number
    public static Ball[] cushionSegments = new Ball[32];           // cushion segments (type 8), filled by loadTableObjects
    public static Ball[] cushionCorners = new Ball[32];            // cushion vertices (type 16), filled by loadTableObjects
    public static Ball firstBall;                                  // head of the real-ball list, linked by nextInList
    public static Ball firstPocket;                                // head of the pocket list, linked by nextInList
    public static Ball bouncePoint = new Ball(8, null);            // node actor of bank shots
    public static Ball lastContact = NO_CONTACT;                   // object of the last event; never null
    public static Ball struckBall;                                 // struck ball of the last ball-ball event
    public static int movingCount;                                 // bodies still moving after the last step
    public static int[][] vectorPool = new int[8][2];              // scratch vector pool
    public static int vectorPoolTop = -1;                          // pool top

    private static Ball eventMover, eventObject, eventPassedOver;  // event: mover, object touched, ball jumped / cushion
    private static Ball[] stepTable, spreadQueue = new Ball[16];   // table of the running step; spread() queue
    private static int zeroTimeEvents;                             // events in a row that used no time
    private static int[] stepX = new int[16], stepY = new int[16], stepEnergy = new int[16];

    // ---- instance ----
    public int type;                             // 1 ball, 2 pocket, 8 segment, 16 vertex, 512 stick/hand
    public int kind;                             // stage type; ball number 0..15
    public int x;
    public int y;                                // negated
    public int[] pos = new int[2];               // layout spot / pocket aim point / segment start / placement target
    public int[] segmentEnd = new int[2];        // segment end
    public int[] segmentDirection = new int[2];  // segment unit direction
    public int[] normal = new int[2];            // segment unit normal
    public Ball next;                            // tableObjectList load chain
    public Ball nextInList;                      // engine list link (firstBall / firstPocket)
    public Ball ghost;                           // ghost of a real ball; null for ghosts and non-balls
    public Ball pottedIn;                        // pocket holding this ball
    public Ball lastHit;                         // last object touched
    public SpriteAnimation sprite;
    public boolean detached;                     // out of play
    public boolean notInLayout;                  // not in the current layout (written by loadLayout)
    public int placementState;                   // 3 placed; hand: 0 carrying, 1 arrived
    public boolean moving;
    public int touchedTypes;                     // types touched since the last reset
    public int testing;                          // 1 while swept by testCollision
    public int[] delta = new int[2];             // sweep displacement for testCollision
    public int[] direction = new int[2];         // unit direction of travel
    public int[] spinVector = new int[2];        // spin vector: draw/follow along the shot, masse sideways
    public int energy;                           // distance budget, Q14 (UNITS_PER_ENERGY units of travel each)
    public int sideSpin;                         // side spin
    public int firstHop;                         // jump: first hop, length in 1/16 units
    public int secondHop;                        // jump: second hop

    public Ball(int type, SpriteAnimation sprite) {
        this.type = type;
        this.sprite = sprite;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        syncSprite();
    }

    public final void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
        syncSprite();
    }

    /** Registers the body on first use, stops it and re-syncs its sprite (the cue stick its pose). */
    public final void refresh() {
        if (type == 1 && ghost == null && kind >= 0 && kind < 16 && ghosts[kind] != this) {
            Ball g = new Ball(1, null);
            g.kind = kind;
            g.x = x;
            g.y = y;
            ghosts[kind] = g;
            ghost = g;
            firstBall = append(firstBall, this);
        } else if (type == 2) {
            firstPocket = append(firstPocket, this);
        }
        if (ghost != null) {
            ghost.sprite = sprite;
        }
        stop(this);
        touchedTypes = 0;
        lastHit = null;
        pottedIn = null;
        syncSprite();
        if (type == 512 && sprite == null) {
            GameCanvas.cueHoldTimer = 750;
            poseCueStick();
        }
    }

    public final boolean update() {
        if (type == 512) {
            return sprite == null ? updateCueStick() : updateHand();
        }
        if (type != 1 || kind >= 0 && kind < 16 && ghosts[kind] == this) {
            return type == 1 && !detached && energy > 0;    // ghost: no side effects
        }
        if (!detached) {
            pottedIn = null;
        }
        syncSprite();
        return moving = !detached && energy > 0;
    }

    /** Takes over the physical state of a ghost (break pre-simulation). */
    public final void restore(Ball src) {
        x = src.x;
        y = src.y;
        System.arraycopy(src.direction, 0, direction, 0, 2);
        System.arraycopy(src.spinVector, 0, spinVector, 0, 2);
        energy = src.energy;
        sideSpin = src.sideSpin;
        firstHop = src.firstHop;
        secondHop = src.secondHop;
        detached = src.detached;
        pottedIn = src.pottedIn;
        moving = src.moving;
        placementState = src.placementState;
        Ball h = src.lastHit;
        lastHit = h != null && h.type == 1 ? GameCanvas.tableBalls[h.kind] : h;
    }

    /** Runs table until its first contact (returns the unused ms) or for budget ms (returns -1). */
    public static final int stepBalls(Ball[] table, int budget, boolean flag) {
        lastContact = NO_CONTACT;
        int r = runUntilContact(table, budget);
        if (r >= 0) {
            resolve(true);
            movingCount = countMoving(table);
        }
        return r;
    }

    /** Real-ball physics for ms milliseconds. */
    public static final void simulate(int ms) {
        Ball[] t = GameCanvas.tableBalls;
        for (int n = 0; ms >= 0 && n < 256; n++) {
            if ((ms = runUntilContact(t, ms)) >= 0) {
                resolve(true);
            }
        }
        movingCount = countMoving(t);
        for (int i = 0; i < t.length; i++) {
            if (t[i] != null) {
                t[i].syncSprite();
            }
        }
    }

    /** Part (of budget) of its delta that the ghost marked testing sweeps before it touches a ball. */
    public static final int testCollision(Ball[] group, int budget, boolean a, boolean b, boolean c) {
        Ball p = null;
        for (int i = 0; i < group.length && p == null; i++) {
            if (group[i] != null && group[i].testing != 0) {
                p = group[i];
            }
        }
        if (p == null) {
            return budget;
        }
        int best = 16384;
        for (int i = 0; i < group.length; i++) {
            Ball o = group[i];
            if (o != null && o != p && !o.detached && o.kind != p.kind) {
                int s = sweep(p.x - o.x, p.y - o.y, p.delta[0], p.delta[1], BALL_DIAMETER);
                if (s >= 0 && s < best) {
                    best = s;
                }
            }
        }
        return (int) ((long) best * budget >> 14);
    }

    /** Distance the ghost mover travels before it first touches target, else limit. */
    public static final int distanceToHit(int limit, Ball mover, Ball target) {
        syncGhosts(mover);
        int total = 0;
        int budget = 1000;
        for (int n = 0; n < 256 && !mover.detached && mover.energy > 0; n++) {
            int e = mover.energy;
            budget = runUntilContact(ghosts, budget);
            total += (e - mover.energy) * UNITS_PER_ENERGY;
            if (budget < 0) {
                budget = 1000;
            } else if (eventMover == mover && eventObject.type == 1) {
                return eventObject.kind == target.kind ? total : limit;
            } else if (eventMover == mover && (eventObject.type == 2 || eventObject.type == 128)) {
                return limit;
            } else {
                resolve(false);
            }
        }
        return limit;
    }

    /** Shot-difficulty factor grown by its own value for every 64 units of route. */
    public static final int scaleByDistance(int factor, int distance) {
        return factor + (int) ((long) factor * distance >> 20);
    }

    /** True while another in-play real ball overlaps b. */
    public static final boolean isBlocked(Ball b) {
        for (int k = 0; k < 16; k++) {
            Ball o = GameCanvas.tableBalls[k];
            if (o != null && o != b && !o.detached) {
                long ex = o.x - b.x, ey = o.y - b.y;
                if (ex * ex + ey * ey < (long) BALL_DIAMETER * BALL_DIAMETER) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Puts every ghost on its real ball, at rest, and clears the event registers. */
    public static final void resetGhosts() {
        syncGhosts(null);
        lastContact = NO_CONTACT;
        struckBall = null;
        movingCount = 0;
    }

    /** Puts every ghost on its real ball, at rest but for keep, whose motion stays. */
    private static void syncGhosts(Ball keep) {
        for (int k = 0; k < 16; k++) {
            Ball r = GameCanvas.tableBalls[k], g = ghosts[k];
            if (r != null && g != null) {
                g.x = r.x;
                g.y = r.y;
                g.kind = r.kind;
                g.type = r.type;
                g.sprite = r.sprite;
                g.detached = r.detached;
                g.pottedIn = r.pottedIn;
                g.placementState = r.placementState;
                if (g != keep) {
                    stop(g);
                }
                g.lastHit = null;
                g.testing = g.touchedTypes = 0;
            }
        }
    }

    // ---- engine ----

    private static int runUntilContact(Ball[] table, int budget) {
        int t = 0;
        stepTable = table;
        boolean quiet = zeroTimeEvents >= 32;
        if (quiet) {
            zeroTimeEvents = 0;
        }
        while (t < budget) {
            int dt = budget - t < SUBSTEP_MS ? budget - t : SUBSTEP_MS;
            int n = 0;
            for (int i = 0; i < table.length; i++) {
                Ball b = table[i];
                stepEnergy[i] = stepX[i] = stepY[i] = 0;
                if (b != null && !b.detached && b.energy > 0) {
                    unit(b.direction);
                    int d = stepEnergy[i] = (int) Math.min(b.energy, ((long) b.energy + CREEP) * dt / TAU);
                    stepX[i] = (int) ((long) b.direction[0] * d * UNITS_PER_ENERGY >> 14);
                    stepY[i] = (int) ((long) b.direction[1] * d * UNITS_PER_ENERGY >> 14);
                    n++;
                }
            }
            if (n == 0) {
                break;
            }
            eventMover = null;
            int s = quiet ? 16385 : findEvent(table);
            quiet = false;
            if (s > 16384) {
                s = 16384;
            }
            for (int i = 0; i < table.length; i++) {
                if (stepEnergy[i] > 0) {
                    advance(table[i], (int) ((long) stepEnergy[i] * s >> 14));
                }
            }
            if (eventMover != null) {
                t += dt * s >> 14;
                zeroTimeEvents = t == 0 ? zeroTimeEvents + 1 : 0;
                return budget - t;
            }
            t += dt;
        }
        movingCount = countMoving(table);
        return -1;
    }

    /** Earliest contact of a moving body in this sub-step: its fraction (Q14); sets eventMover/eventObject/eventPassedOver. */
    private static int findEvent(Ball[] table) {
        int best = 16385;
        eventMover = null;
        for (int i = 0; i < table.length; i++) {
            if (stepEnergy[i] <= 0) {
                continue;
            }
            Ball a = table[i];
            boolean air = a.firstHop > 0 || a.secondHop > 0;
            int px = a.x, py = a.y, mx = stepX[i], my = stepY[i];
            int s;
            for (Ball p = firstPocket; p != null; p = p.nextInList) {
                if ((s = sweep(px - p.x, py - p.y, mx, my, POCKET_R)) >= 0 && s < best) {
                    best = recordEvent(s, a, p, null);
                }
            }
            for (int j = 0; j < table.length; j++) {
                Ball b = table[j];
                if (b == null || b == a || b.detached || (stepEnergy[j] > 0 && j < i)) {
                    continue;
                }
                long rx = px - b.x, ry = py - b.y, qx = mx - stepX[j], qy = my - stepY[j];
                long d2 = rx * rx + ry * ry;
                boolean over = air || b.firstHop > 0 || b.secondHop > 0;
                // just touched: only a real approach (over 1/64 unit per step) is a new contact
                if ((a.lastHit == b || b.lastHit == a) && d2 < (long) (BALL_DIAMETER + SEPARATION_MARGIN) * (BALL_DIAMETER + SEPARATION_MARGIN)
                        && (over || -(rx * qx + ry * qy) < 256L * BALL_DIAMETER)) {
                    continue;
                }
                if ((s = sweep(rx, ry, qx, qy, BALL_DIAMETER)) < 0 || s >= best) {
                    continue;
                }
                if (!over) {
                    best = recordEvent(s, a, b, null);
                } else if (d2 >= (long) BALL_DIAMETER * BALL_DIAMETER) {     // not already passing over it
                    best = air ? recordEvent(s, a, JUMP_OVER, b) : recordEvent(s, b, JUMP_OVER, a);
                }
            }
            for (int k = 0; k < cushionSegments.length; k++) {
                Ball g = cushionSegments[k];
                if (g == null) {
                    continue;
                }
                long sd = ((long) (px - g.pos[0]) * g.normal[0] + (long) (py - g.pos[1]) * g.normal[1]) >> 14;
                long ds = ((long) mx * g.normal[0] + (long) my * g.normal[1]) >> 14;
                if (sd < 0) {
                    sd = -sd;
                    ds = -ds;
                }
                if (ds >= 0 || sd + ds > BALL_RADIUS || (a.lastHit == g && sd < BALL_RADIUS + SEPARATION_MARGIN)) {
                    continue;
                }
                s = sd <= BALL_RADIUS ? 0 : (int) ((sd - BALL_RADIUS << 14) / -ds);
                if (s >= best) {
                    continue;
                }
                long cx = px + ((long) mx * s >> 14) - g.pos[0], cy = py + ((long) my * s >> 14) - g.pos[1];
                long along = cx * g.segmentDirection[0] + cy * g.segmentDirection[1] >> 14;
                long ex = g.segmentEnd[0] - g.pos[0], ey = g.segmentEnd[1] - g.pos[1];
                if (along >= 0 && along <= isqrt(ex * ex + ey * ey)) {
                    best = recordEvent(s, a, air ? OFF_TABLE : g, g);
                }
            }
            for (int k = 0; k < cushionCorners.length; k++) {
                Ball v = cushionCorners[k];
                if (v == null) {
                    continue;
                }
                long rx = px - v.x, ry = py - v.y;
                if (a.lastHit == v && rx * rx + ry * ry < (long) (BALL_RADIUS + SEPARATION_MARGIN) * (BALL_RADIUS + SEPARATION_MARGIN)) {
                    continue;
                }
                if ((s = sweep(rx, ry, mx, my, BALL_RADIUS)) >= 0 && s < best) {
                    best = recordEvent(s, a, air ? OFF_TABLE : v, v);
                }
            }
            s = exitFraction(px, mx, XMIN, XMAX);
            int sy = exitFraction(-py, -my, YMIN, YMAX);
            if (sy >= 0 && (s < 0 || sy < s)) {
                s = sy;
            }
            if (s >= 0 && s < best) {
                best = recordEvent(s, a, OFF_TABLE, null);
            }
        }
        return best;
    }

    private static int recordEvent(int s, Ball a, Ball b, Ball j) {
        eventMover = a;
        eventObject = b;
        eventPassedOver = j;
        return s;
    }

    /** Applies the contact found by run(); with report set, tells GameCanvas and sets current/target. */
    private static void resolve(boolean report) {
        Ball a = eventMover, b = eventObject, c1 = a, c2 = b;
        a.touchedTypes |= b.type;
        switch (b.type) {
        case 1:
            c1 = collide(a, b);
            c2 = c1 == a ? b : a;
            if (report) {
                struckBall = c1;
            }
            b = c1;
            break;
        case 2:
            a.detached = true;
            a.pottedIn = b;
            stop(a);
            a.x = b.x;
            a.y = b.y;
            break;
        case 8:
        case 16:
            int[] n = vectorPool[++vectorPoolTop];
            if (b.type == 8) {
                n[0] = b.normal[0];
                n[1] = b.normal[1];
                if ((long) (a.x - b.pos[0]) * n[0] + (long) (a.y - b.pos[1]) * n[1] < 0) {
                    n[0] = -n[0];
                    n[1] = -n[1];
                }
            } else {
                n[0] = a.x - b.x;
                n[1] = a.y - b.y;
                unit(n);
            }
            bounce(a, n);
            vectorPoolTop--;
            a.lastHit = b;
            break;
        case 128:
            // carried on along its path until it is outside the cull box of markBallsOffTable
            int ux = a.direction[0], uy = a.direction[1];
            a.detached = true;
            a.pottedIn = null;
            stop(a);
            for (int k = 0; k < 160 && a.onTable(); k++) {
                a.x += ux;
                a.y += uy;
            }
            if (a.onTable()) {
                a.x = 0;
            }
            break;
        default:
            a.lastHit = eventPassedOver;
            break;
        }
        if (report) {
            lastContact = b;
            GameCanvas.handleCollision(c1, c2);
        }
        if (b.type == 1) {
            spread(c1, report);
        }
    }

    /** The struck ball passes the push on at once to resting balls it (nearly) touches, as in a rack. */
    private static void spread(Ball first, boolean report) {
        spreadQueue[0] = first;
        int n = 1, seen = 1 << first.kind;
        for (int h = 0; h < n; h++) {
            Ball s = spreadQueue[h];
            for (int j = 0; j < stepTable.length && s.energy > 0; j++) {
                Ball c = stepTable[j];
                if (c == null || c == s || c.detached || c.energy > 0 || (seen >> c.kind & 1) != 0) {
                    continue;
                }
                long ex = c.x - s.x, ey = c.y - s.y;
                if (ex * ex + ey * ey < (long) (BALL_DIAMETER + PUSH_GAP) * (BALL_DIAMETER + PUSH_GAP) && ex * s.direction[0] + ey * s.direction[1] > 0) {
                    collide(s, c);
                    if (report) {
                        GameCanvas.handleCollision(c, s);
                    }
                    if (c.energy > 0 && n < 16) {
                        spreadQueue[n++] = c;
                        seen |= 1 << c.kind;
                    }
                }
            }
        }
    }

    /** Equal-mass contact; returns the struck ball. */
    private static Ball collide(Ball a, Ball b) {
        int[] n = vectorPool[++vectorPoolTop];
        n[0] = b.x - a.x;
        n[1] = b.y - a.y;
        unit(n);
        if (n[0] == 0 && n[1] == 0) {
            n[0] = 16384;
        }
        long sa = a.energy > 0 ? a.energy + CREEP : 0, sb = b.energy > 0 ? b.energy + CREEP : 0;
        long ax = a.direction[0] * sa >> 14, ay = a.direction[1] * sa >> 14;
        long bx = b.direction[0] * sb >> 14, by = b.direction[1] * sb >> 14;
        long an = ax * n[0] + ay * n[1] >> 14, bn = bx * n[0] + by * n[1] >> 14;
        Ball striker = an >= -bn ? a : b;
        vectorPoolTop--;
        int vx = striker.spinVector[0], vy = striker.spinVector[1];
        setMotion(a, ax + ((bn - an) * n[0] >> 14), ay + ((bn - an) * n[1] >> 14));
        setMotion(b, bx + ((an - bn) * n[0] >> 14), by + ((an - bn) * n[1] >> 14));
        if (vx != 0 || vy != 0) {
            // draw / follow: the spin left at the first ball contact turns into motion
            long mx = ((long) striker.direction[0] * striker.energy >> 14) + ((long) vx * DRAW_GAIN >> 14);
            long my = ((long) striker.direction[1] * striker.energy >> 14) + ((long) vy * DRAW_GAIN >> 14);
            int sp = striker.sideSpin;
            stop(striker);
            long len = isqrt(mx * mx + my * my);
            if (len > 0) {
                striker.energy = (int) len;
                striker.direction[0] = (int) ((mx << 14) / len);
                striker.direction[1] = (int) ((my << 14) / len);
                striker.sideSpin = sp;
                striker.moving = true;
            }
        }
        a.lastHit = b;
        b.lastHit = a;
        return striker == a ? b : a;
    }

    /** Sets direction and energy from a speed vector (length = energy + CREEP), keeping BALL_E of it. */
    private static void setMotion(Ball b, long vx, long vy) {
        long len = isqrt(vx * vx + vy * vy);
        int e = (int) ((len * BALL_E >> 14) - CREEP);
        if (e <= 0) {
            stop(b);
            return;
        }
        b.direction[0] = (int) ((vx << 14) / len);
        b.direction[1] = (int) ((vy << 14) / len);
        b.energy = e;
        b.moving = true;
    }

    /** Cushion rebound about the unit normal n (pointing to the ball's side), turned by side spin. */
    private static void bounce(Ball a, int[] n) {
        int[] v = a.direction;
        long vn = (long) v[0] * n[0] + (long) v[1] * n[1] >> 14;
        if (vn < 0) {
            v[0] -= (int) (2 * vn * n[0] >> 14);
            v[1] -= (int) (2 * vn * n[1] >> 14);
        }
        long turn = -((long) a.sideSpin * SPIN_TURN >> 14);
        int w0 = v[0] - (int) (v[1] * turn >> 14);
        int w1 = v[1] + (int) (v[0] * turn >> 14);
        if ((long) w0 * n[0] + (long) w1 * n[1] > 1638L << 14) {
            v[0] = w0;
            v[1] = w1;
        }
        unit(v);
        a.sideSpin /= 2;
        a.spinVector[0] = a.spinVector[1] = 0;
        a.energy = (int) ((long) a.energy * CUSHION_E >> 14);
        if (a.energy <= 0) {
            stop(a);
        }
    }

    /** Spends dist energy moving b along its direction: spin vector decay, masse curve, jump hops. */
    private static void advance(Ball b, int dist) {
        int e = b.energy;
        int[] w = b.direction;
        long run = (long) dist * UNITS_PER_ENERGY;
        b.x += (int) (w[0] * run >> 14);
        b.y += (int) (w[1] * run >> 14);
        b.energy = e - dist;
        int hop = (int) (run >> 10);               // jump hops are counted in 1/16 units
        if (b.firstHop > 0) {
            b.firstHop = b.firstHop > hop ? b.firstHop - hop : 0;
        } else if (b.secondHop > 0) {
            b.secondHop = b.secondHop > hop ? b.secondHop - hop : 0;
        }
        if (b.energy <= 0) {
            stop(b);
            return;
        }
        int[] v = b.spinVector;
        if (v[0] != 0 || v[1] != 0) {
            v[0] = (int) ((long) v[0] * b.energy / e);
            v[1] = (int) ((long) v[1] * b.energy / e);
            long turn = (((long) v[1] * w[0] - (long) v[0] * w[1]) >> 14) * run / CURVE;
            if (turn != 0) {
                int w0 = w[0];
                w[0] -= (int) (w[1] * turn >> 14);
                w[1] += (int) (w0 * turn >> 14);
                unit(w);
            }
        }
    }

    private static void stop(Ball b) {
        b.energy = b.sideSpin = b.firstHop = b.secondHop = 0;
        b.spinVector[0] = b.spinVector[1] = 0;
        b.direction[0] = b.direction[1] = 0;
        b.moving = false;
    }

    private static int countMoving(Ball[] table) {
        int n = 0;
        for (int i = 0; i < table.length; i++) {
            Ball b = table[i];
            if (b != null && (b.moving = !b.detached && b.energy > 0)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Fraction (Q14) of the move (mx, my) at which a point at (px, py), relative to an obstacle at
     * the origin, first comes within r of it; 0 if it already is and approaches; -1 if never.
     */
    private static int sweep(long px, long py, long mx, long my, int r) {
        long reach = r + Math.abs(mx) + Math.abs(my);
        long along = -(px * mx + py * my);
        if (along <= 0 || px > reach || -px > reach || py > reach || -py > reach) {
            return -1;
        }
        long len = isqrt(mx * mx + my * my);
        along /= len;
        long perp = (px * my - py * mx) / len;
        long h = (long) r * r - perp * perp;
        if (h <= 0) {
            return -1;
        }
        long touch = along - isqrt(h);
        if (touch > len) {
            return -1;
        }
        return touch <= 0 ? 0 : (int) ((touch << 14) / len);
    }

    /** Fraction (Q14) of the move d at which p leaves [lo, hi]; -1 if it stays inside. */
    private static int exitFraction(long p, long d, int lo, int hi) {
        if (d < 0 && p + d < lo) {
            return p <= lo ? 0 : (int) ((p - lo << 14) / -d);
        }
        if (d > 0 && p + d > hi) {
            return p >= hi ? 0 : (int) ((hi - p << 14) / d);
        }
        return -1;
    }

    private static long isqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        int b = 0;
        for (long q = v; q > 0; q >>= 2) {
            b++;
        }
        long r = 1L << b;
        while (true) {
            long q = (r + v / r) >> 1;
            if (q >= r) {
                return r;
            }
            r = q;
        }
    }

    /** Scales v to length 16384; (0, 0) stays. */
    private static void unit(int[] v) {
        long len = isqrt((long) v[0] * v[0] + (long) v[1] * v[1]);
        if (len > 0) {
            v[0] = (int) (((long) v[0] << 14) / len);
            v[1] = (int) (((long) v[1] << 14) / len);
        }
    }

    private static Ball append(Ball head, Ball b) {
        if (head == null) {
            return b;
        }
        Ball t = head;
        while (t != b && t.nextInList != null) {
            t = t.nextInList;
        }
        if (t != b) {
            t.nextInList = b;
        }
        return head;
    }

    private boolean onTable() {
        return x >= XMIN && x <= XMAX && -y >= YMIN && -y <= YMAX;
    }

    /** Real balls only: sprite position = table units, x shifted by tableOffsetX. */
    private void syncSprite() {
        if (sprite != null && ghost != null) {
            sprite.setPosition((x >> 14) + GameCanvas.tableOffsetX, -(y >> 14));
        }
    }

    // ---- cue stick (cueStick) and hand (handActor) ----

    private boolean updateCueStick() {
        int q = GameCanvas.cueGap;
        switch (GameCanvas.cueStickMode) {
        case 0:
            return false;
        case 5:
            q = q > 36864 ? Math.max(36864, q - 16384) : Math.min(36864, q + 16384);
            break;
        case 9:
            if (q <= GameCanvas.backswingLength) {
                q += 24576;
            }
            break;
        case 4:
            q -= Math.max(GameCanvas.powerStrike ? 98304 : 65536, q >> 1);
            if (q < 36864) {
                q = 36864;
            }
            break;
        case 10:
            GameCanvas.cueHoldTimer -= GameCanvas.elapsedMs > 0 ? GameCanvas.elapsedMs : 66;
            q = q > 8192 ? q - 8192 : 0;
            if (GameCanvas.cueHoldTimer <= 0) {
                GameCanvas.cueStickMode = 11;
            }
            break;
        default:
            break;
        }
        GameCanvas.cueGap = q;
        poseCueStick();
        return GameCanvas.cueStickMode != 0;
    }

    /** Tip of the stick cueGap behind the cue ball (or the spot saved when the strike began). */
    private void poseCueStick() {
        int mode = GameCanvas.cueStickMode;
        Ball cue = GameCanvas.cueBall;
        if (mode != 4 && mode != 10 && mode != 11 && cue != null) {
            pos[0] = cue.x;
            pos[1] = cue.y;
        }
        int[] d = vectorPool[++vectorPoolTop];
        System.arraycopy(GameCanvas.aimDirection, 0, d, 0, 2);
        unit(d);
        int q = GameCanvas.cueGap;
        GameCanvas.cueTipX = (pos[0] - (int) ((long) d[0] * q >> 14) >> 14) + GameCanvas.tableOffsetX;
        GameCanvas.cueTipY = -(pos[1] - (int) ((long) d[1] * q >> 14) >> 14);
        vectorPoolTop--;
    }

    private boolean updateHand() {
        if (detached) {
            return false;
        }
        Ball b = GameCanvas.carriedBall;
        if (b == null) {
            return true;
        }
        if (GameCanvas.currentScreen == 22) {
            long ex = b.pos[0] - b.x, ey = b.pos[1] - b.y;
            long len = isqrt(ex * ex + ey * ey);
            if (len > HAND_STEP) {
                b.setPosition(b.x + (int) (ex * HAND_STEP / len), b.y + (int) (ey * HAND_STEP / len));
                placementState = 0;
            } else {
                b.setPosition(b.pos[0], b.pos[1]);
                placementState = 1;
                GameCanvas.handArrived = true;
            }
        }
        sprite.advance();
        if (b.sprite != null) {
            sprite.setPosition(b.sprite.posX, b.sprite.posY);
        }
        return true;
    }
}
