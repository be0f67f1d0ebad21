package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int currentScreen;
    public static int phase2 = 0;
    public static int bestScore;
    public static int keyPressed;
    public static int offsetX2 = -19;
    public static int scrollY;
    public static boolean paused = false;
    public static int shakeOffset = -71;
    public static byte[] keyBuffer = new byte[4];
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static Image backImage2;
    public static Image badgeImage;
    public static Image[] imgPieces = new Image[6];
    public static Image[] effectImages = new Image[3];
    public static int[] boardCells;
    public static int flags;
    /**
     * 4 ints per side, indexed by activeIndex << 2. Entry 0 admits squads at level 0, and entry 1
     * selects the source squads.
     */
    public static int[] buttonMask = new int[8];
    public static int comboCount3;
    public static int difficulty;
    /**
     * 14 ints per level. Column 2 scales speed, column 5 scales random spread, column 6 is the
     * minimum chain value, and column 11 is the aim jitter.
     */
    public static int[] levelParams;
    /**
     * Each level stores its first and last node index. A first index of 0 marks an empty level,
     * except for level 0.
     */
    public static int[][] paths = new int[5][2];
    public static boolean canLeft;
    public static boolean canRight;
    public static Actor activeEntity;
    public static int ammo;
    public static int animFrame;
    /**
     * 60 node slots, indexed by dialogIndex.
     */
    public static Object[][] dialogTable = new Object[60][5];
    public static int dialogIndex;
    public static int[] dialogColors = new int[24];
    public static int hudX;
    public static boolean fading;
    public static int dirty = 0;
    public static int gameMode;
    public static byte activeSide;
    public static boolean doorOpen;
    public static boolean dirty2;
    public static int[] aimVector = newVector(0, 0);
    public static int aimPower;
    public static int[] cursorVector = newVector(0, 0);
    public static Actor anchorSprite;
    public static int gridWidth;
    public static int activeIndex;

    public static int[] activeLevel = new int[2];
    public static Random random;

    /**
     * A node slot holds: [0] actor, [1] position, [2] velocity, [3] parent node, [4] params or
     * memoized result. The int[2] arrays in slots [1] and [2] are created once and then reused by
     * later nodes in the same slot. There is no bounds check here, so callers keep dialogIndex
     * below 60.
     */
    public static final int enqueueNode(Actor entity, int[] pos, int[] velocity, int[] params, Object[] parent) {
        Object[] nodeData;
        (nodeData = dialogTable[dialogIndex])[0] = entity;
        if (nodeData[1] == null) {
            nodeData[1] = new int[2];
        }
        if (pos != null) {
            setVector((int[]) nodeData[1], pos);
        } else {
            setVectorXY((int[]) nodeData[1], 0, 0);
        }
        if (nodeData[2] == null) {
            nodeData[2] = new int[2];
        }
        if (velocity != null) {
            setVector((int[]) nodeData[2], velocity);
        } else {
            setVectorXY((int[]) nodeData[2], 0, 0);
        }
        nodeData[4] = params;
        nodeData[3] = parent;
        return dialogIndex++;
    }

    /**
     * Records take 3 ints each: node index, chain value and multiplier. The 24 slots allow 8
     * records, which is why callers require hudX < 8.
     */
    public static final int addRecord(int idx) {
        dialogColors[hudX * 3 + 0] = idx;
        return hudX++;
    }

    /**
     * Results are memoized in node[4]. Root nodes arrive with params already set. A node's result
     * array is stored before recursing, so re-entering the same node reads value 0. A zero parent
     * value propagates zero to the whole chain.
     */
    public static final int evaluateNode(Object[] node) {
        if (node[4] != null) {
            return ((int[]) node[4])[0];
        }
        int[] result = new int[4];
        node[4] = result;
        Object[] parent = (Object[]) node[3];
        result[0] = evaluateNode(parent);
        if (result[0] == 0) {
            result[0] = 0;
            return 0;
        }
        int[] parentParams = (int[]) parent[4];
        int[] velocity = copyVector((int[]) node[2]);
        Actor actor = (Actor) parent[0];
        int[] dir = copyVector((int[]) parent[2]);
        result[1] = vectorLength(velocity);
        result[2] = parentParams[2];
        normalizeVector(velocity);
        normalizeVector(dir);
        // 16384 is 1.0 in the Q14 fixed point used throughout.
        int dot = 16384;
        if (actor.kind == 8) {
            // Shifting left by 28, dividing by 8192 and shifting right by 14 doubles the factor.
            // For example, 1638 becomes 3276.
            result[2] = (int) (((long) parentParams[2] << 28) / 8192L >> 14);
        } else if (actor.kind == 1) {
            if (dir[0] != 0 || dir[1] != 0) {
                dot = dotVector(velocity, dir);
            }
            // A non-positive dot means the move runs perpendicular to or against the parent
            // direction. The node is given value 0.
            if (dot <= 0) {
                result[0] = 0;
                return 0;
            }
            // Dividing by the Q14 cosine enlarges the factor. A dot of 8192 (0.5) doubles it.
            result[2] = (int) (((long) result[2] << 28) / dot >> 14);
            result[0] = (int) ((long) parentParams[0] * dot >> 14);
        }
        result[2] = Actor.scaleByDistance(result[2], result[1]);
        result[1] += parentParams[1];
        // A factor above 32768 (2.0 in Q14) zeroes the value but leaves the rest of the result in
        // place.
        if (result[2] > 32768) {
            result[0] = 0;
        }
        node[4] = result;
        return result[0];
    }

    /**
     * This scores the chain from the record's node back to the root. dialogColors[base + 1] holds
     * the chain value, and [base + 2] holds the multiplier derived from the flags. Returning 0
     * means the route is rejected.
     */
    public static final int scoreRecord(int rec) {
        int base = rec * 3;
        Object[] node;
        Actor lastSprite = (Actor) ((Object[]) (node = dialogTable[dialogColors[base + 0]])[3])[0];
        dialogColors[base + 1] = evaluateNode(node);
        if (dialogColors[base + 1] == 0) {
            dialogColors[base + 2] = 0;
            return 0;
        }
        if (dialogColors[base + 1] < levelParams[activeLevel[activeIndex] * 14 + 6]) {
            dialogColors[base + 2] = 0;
            return 0;
        }
        int hasDouble = 0;
        // Starting at -1 makes steps count links rather than nodes. A chain of 3 nodes gives 2.
        int steps = -1;
        int totalCost = 0;
        Object[] currentNode = dialogTable[dialogColors[base + 0]];
        gridWidth = 0;
        while (currentNode != null) {
            Actor curSprite = (Actor) currentNode[0];
            totalCost += vectorLength((int[]) currentNode[2]);
            steps++;
            if (curSprite.kind == 8) {
                hasDouble = 1;
            }
            if (lastSprite != null && curSprite != null) {
                if (curSprite.kind != 1) {
                    addCollisionPair(lastSprite, curSprite);
                    curSprite = lastSprite;
                } else {
                    addCollisionPair(curSprite, lastSprite);
                }
            }
            lastSprite = curSprite;
            currentNode = (Object[]) currentNode[3];
        }
        resolveCollisions();
        dialogColors[base + 2] = 16384;
        // Flag 8 quadruples the multiplier and skips every other flag. Without it, flag 0x10 (and
        // not 0x20) rejects the route outright.
        if ((flags & 8) != 0) {
            dialogColors[base + 2] <<= 2;
        } else {
            if ((flags & 0x40) != 0) {
                dialogColors[base + 2] >>= 1;
            }
            if ((flags & 0x2000) == 0 && gameMode != 2) {
                dialogColors[base + 2] >>= 1;
            } else if ((flags & 0x2000) == 0 && (flags & 0x20000) == 0 && gameMode == 2) {
                dialogColors[base + 2] >>= 1;
            }
            if ((flags & 0x40000) != 0 || (flags & 0x4000) != 0) {
                dialogColors[base + 2] >>= 1;
            }
            if ((flags & 2) != 0) {
                dialogColors[base + 2] >>= 1;
            }
            if ((flags & 0x20) != 0) {
                dialogColors[base + 2] >>= 2;
            } else if ((flags & 0x10) != 0) {
                dialogColors[base + 2] = 0;
                return 0;
            }
        }
        if (hasDouble != 0) {
            dialogColors[base + 1] = (int) (dialogColors[base + 1] * 8192L >> 14);
        }
        if (totalCost > 0) {
            // (totalCost << 28) / 2^24 >> 14 equals totalCost / 1024. The factor is 16384 -
            // totalCost / 1024. For example, a totalCost of 1048576 gives 15360, about 0.94. A
            // totalCost of 16777216 or more drives the factor to zero or below.
            dialogColors[base + 1] = (int) ((long) dialogColors[base + 1] * (16384 - (int) (((long) totalCost << 28) / 16777216L >> 14)) >> 14);
        }
        if (steps > 1) {
            // 4398046511104 is 2^42, and steps - 1 << 14 parses as (steps - 1) << 14. The factor
            // is therefore 16384 / (steps - 1) in Q14. For example, steps = 3 gives 8192, which
            // halves the score, and steps = 2 leaves it unchanged.
            dialogColors[base + 1] = (int) ((long) dialogColors[base + 1] * (int) (4398046511104L / (steps - 1 << 14) >> 14) >> 14);
        }
        int product = dialogColors[base + 1];
        // This runs once, for i = 2, applying the flag multiplier to the chain value.
        for (int i = 2; i < 3; i++) {
            product = (int) ((long) product * dialogColors[base + i] >> 14);
        }
        return product;
    }

    public static final void prepareMove(int rec) {
        Object[] node;
        int[] params = (int[]) (node = dialogTable[dialogColors[rec * 3 + 0]])[4];
        if (doorOpen) {
            Object[] parentNode;
            if ((parentNode = (Object[]) node[3]) != null) {
                Actor ps = (Actor) parentNode[0];
                setVectorXY(cursorVector, ps.x - anchorSprite.x, ps.y - anchorSprite.y);
            } else {
                setVector(cursorVector, (int[]) node[2]);
            }
        } else {
            setVector(cursorVector, (int[]) node[2]);
        }
        int lvl = activeLevel[activeIndex];
        int angle;
        if ((angle = levelParams[lvl * 14 + 11]) != 0) {
            // The random value is masked to be non-negative so that % stays non-negative. The
            // offset range is 2 - angle through angle. For example, angle 5 gives a modulus of 9
            // and offsets from -3 to 5.
            int offset = angle - (random.nextInt() & 0xFFFFFF) % ((angle << 1) - 1);
            rotateVector(cursorVector, offset);
        }
        aimPower = scaleMoveCost(params[2]);
        setVectorXY(aimVector, 0, 0);
        dirty2 = false;
    }

    public static final boolean tryMoveUnit(Actor sprite) {
        sprite.probe.testing = 1;
        int result;
        // A large vertical delta is tested in two halves. The second half is tested from the
        // midpoint only when the first half passes. Results of 1016 or more count as passing.
        if (Math.abs(sprite.probe.delta[1]) > 1769472) {
            setVectorXY(sprite.probe.delta, sprite.probe.delta[0] >> 1, sprite.probe.delta[1] >> 1);
            if ((result = Actor.testCollision(Actor.collisionGroup, 1024, false, true, false)) >= 1016) {
                sprite.probe.setPosition(sprite.probe.x + sprite.probe.delta[0], sprite.probe.y + sprite.probe.delta[1]);
                result = Actor.testCollision(Actor.collisionGroup, 1024, false, true, false);
                // This returns the probe to the unit's position. Callers must therefore set the
                // probe position again after every tryMoveUnit call.
                sprite.probe.setPosition(sprite.x, sprite.y);
            }
            setVectorXY(sprite.probe.delta, sprite.probe.delta[0] << 1, sprite.probe.delta[1] << 1);
        } else {
            result = Actor.testCollision(Actor.collisionGroup, 1024, false, true, false);
        }
        sprite.probe.testing = 0;
        if (result >= 1016) {
            return true;
        }
        return false;
    }

    public static final void searchPath(Actor sprite, Object[] source) {
        sprite.probe.x = sprite.x;
        sprite.probe.y = sprite.y;
        sprite.probe.delta[0] = 0;
        sprite.probe.delta[1] = 0;
        int[] target;
        // The target must lie inside the same box that every candidate bounce point is checked
        // against below.
        if ((target = (int[]) source[1])[0] < 184320 || target[0] > 1028096) {
            return;
        }
        if (target[1] < -1896448 || target[1] > -184320) {
            return;
        }
        int[] candidate = new int[2];
        // Try a route via each of the four boundaries
        for (int side = 0; side < 4; side++) {
            if (dialogIndex >= 58) {
                sprite.probe.delta[0] = 0;
                sprite.probe.delta[1] = 0;
                return;
            }
            sprite.probe.setPosition(sprite.x, sprite.y);
            switch (side) {
                case 0:
                    int dy = target[1] - sprite.probe.y;
                    int dx;
                    int sum = (dx = 184320 - sprite.probe.x) + 184320 - target[0];
                    candidate[0] = 184320;
                    // This uses similar triangles. dx / sum is the fraction of the reflected path
                    // covered before the wall, in Q14. Applying it to dy places the bounce point
                    // on the wall. The other cases mirror this for the other three walls.
                    candidate[1] = sprite.probe.y + (int) ((long) dy * (long) (int) (((long) dx << 28) / sum >> 14) >> 14);
                    break;

                case 1:
                    dy = target[0] - sprite.probe.x;
                    sum = (dx = -184320 - sprite.probe.y) - 184320 - target[1];
                    candidate[0] = sprite.probe.x + (int) ((long) dy * (long) (int) (((long) dx << 28) / sum >> 14) >> 14);
                    candidate[1] = -184320;
                    break;

                case 2:
                    dy = target[1] - sprite.probe.y;
                    sum = (dx = 1028096 - sprite.probe.x) + 1028096 - target[0];
                    candidate[0] = 1028096;
                    candidate[1] = sprite.probe.y + (int) ((long) dy * (long) (int) (((long) dx << 28) / sum >> 14) >> 14);
                    break;

                case 3:
                    dy = target[0] - sprite.probe.x;
                    sum = (dx = -1896448 - sprite.probe.y) + (-1896448 - target[1]);
                    candidate[0] = sprite.probe.x + (int) ((long) dy * (long) (int) (((long) dx << 28) / sum >> 14) >> 14);
                    candidate[1] = -1896448;
            }
            if (side == 0 || side == 2) {
                if (candidate[1] <= -393216) {
                    if (candidate[1] < -1228800 && candidate[1] > -1507328) {
                        setVectorXY(sprite.probe.delta, 0, 0);
                        continue;
                    }
                    if (candidate[1] < -2048000) {
                        setVectorXY(sprite.probe.delta, 0, 0);
                        continue;
                    }
                } else {
                    setVectorXY(sprite.probe.delta, 0, 0);
                    continue;
                }
            }
            if (side == 1 || side == 3) {
                if (candidate[0] < 393216 || candidate[0] > 1392640) {
                    setVectorXY(sprite.probe.delta, 0, 0);
                    continue;
                }
            }
            if (candidate[0] < 184320 || candidate[0] > 1028096) {
                setVectorXY(sprite.probe.delta, 0, 0);
                continue;
            }
            if (candidate[1] < -1896448 || candidate[1] > -184320) {
                setVectorXY(sprite.probe.delta, 0, 0);
                continue;
            }
            setVectorXY(sprite.probe.delta, candidate[0] - sprite.probe.x, candidate[1] - sprite.probe.y);
            if (candidate[0] <= 147456 || candidate[0] >= 1064960 || candidate[1] <= -1933312 || candidate[1] >= -147456) {
                continue;
            }

            // The first leg is tested from the unit to the bounce point, then the second leg from
            // the bounce point to the target.
            if (!tryMoveUnit(sprite)) {
                continue;
            }
            sprite.probe.setPosition(candidate[0], candidate[1]);
            setVectorXY(sprite.probe.delta, target[0] - candidate[0], target[1] - candidate[1]);
            if (!tryMoveUnit(sprite)) {
                continue;
            }
            // tryMoveUnit may have moved the probe back to the unit and halved and doubled the
            // delta, which drops the low bit of odd values. So both the probe position and the
            // delta are set again before enqueueing.
            sprite.probe.setPosition(candidate[0], candidate[1]);
            setVectorXY(sprite.probe.delta, target[0] - candidate[0], target[1] - candidate[1]);
            // Each route uses two slots: a bounce node whose parent is source, then the unit's
            // node whose parent is that bounce node. This is why the loop stops at 58 rather than
            // 60. It is also why a rejected route rolls dialogIndex back by 2.
            int correctDir = enqueueNode(Actor.bouncePoint, candidate, sprite.probe.delta, null, source);
            sprite.probe.setPosition(sprite.x, sprite.y);
            setVectorXY(sprite.probe.delta, candidate[0] - sprite.probe.x, candidate[1] - sprite.probe.y);
            int startingNode = enqueueNode(sprite, null, sprite.probe.delta, null, dialogTable[correctDir]);
            if (sprite == anchorSprite && hudX < 8) {
                int record;
                int score;
                // A route from the anchor with score 0 is undone, removing both its record and its
                // two nodes. The best score seen is kept in ammo, and its record index in
                // animFrame.
                if ((score = scoreRecord(record = addRecord(startingNode))) == 0) {
                    hudX--;
                    dialogIndex -= 2;
                } else if (ammo < score) {
                    ammo = score;
                    animFrame = record;
                }
            } else {
                int[] vector;
                setVectorXY(sprite.probe.delta, candidate[0] - sprite.probe.x, candidate[1] - sprite.probe.y);
                sprite.probe.x = sprite.x;
                sprite.probe.y = sprite.y;
                setVector(vector = (int[]) dialogTable[startingNode][1], sprite.probe.delta);
                normalizeVector(vector);
                divideVector(vector, -73728);
                setVectorXY(vector, sprite.probe.x + vector[0], sprite.probe.y + vector[1]);
                // For other units, the point derived from the move must stay inside the bounds.
                // Otherwise the two nodes just added are discarded.
                if (vector[0] < 184320 || vector[0] > 1028096) {
                    dialogIndex -= 2;
                } else if (vector[1] < -1896448 || vector[1] > -184320) {
                    dialogIndex -= 2;
                }
            }
        }
        sprite.probe.x = sprite.x;
        sprite.probe.y = sprite.y;
        setVectorXY(sprite.probe.delta, 0, 0);
    }

    public static final void moveUnit(Actor sprite, Object[] source) {
        sprite.probe.x = sprite.x;
        sprite.probe.y = sprite.y;
        sprite.probe.delta[0] = 0;
        sprite.probe.delta[1] = 0;
        int[] target = (int[]) source[1];
        setVectorXY(sprite.probe.delta, target[0] - sprite.probe.x, target[1] - sprite.probe.y);
        if (tryMoveUnit(sprite)) {
            int startingNode = enqueueNode(sprite, null, sprite.probe.delta, null, source);
            if (sprite == anchorSprite) {
                int record;
                int score;
                if ((score = scoreRecord(record = addRecord(startingNode))) == 0) {
                    hudX--;
                    // A direct move uses one node, so a rejected route rolls back one slot.
                    dialogIndex--;
                } else if (ammo < score) {
                    ammo = score;
                    animFrame = record;
                }
            } else {
                int[] vector;
                (vector = (int[]) dialogTable[startingNode][1])[0] = sprite.probe.delta[0];
                vector[1] = sprite.probe.delta[1];
                normalizeVector(vector);
                divideVector(vector, -73728);
                vector[0] = sprite.probe.x + vector[0];
                vector[1] = sprite.probe.y + vector[1];
                if (vector[0] < 184320 || vector[0] > 1028096) {
                    dialogIndex--;
                } else if (vector[1] < -1896448 || vector[1] > -184320) {
                    dialogIndex--;
                }
            }
        }
        sprite.probe.delta[0] = 0;
        sprite.probe.delta[1] = 0;
    }

    public static final int scaleMoveCost(int speed) {
        int result;
        // (r & 0x3FF) << 14 >> 10 gives a random fraction from 0 to 16368 in Q14. A negative
        // result is raised to 819, and a result above 16384 is capped at 16384.
        if ((result = (int) ((long) speed * levelParams[activeLevel[activeIndex] * 14 + 2] >> 14)
                + (int) ((long) levelParams[activeLevel[activeIndex] * 14 + 5]
                        * (((random.nextInt() & 0x3FF) << 14 >> 10)) >> 14)) < 0)
            result = 819;
        else if (result > 16384) {
            result = 16384;
        }
        return result;
    }

    public static final void buildRootNodes() {
        int lastIndex = 0;
        int[] defaults = new int[4];
        defaults[0] = 16384;
        defaults[2] = 1638;
        defaults[3] = 16384;
        int[] params = defaults;
        dialogIndex = 0;
        Actor sprite = Actor.firstTarget;
        while (sprite != null) {
            // All root nodes share the same defaults array: value 1.0 and factor 1638 (about 0.1).
            // If the list is empty, the range is still recorded as (0, 0).
            lastIndex = enqueueNode(sprite, sprite.targetPoint, null, params, null);
            sprite = sprite.next;
        }
        paths[0][0] = 0;
        paths[0][1] = lastIndex;
    }

    public static final void buildNodesAround(int group) {
        int lastIndex = 0;
        int[] defaults = new int[4];
        defaults[0] = 16384;
        defaults[2] = 1638;
        defaults[3] = 16384;
        int[] params = defaults;
        dialogIndex = 0;
        activeEntity = Actor.firstActor;
        while (true) {
            if (activeEntity == null)
                break;
            if (activeEntity.number != group) {
                activeEntity = activeEntity.next;
            } else {
                int[] pos;
                // This produces five nodes: the actor's own position and four points offset by
                // 36864 on each axis. Only the first actor whose number matches the group is used.
                enqueueNode(activeEntity, pos = newVector(activeEntity.x, activeEntity.y), null, params, null);
                pos[0] = activeEntity.x + 36864;
                pos[1] = activeEntity.y;
                enqueueNode(activeEntity, pos, null, params, null);
                pos[0] = activeEntity.x - 36864;
                pos[1] = activeEntity.y;
                enqueueNode(activeEntity, pos, null, params, null);
                pos[0] = activeEntity.x;
                pos[1] = activeEntity.y + 36864;
                enqueueNode(activeEntity, pos, null, params, null);
                pos[0] = activeEntity.x;
                pos[1] = activeEntity.y - 36864;
                lastIndex = enqueueNode(activeEntity, pos, null, params, null);

                break;
            }
        }
        paths[0][0] = 0;
        paths[0][1] = lastIndex;
    }

    public static final void processQueue(int idx, boolean searchPath) {
        if (paths[idx][0] != 0) {
            for (int i = paths[idx][0]; i <= paths[idx][1]
                    && dialogIndex < 60 && hudX < 8; i++) {
                Object[] node;
                Actor sprite;
                // Kind 1 sources are skipped unless their squad bit is set in this side's mask.
                // Bounce points are never expanded.
                if ((sprite = (Actor) (node = dialogTable[i])[0]).kind == 1) {
                    int squad;
                    if ((buttonMask[(activeIndex << 2) + 1] & 1 << (squad = sprite.number)) == 0)
                        continue;
                }

                if ((Actor) node[0] != Actor.bouncePoint) {
                    if (searchPath) {
                        searchPath(anchorSprite, node);
                    } else {
                        moveUnit(anchorSprite, node);
                    }
                }
            }
        }
        // This always advances to the next stage, even when the level was empty.
        comboCount3++;
        difficulty = 0;
    }

    public static final void expandLevel(int level, int parent, boolean searchPath) {
        if (difficulty == 0) {
            paths[level][0] = dialogIndex;
        }
        // The variable difficulty is a cursor carried across calls. Each call expands only the
        // single parent node at that offset, so the work is spread over many runSteps steps.
        int dIndex = difficulty + paths[parent][0];
        // A first index of 0 means "empty" for every level except level 0, whose nodes genuinely
        // start at index 0. That is why parent == 0 is accepted here.
        if (paths[parent][0] != 0 || parent == 0) {
            Object[] nodeData = dialogTable[dIndex];
            int bit = 1;
            activeEntity = Actor.firstActor;
            outer: while (activeEntity != null) {
                // The bit is shifted before use, so the first actor gets bit 2. A set bit in dirty
                // excludes that actor until the whole level finishes.
                bit <<= 1;
                int squad = activeEntity.number;
                skip: {
                    if (!activeEntity.inactive && (bit & dirty) == 0 && activeEntity != nodeData[0]
                            && (parent != 0 || squad != 0) || fading) {
                        switch (gameMode) {
                            case 0:
                            case 1:
                                {
                                    Actor sourceSprite;
                                    if ((sourceSprite = (Actor) nodeData[0]).kind == 1) {
                                        int sourceSquad = sourceSprite.number;
                                        if (squad == 0 && (buttonMask[(activeIndex << 2) + 1] & 1 << sourceSquad) != 0) {
                                            dirty |= bit;
                                            break skip;
                                        }
                                    }
                                    if (parent == 0 && (buttonMask[(activeIndex << 2) + 0] & 1 << squad) == 0) {
                                        dirty |= bit;
                                        break skip;
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    Actor sourceSprite;
                                    if ((sourceSprite = (Actor) nodeData[0]).kind == 1) {
                                        int sourceSquad = sourceSprite.number;
                                        if (squad == 0 && sourceSquad != activeSide) {
                                            break skip;
                                        }
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        if (dialogIndex >= 60 || hudX >= 8) {
                            break outer;
                        }
                        if (searchPath) {
                            searchPath(activeEntity, nodeData);
                        } else {
                            moveUnit(activeEntity, nodeData);
                        }
                    }
                }
                activeEntity = activeEntity.next;
            }
        }

        if (dIndex >= paths[parent][1]) {
            // If the level produced no nodes, it is stored as (0, 0) so that processQueue and
            // expandLevel treat it as empty.
            if (paths[level][0] == dialogIndex) {
                paths[level][0] = 0;
                paths[level][1] = 0;
            } else {
                paths[level][1] = dialogIndex - 1;
            }
            comboCount3++;
            difficulty = 0;
            dirty = 0;
        } else {
            difficulty++;
        }
    }

    /**
     * This is a staged search. Each stage does one unit of work per step. Stages whose canLeft or
     * canRight conditions are off are skipped by advancing the counter without consuming a step.
     */
    public static final void runSteps(int steps) {
        int done = 0;
        while (done < steps) {
            int increments = 0;

            switch (comboCount3) {
                case 0:
                    expandLevel(1, 0, false);
                    increments++;
                    break;
                case 1:
                    processQueue(1, false);
                    increments++;
                    break;

                case 2:
                    if (canLeft) {
                        processQueue(1, true);
                        increments++;
                    }
                    break;
                case 3:
                    if (canLeft) {
                        expandLevel(2, 0, true);
                        increments++;
                    }
                    break;
                case 4:
                    if (canLeft) {
                        processQueue(2, false);
                        increments++;
                    }
                    break;
                case 5:
                    if (canRight) {
                        expandLevel(3, 1, false);
                        increments++;
                    }
                    break;
                case 6:
                    if (canRight) {
                        processQueue(3, false);
                        increments++;
                    }
                    break;
                case 7:
                    if (canRight && canLeft) {
                        processQueue(3, true);
                        increments++;
                    }
                    break;
                case 8:
                    if (canRight && canLeft) {
                        expandLevel(4, 1, true);
                        increments++;
                    }
                    break;
                case 9:
                    if (canRight && canLeft) {
                        processQueue(4, false);
                        increments++;
                    }
                    break;
            }

            done += increments;
            // Reaching stage 9 or beyond ends the call, and the counter is pushed further.
            if (comboCount3 >= 9) {
                done = steps;
                comboCount3++;
            }
            if (increments == 0) {
                comboCount3++;
            }
        }
    }

}
