package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state lives in static fields shared by all methods. Positions, powers and fractions use
 * 14-bit fixed point, so 16384 is 1.0 and "x >> 14" drops the scale after a multiply.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int       currentScreen;
    public static int       mode                          = 0;
    public static int       phase2                        = 0;
    public static int       bestScore;
    public static int       shakeY;
    public static int       shakeY2                       = -19;
    public static int       scrollY;
    public static boolean   paused                        = false;
    public static int       shakeOffset                   = -71;
    public static byte[]    keyBuffer                     = new byte[4];
    public static int       screenWidth                   = 240;
    public static int       screenHeight                  = 320;
    public static Image     imgBackground;
    public static Image     menuIcon;
    public static Image     borderImage;
    public static Image     backImage;
    public static Image     badgeImage2;
    public static Image     cursorImage;
    public static Image     emptyImage;
    public static Image     bulletImage;
    public static Image     cursorFrames;
    public static Image     deadImage;
    public static int       deadMask;
    public static boolean   confirmed;
    public static int[]     buttonMask    = new int[8];
    public static int       bonusTimer;
    public static int       comboCount3;
    public static int       difficulty;
    public static int[]     levelParams;
    public static int[][]   paths         = new int[5][2];
    public static boolean   canLeft;
    public static boolean   canRight;
    public static Actor     activeEntity;
    public static int       ammo;
    public static int       plannedMove;
    public static Object[][] dialogTable  = new Object[60][5];
    public static int       dialogIndex;
    public static int       hudX;
    public static int       choice;
    public static byte      attackCount;
    public static boolean   fading;
    public static int       fadeTimer;
    public static int       menuSize;
    public static Graphics  gfx;
    public static int[]     colorRed      = new int[3];
    public static int[]     colorGreen    = new int[3];
    public static int       eventCount    = 0;
    public static int       popCount      = 0;
    public static int       healthBar;
    public static int       maxHealth;
    public static int       modeId;
    public static int       levelKind;
    public static boolean   bossEngaged;
    public static int       bossHp;
    public static int       gameMode;
    public static String[]  bossNames     = new String[3];
    public static int[][]   bossOffsets   = new int[3][3];
    public static boolean   cameraLocked;
    public static byte      activeSide;
    public static boolean   doorOpen;
    public static boolean   dirty2;
    public static int[]     aimVector     = newVector(0, 0);
    public static int       aimPower;
    public static int       cameraAngle;
    public static int[]     cursorVector  = newVector(0, 0);
    public static Actor     anchorSprite;

    public static int       currentLevel;
    public static int       ammoMax;
    public static boolean   hasTarget;
    public static int[]     cellStates    = new int[2];
    public static int       activeIndex;
    public static boolean   animating2;
    public static boolean   hasKey;
    public static boolean   autoFire;
    public static boolean   forceExit;
    public static int       bonusPending;
    public static int[][]   bonusTable    = new int[2][4];
    public static int[]     activeLevel   = new int[2];
    public static Actor     bossActor;
    public static Actor[]   actors        = new Actor[16];
    public static int[][]   slotBounds    = new int[15][2];
    public static int       spawnRate;
    public static int       spawnTimer;
    public static int       activeTurn;
    public static int       baseY;
    public static int[]     progress      = new int[6];
    public static boolean   abortRequested;
    public static Random    random;

    /**
     * Walks the queued entries in dialogTable from paths[1][0] to paths[1][1], using fadeTimer as
     * the offset. It sets fadeTimer to -1 once the queue is exhausted or empty, and callers test
     * for that value.
     */
    public static final void moveActor() {
        int first;
        if ((first = paths[1][0]) != 0) {
            int j;
            Actor actor;
            Object[] entry;
            if (gameMode == 2) {
                j = first + fadeTimer;
                actor = (Actor) (entry = dialogTable[j])[0];
                if (j > paths[1][1]) {
                    fadeTimer = -1;
                }
                if (actor == null || actor.type != activeSide || fadeTimer == -1) {
                    return;
                }
            } else if ((j = first + fadeTimer) > paths[1][1]) {
                fadeTimer = -1;
                return;
            } else {
                actor = (Actor) (entry = dialogTable[j])[0];
            }
            int[] step;
            // The entry's direction is copied before it is normalized and scaled, so the vector
            // stored in the table is left unchanged.
            normalizeVector(step = copyVector((int[]) entry[2]));
            // The negative scale steps the anchor backwards along the entry's direction, 9.0 units
            // per iteration.
            scaleVector(step, -147456);
            anchorSprite.setPosition(actor.x, actor.y);
            do {
                if (step == null) {
                    break;
                }
                if (fadeTimer == -1) {
                    return;
                }
                anchorSprite.x += step[0];
                anchorSprite.y += step[1];
                // Left the playfield: continue with the next queued entry
                if (-anchorSprite.y <= 184320
                        || -anchorSprite.y >= 1896448
                        || anchorSprite.x <= 184320
                        || anchorSprite.x >= 1028096) {
                    // Leaving the bounds moves on to the next entry. The recursive call
                    // repositions the anchor, and step is set to null so this loop ends once the
                    // call returns.
                    fadeTimer++;
                    step = (int[]) null;
                    moveActor();
                }
                if (!Actor.isAlive(anchorSprite)) {
                    break;
                }
            } while (true);
            return;
        } else {
            fadeTimer = -1;
            return;
        }
    }

    /**
     * State machine. Event 0 enters a state and event 1 updates it. Every transition calls
     * setState(n, 0) and then mirrors n into menuSize. State -1 has no case and does nothing.
     */
    public static final void setState(int state, int event) {
        switch(state) {
        case 0:
            if (event == 1) {
                if (hasKey && animating2) {
                    setState(1, 0);
                    menuSize = 1;
                    break;
                } else {
                    setState(-1, 0);
                    menuSize = -1;
                    break;
                }
            }
            if (event == 0) {
                if (!hasKey) {
                    // aimPower example: if the level's minimum is 8192 (50%) and its maximum is
                    // 16384 (100%), a draw of 20 gives 70%, so aimPower = 16384 * 70 / 100 =
                    // 11468.
                    setVectorXY(cursorVector, 0, 16384);
                    // Random power between the level's minimum and maximum percentage
                    aimPower = 16384
                            * (randomBelow(
                                    (levelParams[activeLevel[activeIndex] * 14 + 4] * 100 >> 14)
                                            - (levelParams[activeLevel[activeIndex] * 14 + 3] * 100 >> 14))
                                    + (levelParams[activeLevel[activeIndex] * 14 + 3] * 100 >> 14))
                            / 100;
                } else if (!animating2) {
                    if (gameMode == 1) {
                        int[] start;
                        randomizeVelocity(start = newVector(0, 0));
                        anchorSprite.setPosition(start[0], start[1]);
                    } else {
                        // Each level takes 14 ints in levelParams. Offsets 9 and 10 give the start
                        // position, 1 the move cost, 3 and 4 the power range, and 12 and 13 the
                        // left and right permissions.
                        anchorSprite.x = levelParams[activeLevel[activeIndex] * 14 + 9];
                        anchorSprite.y = levelParams[activeLevel[activeIndex] * 14 + 10];
                    }
                    int[] toGoal = newVector(622592 - anchorSprite.x, -589824 - anchorSprite.y);
                    setVectorXY(cursorVector, toGoal[0], toGoal[1]);
                    aimPower = scaleMoveCost(levelParams[activeLevel[activeIndex] * 14 + 1]);
                } else if (animating2 && doorOpen && gameMode == 1 && bossEngaged) {
                    int[] start;
                    randomizeVelocity(start = newVector(0, 0));
                    anchorSprite.setPosition(start[0], start[1]);
                }
                buildRootNodes();
                attackCount = 0;
                fading = false;
                fadeTimer = 0;
                forceExit = false;
                break;
            }

            break;

        case 1:
            if (event == 1) {
                runSteps(2);
                if (gameMode != 1 && doorOpen) {
                    // The turn ends after enough combos (2 when the door is open outside mode 1, 9
                    // otherwise), when ammo reaches 0.5, when all 60 dialogTable slots are used,
                    // or when hudX reaches 8.
                    if (comboCount3 >= 2 || ammo >= 8192 || dialogIndex >= 60 || hudX >= 8) {
                        // While the door is open, the turn only finishes once the queue walk has
                        // started (fadeTimer is not 0) and has either ended or ammo is full.
                        // Otherwise the next queued entry is processed.
                        if ((fadeTimer == -1 || ammo >= 8192) && fadeTimer != 0) {
                            abortRequested = false;
                            setState(5, 0);
                            menuSize = 5;
                            break;
                        }
                        moveActor();
                        if (fadeTimer != -1) {
                            fadeTimer++;
                            processQueue(1, false);
                        }
                    }
                } else if (comboCount3 >= 9 || ammo >= 8192 || dialogIndex >= 60 || hudX >= 8) {
                    abortRequested = false;
                    setState(5, 0);
                    menuSize = 5;
                    break;
                }
            }
            if (event == 0) {
                abortRequested = true;
                bonusTimer = 0;
                // On the first and second retries, the side already tried last time is forced open
                // whatever the level allows.
                if (attackCount == 1) {
                    canLeft = levelParams[activeLevel[activeIndex] * 14 + 12] != 0;
                    canRight = true;
                } else if (attackCount == 2) {
                    canLeft = true;
                    canRight = levelParams[activeLevel[activeIndex] * 14 + 13] != 0;
                } else {
                    canLeft = levelParams[activeLevel[activeIndex] * 14 + 12] != 0;
                    canRight = levelParams[activeLevel[activeIndex] * 14 + 13] != 0;
                }
                hudX = 0;
                // New queue entries are appended after the range kept in paths[0]. That range is
                // never cleared here, while paths[1] to paths[4] are.
                dialogIndex = paths[0][1] + 1;
                comboCount3 = 0;
                difficulty = 0;
                plannedMove = -1;
                ammo = 0;
                for (int k = 1; k < 5; k++) {
                    paths[k][0] = 0;
                    paths[k][1] = 0;
                }
                Actor.resetAll();
                activeEntity = Actor.head;
            }
            break;

        case 3:
            if (event == 1) {
                processQueue(1, false);
                setState(5, 0);
                menuSize = 5;
                break;
            }
            if (event != 0) {
                break;
            }
            bonusTimer = 1;
            hudX = 0;
            dialogIndex = paths[0][1] + 1;
            // paths[1] records where this pass starts. Because dialogIndex is at least paths[0][1]
            // + 1, a start of 0 can only mean an empty queue.
            paths[1][0] = dialogIndex;
            Actor.resetAll();
            activeEntity = Actor.head;
            if (doorOpen) {
                anchorSprite.x = 589824;
                anchorSprite.y = -1490944;
            }
            while (activeEntity != null) {
                if (!activeEntity.removed) {
                    int type = activeEntity.type;
                    if ((buttonMask[(activeIndex << 2) + 0] & 1 << type) != 0) {
                        int[] offset;
                        // The queued point lies 4.5 units from the actor, on the side facing the
                        // anchor.
                        normalizeVector(offset = newVector(activeEntity.x - anchorSprite.x, activeEntity.y - anchorSprite.y));
                        scaleVector(offset, -73728);
                        offset[0] = activeEntity.x + offset[0];
                        offset[1] = activeEntity.y + offset[1];
                        int[] weights = new int[4];
                        // Only weights 0, 2 and 3 are set, to 1.0, 0.2 and 1.0. Weight 1 stays 0.
                        weights[0] = 16384;
                        weights[2] = 3276;
                        weights[3] = 16384;

                        enqueueNode(activeEntity, offset, null, weights, null);
                    }
                }
                activeEntity = activeEntity.nextActor;
            }

            // If no actor was enqueued, paths[1] is reset to 0, 0 so that moveActor treats the
            // queue as empty.
            if (paths[1][0] == dialogIndex) {
                paths[1][0] = 0;
                paths[1][1] = 0;
            } else {
                paths[1][1] = dialogIndex - 1;
            }
            ammo = 0;
            break;

        case 5:
            if (event == 1) {
                choice = plannedMove;
                // With no planned move, the turn is retried at most three times, counted by
                // attackCount, before falling through.
                if (choice < 0 && attackCount < 3 && bonusTimer == 1) {
                    if (gameMode == 2) {
                        buildNodesAround(activeSide);
                        fading = activeSide != 9;
                    }
                    attackCount++;
                    setState(1, 0);
                    menuSize = 1;
                } else if (choice < 0 && bonusTimer != 1) {
                    if (gameMode == 1 && !bossEngaged && animating2 && doorOpen && gameMode == 1) {
                        bossEngaged = true;
                        int[] start;
                        randomizeVelocity(start = newVector(0, 0));
                        anchorSprite.setPosition(start[0], start[1]);
                        buildRootNodes();
                        setState(1, 0);
                        menuSize = 1;
                    } else {
                        fading = false;
                        setState(3, 0);
                        menuSize = 3;
                    }
                } else if (autoFire && choice < 0) {
                    forceExit = true;
                    setState(-1, 0);
                    menuSize = -1;
                } else {
                    setState(6, 0);
                    menuSize = 6;
                }
            }

            break;

        case 6:
            if (event == 1) {
                setState(-1, 0);
                menuSize = -1;
            } else if (event == 0) {
                if (choice < 0) {
                    activeEntity = Actor.head;
                    while (activeEntity != null) {
                        if (!activeEntity.removed) {
                            int type = activeEntity.type;
                            if (gameMode != 2
                                    ? (buttonMask[(activeIndex << 2) + 0] & 1 << type) != 0
                                    : (buttonMask[(activeIndex << 2) + 1] & 1 << type) != 0) {
                                int[] toTarget = newVector(activeEntity.x - anchorSprite.x, activeEntity.y - anchorSprite.y);
                                setVectorXY(cursorVector, toTarget[0], toTarget[1]);
                                break;
                            }
                        }
                        activeEntity = activeEntity.nextActor;
                    }
                    // Fallback shot at 0.75 power, aimed at the first actor matching the side's
                    // mask. Mode 2 uses the second mask.
                    aimPower = 12288;
                } else {
                    prepareMove(choice);
                }
            }
            break;
        }
    }

    public static final void clearLast(byte[] buf) {
        buf[buf.length - 1] = 0;
    }

    // Moves the cursor kept in the last byte over the entries and returns the selected action, or -1
    public static final byte readRing(byte[] buf) {
        byte last = buf[buf.length - 1];
        // Buffer layout: itemCount entries, one unused byte, the -7 key action, the -6 key action,
        // then the cursor. A value of -1 disables a key action.
        byte itemCount = (byte) (buf.length - 4);
        if (itemCount > 0) {
            // keyBuffer[0] holds this frame's newly pressed key. -5 and 53 select the highlighted
            // entry.
            if (keyBuffer[0] == -5 || keyBuffer[0] == 53) {
                return buf[last];
            } else if (keyBuffer[0] == -1) {
                last--;
                if (last < 0) {
                    // Up and down wrap. With three entries, up from 0 goes to 2 and down from 2
                    // goes to 0.
                    last = (byte) (itemCount - 1);
                }
            } else if (keyBuffer[0] == -2) {
                last++;
                if (last == itemCount) {
                    last = 0;
                }
            }
            buf[buf.length - 1] = last;
        }
        byte res;
        if ((res = buf[itemCount + 1]) != -1) {
            if (keyBuffer[0] == -7) {
                return res;
            }
        }

        if ((res = buf[itemCount + 2]) != -1) {
            if (keyBuffer[0] == -6) {
                if (itemCount > 0) {
                    // A -6 action of -10 or '>' stands for "take the highlighted entry" when the
                    // list is not empty.
                    if (res == -10 || res == '>') {
                        return buf[last];
                    }
                }
                return res;
            }
        }
        return -1;
    }

    /**
     * Counts lines split by '|' or CRLF. An empty string has 0 lines. The final character is never
     * tested, so a trailing '|' adds no line.
     */
    public static final int countLines(String s) {
        int count = 1;
        int len;
        if ((len = s.length()) == 0) {
            count = 0;
        } else {
            for (int i = 0; i < len - 1; i++) {
                if (s.charAt(i) == '\r' && s.charAt(i + 1) == '\n') {
                    count++;
                } else {
                    if (s.charAt(i) != '|') {
                        continue;
                    }
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 0 maps to 2, anything up to 8 (negatives included) maps to 0, and everything above maps to
     * 1.
     */
    public static final int classifyLevel(int i) {
        if (i == 0) {
            return 2;
        }
        return i <= 8 ? 0 : 1;
    }

    /**
     * Only the first '%' is expanded. "%p" inserts s3 and "%a" inserts s2. Any other letter, or a
     * '%' at the very end, returns s unchanged.
     */
    public static final String formatMessage(String s, String s2, String s3) {
        int i;
        if ((i = s.indexOf('%')) != -1 && i < s.length() - 1) {
            if (s.charAt(i + 1) == 'p') {
                return (new StringBuffer(s.substring(0, i))).append(s3).append(s.substring(i + 2)).toString();
            } else if (s.charAt(i + 1) == 'a') {
                return new StringBuffer(String.valueOf(s.substring(0, i))).append(s2).append(s.substring(i + 2)).toString();
            } else {
                return s;
            }
        } else {
            return s;
        }
    }

    public static final void renderFrame() {
        GameScreens.drawPlayerPanel(gfx);
        updateActors();
    }

    public static final void drawHud() {
        SpriteAnimation.drawIcon(cameraAngle * 45 >> 14, 3, 121, gfx);
    }

    public static final void updateBoss() {
        bossActor.sprite.draw();
    }

    public static final void updateActors() {
        for (int i = 1; i < 16; i++) {
            if (!actors[i].removed) {
                actors[i].sprite.advance();
                actors[i].sprite.draw();
            }
        }

        // Slot 0 is advanced and drawn last, so it appears over the other 15 actors. All 16 slots
        // must be non-null.
        if (!actors[0].removed) {
            actors[0].sprite.advance();
            actors[0].sprite.draw();
        }
    }

    /**
     * Run once per frame. Slots 0 and 1 receive the press and the held key. Slot 2 is cleared, so
     * a press is seen for only one frame, while slot 3 stays until release.
     */
    public final void shiftKeys() {
        keyBuffer[0] = keyBuffer[2];
        keyBuffer[1] = keyBuffer[3];
        keyBuffer[2] = 0;
    }

    public final void keyPressed(int i) {
        keyBuffer[2] = keyBuffer[3] = (byte) i;
    }

    public final void keyReleased(int i) {
        keyBuffer[3] = 0;
    }

    /**
     * Three-slot ring. Pushing more than three points without popping overwrites the oldest. Both
     * counters only grow, and the queue is empty when they are equal.
     */
    public static final void pushPoint(int i, int j) {
        colorRed[eventCount % 3] = i;
        colorGreen[eventCount % 3] = j;
        eventCount++;
    }

    /**
     * Returns the ring index to read, not the stored values.
     */
    public static final int popPoint() {
        int i = popCount % 3;
        popCount++;
        return i;
    }

    public static final boolean isQueueEmpty() {
        if (eventCount == popCount) {
            return true;
        }
        return false;
    }

    /**
     * Each page holds height / lineHeight lines. For example, 60 / 20 gives 3, so every third '|'
     * ends a page, and that separator is dropped.
     */
    public static final String[] splitLines(String s, int height, int lineHeight) {
        int pages = 1;
        int separators = 0;
        int start = 0;
        int linesPerPage = height / lineHeight;
        String[] chunks = new String[5];
        for (int pos = 0; pos < s.length(); pos++) {
            if (s.charAt(pos) == '|') {
                separators++;
                if (separators % linesPerPage == 0) {
                    chunks[pages - 1] = s.substring(start, pos);
                    pages++;
                    start = pos + 1;
                }
            }
        }

        if (start < s.length()) {
            chunks[pages - 1] = s.substring(start);
        }
        String[] result = new String[pages];
        for (int idx = 0; idx < pages; idx++) {
            result[idx] = chunks[idx];
        }

        return result;
    }

    public static final void setupLevel() {
        activeIndex = 0;
        cellStates[0] = -1;
        loadTable(healthBar);
        activeIndex = 1;
        // Side 1 starts with cell state 0 only in level kind 3. That kind also gives the first
        // turn to side 1 and sets paused.
        cellStates[1] = levelKind != 3 ? -1 : 0;
        loadTable(maxHealth);
        gameMode = modeId;
        bossHp = levelKind;
        hasKey = false;
        if (levelKind == 3) {
            activeIndex = 1;
            activeTurn = 0;
            baseY = 56;
            paused = true;
        } else {
            activeIndex = 0;
            activeTurn = 1;
            baseY = 56;
            paused = false;
        }
    }

    public static final void sleepFrame() {
        long l = System.currentTimeMillis();
        // Busy wait with yields for about 100 ms.
        while (System.currentTimeMillis() - l < 100L) {
            Thread.yield();
        }
    }

    public static final void restoreState() {
        loadTable(progress[1]);
        gameMode = progress[2];
    }

    public static final void initSavedState() {
        progress[0] = 1;
        progress[3] = 150;
        progress[4] = 0;
        progress[5] = 3;
    }

    public static final void applyBonus(int i) {
        switch (i) {

        case 0:
            break;

        case 1:
            int j = progress[4];
            // The score collects the pending bonus, the level's setting for index progress[4], and
            // the four values in bonusTable[1], and is then saved.
            progress[3] += bonusPending;
            bonusPending = 0;
            progress[3] += GameScreens.levelSettings[j][2];

            for (int k = 0; k < 4; k++) {
                progress[3] += bonusTable[1][k];
            }

            GameScreens.saveGame();
            break;
        }
    }

    public static final void saveState(int mode, int arg1, int arg2, int score, int index, int flags) {
        progress[1] = arg1;
        progress[2] = arg2;
        progress[0] = mode;
        progress[3] = score;
        progress[4] = index;
        progress[5] = flags;
    }

    public static final boolean recordRank() {
        int i;
        // Finds the first of the three ranked scores that is lower. A tie ranks below the existing
        // entry, and if no ranked score is lower nothing is recorded.
        for (i = 0; i < 3 && progress[3] <= bossOffsets[i][1]; i++) {
            ;
        }

        if (i >= 3) {
            return false;
        }

        // Entries below the new slot move down one place, and the third entry is dropped.
        for (int j = 2; j > i; j--) {
            bossNames[j] = bossNames[j - 1];
            bossOffsets[j][1] = bossOffsets[j - 1][1];
            bossOffsets[j][0] = bossOffsets[j - 1][0];
            bossOffsets[j][2] = bossOffsets[j - 1][2];
        }

        // progress[4] is stored as a percentage of 8, so 4 becomes 50.
        int k = progress[4] * 100 / 8;
        bossNames[i] = GameScreens.messages[7][101 + activeLevel[0]];
        bossOffsets[i][1] = progress[3];
        bossOffsets[i][0] = activeLevel[0];
        bossOffsets[i][2] = k;
        GameScreens.saveGame();
        return true;
    }

    public static final void jitterActors() {
        for (Actor actor = anchorSprite; actor != null && actor.type <= 15; actor = actor.linkNext) {
            // Masking with 0x28 gives 0, 8, 32 or 40, so each axis moves by 0, 1304, 5216 or 6520.
            // The shift is never negative.
            actor.moveBy(0, (int) (163L * ((random.nextInt() & 0x28) << 14) >> 14));
            actor.moveBy((int) (163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
        }
    }

    public static final void animateActors() {
        for (Actor actor = anchorSprite; actor != null && actor.type <= 15; actor = actor.linkNext) {
            // Sprites with header up to 8 always use sequence 2. The others pick one of sequences
            // 2 to 5 at random.
            actor.sprite.setSequence(actor.sprite.header <= 8 ? 2 : (random.nextInt() & 3) + 2);
        }
    }

    public static final void setupShot(Actor myActor, boolean flag) {
        // With flag set, the shot uses full power (1.0) instead of aimPower.
        int i = !flag ? aimPower : 16384;
        int[] aim = aimVector;
        normalizeVector(cursorVector);
        setVector(myActor.direction, cursorVector);
        // Speed is power times 180. For example, full power gives 2949120.
        myActor.speed = (int) (i * 2949120L >> 14);

        if (dirty2 && vectorLengthSquared(aim) <= 262144 && i >= 12288) {
            // Bounce branch: a near-centred aim with at least 0.75 power. At full power the bounce
            // is 1500 * 4096 >> 14 = 375, and bounceB is 125.
            int bounce = 1500 * ((i - 12288) * 1) >> 14;
            myActor.bounceA = bounce;
            myActor.bounceB = bounce / 3;
            cameraLocked = true;
        } else {
            // Divides by the aim limit from adjustAim, so an aim of 73728 gives 8192 (0.5).
            int lift = (int) (((long) -aim[1] << 28) / 147456L >> 14);
            int side = (int) (((long) aim[0] << 28) / 147456L >> 14);
            setVector(myActor.velocity, cursorVector);
            scaleVector(myActor.velocity, (int) (lift * 2981888L >> 14));
            if (dirty2) {
                int[] perp;
                // Borrows the next pool vector as scratch space, and the index is restored right
                // after.
                setVector(perp = Actor.pool[++Actor.poolIndex], cursorVector);
                perpendicularVector(perp);
                scaleVector(perp, (int) (side * 2981888L >> 14));
                subtractVector(myActor.velocity, perp);
                Actor.poolIndex--;
            } else {
                scaleVector(myActor.velocity, i);
                myActor.spin = (int) ((long) i * side >> 14);
            }
        }
        Actor.poolIndex -= 0;
    }

    public static final void setAim(int i) {
        // Clearing spawnTimer makes the next cycleTarget pick its slot from the new cursor angle.
        rotateVector(cursorVector, i);
        spawnTimer = -1;
        updateTarget();
    }

    // Tests a full-power shot and, when it reaches the target, aims at it
    public static final void updateTarget() {
        if (ammoMax > 0) {
            Actor actor = actors[ammoMax];
            // Simulates the shot with the anchor's target. This also normalizes cursorVector.
            setupShot(anchorSprite.target, true);
            hasTarget = Actor.findNearest(0x7fffffff, anchorSprite.target, actor) < 0x7fffffff;
            if (hasTarget) {
                actor = currentLevel != 2 ? actor : actors[3];
                setVectorXY(cursorVector, actor.x - anchorSprite.x, actor.y - anchorSprite.y);
            }
        }
    }

    public static final void cycleTarget(int step) {
        int angle;
        if (spawnRate > 0) {

            if (spawnTimer < 0) {
                angle = angleOf(cursorVector[1], cursorVector[0]);
                // Finds the first sorted slot whose angle is not below the cursor's.
                for (spawnTimer = -1; angle > slotBounds[++spawnTimer][0] && spawnTimer < spawnRate; ) {
                }

                spawnTimer += step;
                // A forward step lands on that slot itself and a backward step on the one before
                // it.
                if (step > 0) {
                    spawnTimer--;
                }
            } else {
                spawnTimer += step;
            }
            // Adding spawnRate before the modulo keeps -1 in range. With 4 targets, -1 becomes 3.
            spawnTimer = (spawnTimer + spawnRate) % spawnRate;
            Actor actor = actors[slotBounds[spawnTimer][1]];
            setVectorXY(cursorVector, actor.x - anchorSprite.x, actor.y - anchorSprite.y);
            if (ammoMax > 0) {
                hasTarget = actors[currentLevel != 2 ? ammoMax : 3].type == slotBounds[spawnTimer][1];
            }
        }
    }

    // Collects the selectable actors and sorts them by angle from the anchor
    public static final void buildTargetList() {
        Actor actor;
        spawnRate = 0;
        int i = 0;
        spawnTimer = -1;
        while (i < 16) {
            if (!(actor = actors[i]).removed) {
                // buttonMask holds four masks per side at index side * 4 + k, with one bit per
                // actor type. Mask 1 selects targets, and the anchor is never included.
                if (actor != anchorSprite && (buttonMask[(activeIndex << 2) + 1] & 1 << actor.type) != 0) {
                    int j = angleOf(actor.y - anchorSprite.y, actor.x - anchorSprite.x);
                    slotBounds[spawnRate][1] = i;
                    slotBounds[spawnRate][0] = j;
                    spawnRate++;
                }
            }
            i++;
        }

        // Selection sort, ascending by angle, as required by the slot search in cycleTarget.
        for (int k = 0; k < spawnRate; k++) {
            int l = k;
            for (int m = k + 1; m < spawnRate; m++) {
                if (slotBounds[m][0] < slotBounds[l][0]) {
                    l = m;
                }
            }

            int[] swap = slotBounds[k];
            slotBounds[k] = slotBounds[l];
            slotBounds[l] = swap;
        }
    }

    public static final void adjustAim(int dx, int dy) {
        aimVector[0] += dx;
        aimVector[1] += dy;
        int i;
        // Caps the aim length at 147456. setupShot divides by this same value, so lift and side
        // stay within ±1.0 while the cap holds.
        if ((i = vectorLength(aimVector)) > 147456) {
            scaleVector(aimVector, 147456);
            divideVector(aimVector, i);
        }
    }
}
