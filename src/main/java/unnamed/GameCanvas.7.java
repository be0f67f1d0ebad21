package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import new_project.GameMidlet;

/**
 * All game state is static. Screen navigation uses frameTimes as a stack of screen ids, with
 * stackTop as the index of the top entry. A push increments stackTop, stores the id and sets
 * curScreen with navMode 0. Most pops decrement first and then read the entry below, with navMode
 * 1.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int frameCounter;
    public static int curScreen;
    public static int navMode;
    public static int mode = 0;
    public static int phase2 = 0;
    public static int bestScore;
    public static int keyPressed;
    public static int offsetX2 = -19;
    public static int frameDelay;
    public static byte[] keyBuffer = new byte[4];
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static Image fontImage;
    public static Image backgroundImage;
    public static Image backImage2;
    public static Image powerImage;
    public static Image comboImage;
    public static Image cursorImage2;
    public static Image arrowImage;
    public static Image badgeImage;
    public static Image[] imgPieces = new Image[6];
    public static int flags;
    public static int deadMask;
    public static int altKeyIndex;
    public static int[] cellCounts = new int[8];
    public static int comboCount2;
    public static int bonusTimer;
    public static int comboCount3;
    public static int difficulty;
    public static int[] levelParams;
    public static int[][] paths = new int[5][2];
    public static boolean canLeft;
    public static boolean canRight;
    public static Actor activeEntity;
    public static int ammo;
    public static int nextScreenId;
    public static String[] menuLabels;
    public static int textOffset;
    public static Graphics gfx;
    public static Image cursorImage;
    public static Image checkImage;
    public static Image cloudImage;
    public static Image titleImage;
    public static Image rockImage;
    public static Image[] iconImages = new Image[14];
    public static Player bgMusic;
    public static boolean animating;
    public static int bossHp;
    public static int bossX;
    public static int bossTimer;
    public static boolean adsEnabled;
    public static boolean doorOpen;
    public static boolean needsRedraw;
    public static boolean dropping;
    public static boolean shopOpen;
    public static int shotPower;
    public static Actor previewBall;
    public static int shotResult;
    public static Actor anchorSprite;
    public static Actor cursorSprite2;
    public static int currentLevel;
    public static int bonusCounter;
    public static int lifeCount;
    public static int ammoMax;
    public static boolean hasTarget;
    public static boolean bonusReady;
    public static int[] cellStates = new int[2];
    public static int activeIndex;
    public static boolean animating2;
    public static boolean autoFire;
    public static boolean sideSwapPrompt;
    public static boolean invincible;
    /**
     * This is the aim step. It restarts at 0x1000 whenever no aim key is active and grows by
     * 0x2000 per aiming frame, capped at 0x18000. For example: 4096, 12288, 20480, ..., 94208
     * after 11 frames, then 98304 from the 12th frame on.
     */
    public static int fixedOne = 4096;
    public static int[] activeLevel = new int[2];
    public static Actor[] actors = new Actor[16];
    public static boolean canSpawn = true;
    public static boolean practiceMode;
    public static int activeTurn;
    public static int pendingState;
    /**
     * This holds the screen stack: 10 slots, so pushes and pops must keep stackTop within 0..9.
     * Going past either end throws ArrayIndexOutOfBoundsException.
     */
    public static int[] frameTimes = new int[10];
    public static int stackTop;
    public static boolean running = true;
    public static boolean musicEnabled;
    public static int elapsedMs;
    /**
     * Font.getFont(32, 0, 8) is FACE_MONOSPACE, STYLE_PLAIN, SIZE_SMALL.
     */
    public static Font defaultFont = Font.getFont(32, 0, 8);
    public static boolean soundDisabled = false;
    public static byte mouseX;
    public static byte mouseY;
    public static boolean menuConfirmed = false;
    public boolean active;
    public int lastInput;

    // Draws a width x height region of the image at (dstX, dstY) with the given transform; nothing is drawn when clipOnly is set.
    public static final void drawImageWithMode(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY, int transform, Image image, boolean clipOnly) {
        // The clip stays set after return, including for clipOnly and for transform values other
        // than 0..3, which draw nothing. Callers drawing afterwards must reset it.
        graphics.setClip(dstX, dstY, width, height);
        if (!clipOnly) {
            switch (transform) {
                case 0:
                    // The whole image is offset so that (srcX, srcY) lands at (dstX, dstY), and
                    // the clip hides the rest. For example, srcX 16 and dstX 100 put the image's
                    // left edge at 84.
                    graphics.drawImage(image, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
                    return;
                case 1:
                    // 2 is Sprite.TRANS_MIRROR.
                    graphics.drawRegion(image, srcX, srcY, width, height, 2, dstX, dstY,
                            Graphics.LEFT | Graphics.TOP);
                    return;
                case 2:
                    // 1 is Sprite.TRANS_MIRROR_ROT180.
                    graphics.drawRegion(image, srcX, srcY, width, height, 1, dstX, dstY,
                            Graphics.LEFT | Graphics.TOP);
                    return;
                case 3:
                    // 3 is Sprite.TRANS_ROT180.
                    graphics.drawRegion(image, srcX, srcY, width, height, 3, dstX, dstY,
                            Graphics.LEFT | Graphics.TOP);
                    break;
                default:
                    break;
            }
        }
    }


    public static final void handleMenuAction() {
        switch (bitCount(GameScreens.ballOrderB)) {
            case 28:
            case 61:
                GameScreens.drawPlayerPanel(gfx);
                stackTop--;
                curScreen = frameTimes[stackTop];
                navMode = 1;
                return;
            case 29:
                stackTop++;
                frameTimes[stackTop] = 30;
                curScreen = 30;
                navMode = 0;
                return;
            case 30:
                stackTop++;
                frameTimes[stackTop] = 32;
                curScreen = 32;
                navMode = 0;
                return;
            case 31:
                bossTimer = 27;
                stackTop++;
                frameTimes[stackTop] = 15;
                curScreen = 15;
                navMode = 0;
                return;
            case 32:
                bossTimer = 23;
                stackTop++;
                frameTimes[stackTop] = 15;
                curScreen = 15;
                navMode = 0;
                return;
            default:
                GameScreens.drawMenuList(gfx, GameScreens.ballOrderB, true, -1, -1);
                return;
        }
    }

    public final void handleCueInput() {
        if (checkImage == null) checkImage = loadImage("cue1");
        if (powerImage == null) powerImage = loadImage("power");
        if (comboImage == null) comboImage = loadImage("ap");
        if (cloudImage == null) cloudImage = loadImage("back");
        mouseX++;
        // mouseX cycles through 0..(angleOffsets.length/2 - 1); for a length of 8 that is 0..3.
        // mouseY advances only while no confirm is pending.
        if (mouseX > (GameScreens.angleOffsets.length >> 1) - 1) mouseX = 0;
        if (!menuConfirmed) {
            mouseY++;
            if (mouseY > GameScreens.speedSteps.length - 1) mouseY = 0;
            if (keyBuffer[0] == -3) {
                GameScreens.blinking = true;
                decrementOrReset(0, 6);
            } else if (keyBuffer[0] == -4) {
                GameScreens.blinking = true;
                stepUpOrWrap(6, 0);
            } else if (keyBuffer[0] == -6 || keyBuffer[0] == Canvas.KEY_NUM5 || keyBuffer[0] == -5) {
                menuConfirmed = true;
            }
        }
        if (!menuConfirmed) {
            return;
        }
        // The flag is cleared before dispatch so one confirm acts only once; the next call starts
        // unconfirmed.
        menuConfirmed = false;
        switch (phase2) {
            case 0:
                stackTop++;
                frameTimes[stackTop] = 51;
                curScreen = 51;
                navMode = 0;
                break;
            case 1:
                // This replaces curScreen without a push, so the stack top still holds the
                // previous id.
                curScreen = 50;
                navMode = 0;
                break;
            case 2:
                mode = 57;
                curScreen = 57;
                break;
            case 3:
                bossX = 7;
                mode = 39;
                navMode = 2;
                break;
            case 4:
                bossX = 9;
                stackTop++;
                frameTimes[stackTop] = 32;
                curScreen = 32;
                navMode = 0;
                break;
            case 5:
                mode = 52;
                navMode = 2;
                break;
            case 6:
                bossX = 11;
                bossTimer = 35;
                stackTop++;
                frameTimes[stackTop] = 15;
                curScreen = 15;
                navMode = 0;
                break;
        }
    }

    /**
     * The checks run in priority order: queued items first (screen 43), then the turn handoff
     * (screen 24), then one dead-actor respawn per call, then the round outcome. Reordering them
     * changes which screen wins when several conditions hold at once.
     */
    public static final void updateShotState() {
        if (!isQueueEmpty()) {
            pendingState = -1;
            stackTop++;
            frameTimes[stackTop] = 43;
            curScreen = 43;
            navMode = 0;
            return;
        }
        if (activeTurn != activeIndex) {
            activeTurn = activeIndex;
            stackTop++;
            frameTimes[stackTop] = 24;
            curScreen = 24;
            navMode = 0;
            return;
        }
        if (needsRedraw) {
            // vct keeps the actor's position from before the move, so setOrigin below gets the old
            // spot while startPos gets the new one.
            int[] vct = new int[2];
            // The search starts at y = -589824 and moves by 73728 per blocked step: -516096,
            // -442368, -368640, -294912, -221184, then -147456, which passes -184320. At that
            // point y resets to -663552 and the step flips, so every later step moves y further
            // below -663552. The limit check never fires again, and only an unblocked spot ends
            // the loop.
            int step = 0x12000;
            // Bits 15 down to 1 of deadMask map to actors[15..1], highest index first; bit 0 is
            // never examined. Each call respawns at most one actor, clears its bit and returns.
            // needsRedraw is cleared only on a call that finds no set bit.
            for (int i = 15; i > 0; i--) {
                if (((deadMask >> i) & 1) != 0) {
                    Actor actor = actors[i];
                    setVectorXY(vct, actor.posX, actor.posY);
                    actor.posX = 622592;
                    actor.posY = -589824;
                    // Move the actor along the column until it no longer overlaps, bouncing back at the limit
                    while (Actor.isBlocked(actor)) {
                        actor.posY += step;
                        if (actor.posY >= -184320) {
                            step = -step;
                            actor.posY = -663552;
                        }
                    }
                    actor.moving = false;
                    actor.sunk = false;
                    actor.lastHit = null;
                    actor.state = 3;
                    actor.body.setMode(2);
                    setVectorXY(actor.startPos, actor.posX, actor.posY);
                    actor.setOrigin(vct[0], vct[1]);
                    cursorSprite2 = actor;
                    pendingState = -1;
                    deadMask &= ~(1 << i);
                    stackTop++;
                    frameTimes[stackTop] = 22;
                    curScreen = 22;
                    navMode = 0;
                    return;
                }
            }
            needsRedraw = false;
        }
        // This forces doorOpen, so the doorOpen branch below also runs in this same call.
        // pendingState is computed here and then again there.
        if (adsEnabled && !animating2) {
            cursorSprite2 = anchorSprite;
            // -1 in cellStates means no state is set for that player; that case gives 5, any other
            // value gives 18.
            pendingState = cellStates[activeIndex] != -1 ? 18 : 5;
            doorOpen = true;
        }
        if (doorOpen && !animating) {
            resetRound();
            cursorSprite2 = anchorSprite;
            pendingState = cellStates[activeIndex] != -1 ? 18 : 5;
            if (pendingState == 18) {
                stackTop++;
                frameTimes[stackTop] = 18;
                curScreen = 18;
                navMode = 0;
            } else {
                setVectorXY(anchorSprite.startPos, 589824, -1490944);
                stackTop++;
                frameTimes[stackTop] = 22;
                curScreen = 22;
                navMode = 0;
            }
        } else if (dropping) {
            stackTop++;
            frameTimes[stackTop] = 10;
            curScreen = 10;
            navMode = 0;
        } else {
            resetRound();
            if (cellStates[activeIndex] == -1) {
                stackTop++;
                frameTimes[stackTop] = 6;
                curScreen = 6;
                navMode = 0;
            } else {
                stackTop++;
                frameTimes[stackTop] = 19;
                curScreen = 19;
                navMode = 0;
            }
        }
    }

    /**
     * The outer switch dispatches on bitCount of GameScreens.pocketMarks; the inner switches use
     * bossTimer. handleMenuAction sets bossTimer to 23 or 27 and handleCueInput sets it to 35
     * before pushing screen 15.
     */
    public final void handleSoftKeys() {
        switch (bitCount(GameScreens.pocketMarks)) {
            case 63:
                switch (bossTimer) {
                    case 21:
                    case 24:
                    case 27:
                        switch (bossHp) {
                            case 0:
                                // Only bossTimer 24 starts the next entry of activeLevel; 21 and
                                // 27 restart the same one.
                                if (bossTimer == 24) {
                                    startGame(activeLevel[0],
                                            activeLevel[1] + 1);
                                } else {
                                    startGame(activeLevel[0],
                                            activeLevel[1]);
                                }
                                goToScreen(2);
                                return;
                            case 1:
                                goToScreen(45);
                                return;
                            case 2:
                            case 3:
                                goToScreen(46);
                                return;
                            case 5:
                                // This pops and then overwrites the entry below with 21, so the
                                // screen beneath is replaced rather than returned to.
                                stackTop--;
                                frameTimes[stackTop] = 21;
                                curScreen = 21;
                                navMode = 0;
                                return;
                        }
                        break;
                    case 23:
                        // bonusReady is consumed once and the game is saved before screen 43 is
                        // pushed with pendingState 28. Without the bonus, the flow goes straight
                        // to screen 28.
                        if (bonusReady && bossHp == 5) {
                            bonusReady = false;
                            GameScreens.saveGame();
                            pushPoint(3, 0);
                            pendingState = 28;
                            stackTop++;
                            frameTimes[stackTop] = 43;
                            curScreen = 43;
                            navMode = 0;
                        } else {
                            goToScreen(28);
                        }
                        break;
                    case 25:
                        invincible = true;
                        autoFire = false;
                        stackTop--;
                        curScreen = frameTimes[stackTop];
                        navMode = 1;
                        break;
                    case 26:
                        sideSwapPrompt = false;
                        stackTop--;
                        curScreen = frameTimes[stackTop];
                        navMode = 1;
                        break;
                    case 35:
                        mode = 58;
                        curScreen = 58;
                        break;
                    case 37:
                        stackTop--;
                        curScreen = frameTimes[stackTop];
                        navMode = 1;
                        break;
                }
                break;
            case 64:
                switch (bossTimer) {
                    case 21:
                        switch (bossHp) {
                            case 5:
                                if (bonusReady) {
                                    // The flag is cleared and the game saved even when bossX is
                                    // neither 4 nor 5. In that case control falls through to
                                    // screen 28.
                                    bonusReady = false;
                                    GameScreens.saveGame();
                                    if (bossX == 4) {
                                        pushPoint(3, 0);
                                        pendingState = 45;
                                        stackTop++;
                                        frameTimes[stackTop] = 43;
                                        curScreen = 43;
                                        navMode = 0;
                                        return;
                                    } else if (bossX == 5) {
                                        pushPoint(3, 0);
                                        pendingState = 46;
                                        stackTop++;
                                        frameTimes[stackTop] = 43;
                                        curScreen = 43;
                                        navMode = 0;
                                        return;
                                    }
                                }
                                // This break leaves only the inner switch, so every path that does
                                // not return above reaches goToScreen(28).
                                break;
                        }
                        goToScreen(28);
                        break;
                    case 23:
                    case 27:
                        stackTop--;
                        curScreen = frameTimes[stackTop];
                        navMode = 1;
                        break;
                    case 24:
                        goToScreen(28);
                        break;
                    case 25:
                        invincible = false;
                        autoFire = false;
                        stackTop--;
                        curScreen = frameTimes[stackTop];
                        navMode = 1;
                        break;
                    case 26:
                        sideSwapPrompt = false;
                        // The side is swapped before the pop, so the screen that is returned to
                        // already sees the new side.
                        toggleSide();
                        stackTop--;
                        curScreen = frameTimes[stackTop];
                        navMode = 1;
                        break;
                    case 35:
                        stackTop--;
                        curScreen = frameTimes[stackTop];
                        navMode = 1;
                        break;
                    case 37:
                        doorOpen = false;
                        stackTop--;
                        curScreen = frameTimes[stackTop];
                        navMode = 1;
                        break;
                }
                break;
            case 70:
                assignSides(1 - activeTurn, activeTurn);
                stackTop--;
                curScreen = frameTimes[stackTop];
                navMode = 1;
                break;
            case 71:
                assignSides(activeTurn, 1 - activeTurn);
                stackTop--;
                curScreen = frameTimes[stackTop];
                navMode = 1;
                break;
            case 61:
                stackTop--;
                curScreen = frameTimes[stackTop];
                navMode = 1;
                break;
        }
    }

    public static final void handleOptionKeys() {
        switch (bitCount(GameScreens.menuCodesB)) {
            case 12:
                // Each toggle is saved immediately.
                musicEnabled = !musicEnabled;
                if (!musicEnabled) {
                    GameScreens.stopBgm();
                } else {
                    GameScreens.playBgm();
                }
                GameScreens.saveGame();
                break;
            case 13:
                canSpawn = !canSpawn;
                GameScreens.saveGame();
                break;
            case 61:
                stackTop--;
                curScreen = frameTimes[stackTop];
                navMode = 1;
                break;
        }
    }

    private void openUrlAndExit() {
        // The loop runs the request first and the shutdown second. An exception from
        // platformRequest is printed and ignored, and its return value is not checked, so the
        // shutdown steps always run.
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                try {
                    ((MIDlet) GameMidlet.instance).platformRequest("http://portal.example/gamecms/go/jpgd");
                } catch (Exception e3) {
                    System.out.println("concentwap---error----------" + e3);
                }
            } else {
                curScreen = 86;
                if (bgMusic != null) {
                    GameScreens.stopBgm();
                }
                running = false;
                goToScreen(-1);
            }
        }
    }


    public final void drawExitPrompt(Graphics g) {
        g.setFont(defaultFont);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Anchor 3 is HCENTER|VCENTER; the anchor 17 used for the text lines is HCENTER|TOP.
        g.drawImage(iconImages[3],
                screenWidth >> 1, screenHeight >> 1, 3);
        g.setColor(0x00FFFFFF);
        g.drawString("\u4f60\u786e\u5b9a\u8981\u8bbf\u95ee\u6e38\u620f", screenWidth >> 1, 117, 17);
        g.drawString("\u9891\u9053\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f", screenWidth >> 1, 137, 17);
        g.drawString("\u786e\u5b9a", 2, screenHeight - 20,
                Graphics.LEFT | Graphics.TOP);
        g.drawString("\u8fd4\u56de", screenWidth - 40, screenHeight - 20,
                Graphics.LEFT | Graphics.TOP);
    }

    public final void drawQuitOrMore(Graphics g) {
        g.setFont(defaultFont);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // active selects which of the two prompt layouts is drawn.
        if (!active) {
            g.setColor(0x00FFFFFF);
            g.drawString("\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417\uff1f", screenWidth >> 1, 50, 17);
            // Anchor 20 is LEFT|TOP.
            g.drawString("\u662f", 1, screenHeight - 20, 20);
            g.drawString("\u5426", screenWidth - 20, screenHeight - 20, 20);
        } else {
            g.drawImage(iconImages[3],
                    screenWidth >> 1, screenHeight >> 1, 3);
            g.setColor(0x00FFFFFF);
            g.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", screenWidth >> 1, 117, 17);
            g.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", screenWidth >> 1, 137, 17);
            g.drawString("wap.portal.example", screenWidth >> 1, 157, 17);
            g.drawString("\u786e\u5b9a", 2, screenHeight - 20,
                    Graphics.LEFT | Graphics.TOP);
            g.drawString("\u9000\u51fa", screenWidth - 42, screenHeight - 20,
                    Graphics.LEFT | Graphics.TOP);
        }
    }


    public final void handleMenuKeys() {
        if (keyBuffer[0] == -1) {
            decrementOrReset(0, 2);
        } else if (keyBuffer[0] == -2) {
            stepUpOrWrap(2, 0);
        } else if (keyBuffer[0] == -7) {
            // This pop uses navMode 0, unlike the pops elsewhere, which use 1.
            stackTop--;
            curScreen = frameTimes[stackTop];
            navMode = 0;
        } else if (keyBuffer[0] == -6
                || keyBuffer[0] == Canvas.KEY_NUM5
                || keyBuffer[0] == -5) {
            // Choices 0 and 2 both push screen 27 and differ only in nextScreenId.
            switch (phase2) {
                case 0:
                    nextScreenId = 11;
                    stackTop++;
                    frameTimes[stackTop] = 27;
                    curScreen = 27;
                    navMode = 0;
                    break;
                case 1:
                    stackTop++;
                    frameTimes[stackTop] = 37;
                    curScreen = 37;
                    navMode = 0;
                    break;
                case 2:
                    nextScreenId = 12;
                    stackTop++;
                    frameTimes[stackTop] = 27;
                    curScreen = 27;
                    navMode = 0;
                    break;
            }
        }
    }

    public final void moveMenuCursor() {
        if (keyBuffer[0] == -6
                || keyBuffer[0] == Canvas.KEY_NUM5
                || keyBuffer[0] == -5) {
            // Unlike the other pops, curScreen is read before stackTop drops, so it takes the id
            // at the old top. navMode is 2 here, not 1.
            curScreen = frameTimes[stackTop];
            navMode = 2;
            phase2 = 0;
            stackTop--;
        } else if (keyBuffer[0] == -1 && textOffset > 0) {
            textOffset--;
        } else if (textOffset < menuLabels.length - 1 && keyBuffer[0] == -2) {
            textOffset++;
        }
    }


    public static final void handleBackKey() {
        if (keyBuffer[0] == -6) {
            stackTop++;
            frameTimes[stackTop] = 31;
            curScreen = 31;
            navMode = 0;
        } else if (keyBuffer[0] == Canvas.KEY_NUM5
                || keyBuffer[0] == -5) {
            dropping = true;
            shotResult = 1;
            stackTop--;
            curScreen = frameTimes[stackTop];
            navMode = 1;
            mode = 0;
        } else if (keyBuffer[0] == -7) {
            shotPower = 0;
            previewBall.reset();
            // In practice mode the screen stays put and only mode changes. Otherwise the stack is
            // popped, and bonusCounter is reset when bossHp is 5.
            if (practiceMode) {
                navMode = 2;
                mode = 7;
            } else {
                if (bossHp == 5) {
                    bonusCounter = 0;
                }
                shotResult = 1;
                stackTop--;
                curScreen = frameTimes[stackTop];
                navMode = 1;
                mode = 0;
            }
        }
    }

    public static final void updatePlayInput() {
        if (!isQueueEmpty()) {
            pendingState = -1;
            stackTop++;
            frameTimes[stackTop] = 43;
            curScreen = 43;
            navMode = 0;
        } else if (activeTurn != activeIndex) {
            activeTurn = activeIndex;
            stackTop++;
            frameTimes[stackTop] = 24;
            curScreen = 24;
            navMode = 0;
        } else if (adsEnabled && doorOpen) {
            anchorSprite.startPos[0] = anchorSprite.posX;
            anchorSprite.startPos[1] = anchorSprite.posY;
            cursorSprite2 = anchorSprite;
            stackTop++;
            frameTimes[stackTop] = 22;
            curScreen = 22;
            navMode = 0;
        } else {
            if (hasTarget) {
                // On level 4 the count flips to 3 unless it already is 3, in which case it becomes
                // 0. On every other level it drops to 0. lifeCount is incremented before use, so
                // with stageSettings[currentLevel][1] = 10 and lifeCount 2, the value pushed is
                // 13.
                if (ammoMax > 0) {
                    if (currentLevel == 4) {
                        if (ammoMax != 3) ammoMax = 3;
                        else ammoMax = 0;
                    } else {
                        ammoMax = 0;
                    }
                    hasTarget = false;
                    lifeCount++;
                    pushPoint(GameScreens.stageSettings[currentLevel][1]
                            + lifeCount, 1);
                    pendingState = -1;
                    stackTop++;
                    frameTimes[stackTop] = 43;
                    curScreen = 43;
                    navMode = 0;
                    return;
                }
            }
            // Key priority is fixed: fire (NUM5 or -5), then NUM0 unless shopOpen, then -6. Only
            // one of them acts per call.
            if (keyBuffer[0] == Canvas.KEY_NUM5
                    || keyBuffer[0] == -5) {
                navMode = 2;
                mode = 9;
                return;
            }
            if (keyBuffer[0] == Canvas.KEY_NUM0 && !shopOpen) {
                navMode = 2;
                mode = 7;
                return;
            }
            if (keyBuffer[0] == -6) {
                stackTop++;
                frameTimes[stackTop] = 31;
                curScreen = 31;
                navMode = 0;
                return;
            }
            if (keyBuffer[0] == -6) {
                if (doorOpen) {
                    adsEnabled = true;
                }
            }
            if (!soundDisabled) {
                // Held aim keys accelerate the aim step up to a cap
                boolean aim = false;
                // Left and right aim use keyBuffer[1], so they repeat while held; the other keys
                // here use keyBuffer[0]. If both directions are held, both setAim calls run in the
                // same frame.
                if (keyBuffer[1] == -3 || keyBuffer[1] == Canvas.KEY_NUM4) {
                    aim = true;
                    setAim(fixedOne);
                }
                if (keyBuffer[1] == -4 || keyBuffer[1] == Canvas.KEY_NUM6) {
                    aim = true;
                    setAim(-fixedOne);
                }
                // 35 is Canvas.KEY_POUND.
                if (keyBuffer[0] == 35) {
                    aim = true;
                    setAim(0x200000);
                }
                if (keyBuffer[0] == Canvas.KEY_NUM1) {
                    aim = true;
                    cycleTarget(1);
                }
                if (keyBuffer[0] == Canvas.KEY_NUM3) {
                    aim = true;
                    cycleTarget(-1);
                }
                if (aim) {
                    // setAim already received the value from before this increase, so the faster
                    // step takes effect from the next frame.
                    fixedOne = Math.min(fixedOne + 0x2000, 0x18000);
                } else {
                    fixedOne = 0x1000;
                }
            }
        }
    }

    public static final void checkInputTimeout() {
        Actor.movingCount = 0;
        // The step is 66 while animating2 is set. Otherwise it is elapsedMs capped at 132: 50
        // stays 50, 200 becomes 132. movingCount is zeroed first so it reflects only this step.
        Actor.simulate(animating2 ? 66
                : 132 >= elapsedMs ? elapsedMs : 132);
        // -6 takes precedence, so the queue is not processed on a frame where it is pressed, even
        // if nothing moves.
        if (keyBuffer[0] == -6) {
            stackTop++;
            frameTimes[stackTop] = 31;
            curScreen = 31;
            navMode = 0;
        } else if (Actor.movingCount == 0) {
            processQueue();
            navMode = 2;
            mode = 14;
        }
    }

    public final void decrementOrReset(int limit, int wrapTo) {
        // At or below limit, phase2 jumps to wrapTo; otherwise it steps down by one. With (0, 6):
        // 0 becomes 6 and 3 becomes 2.
        phase2 = (phase2 <= limit) ? wrapTo : --phase2;
    }

    public final void stepUpOrWrap(int limit, int wrapTo) {
        // At or above limit, phase2 jumps to wrapTo; otherwise it steps up by one. With (6, 0): 6
        // becomes 0 and 2 becomes 3.
        phase2 = (phase2 >= limit) ? wrapTo : ++phase2;
    }

    public final void advanceHoldTimer() {
        lastInput++;
        // navMode becomes 2 on every 15th call, and the count restarts each time.
        if (lastInput >= 15) {
            lastInput = 0;
            navMode = 2;
        }
    }

    public final void advanceShortTimer() {
        lastInput++;
        // lastInput is not reset, so from the 5th call on navMode is set to 2 on every call.
        if (lastInput >= 5) navMode = 2;
    }

    private void loadMenuImages() {
        // Each image is loaded only if it is missing, so repeated calls cost nothing once all four
        // are loaded.
        if (cursorImage == null)
            cursorImage = loadImage("cue0");
        if (titleImage == null)
            titleImage = loadImage("mainMenu");
        if (cursorImage2 == null)
            cursorImage2 = loadImage("title");
        if (rockImage == null)
            rockImage = loadImage("mu");
    }

    private void releaseMenuImages() {
        // Dropping these references lets the images be collected once no other reference holds
        // them; loadMenuImages reloads any that are missing.
        if (titleImage != null)
            titleImage = null;
        if (cursorImage2 != null)
            cursorImage2 = null;
        if (cursorImage != null)
            cursorImage = null;
        if (rockImage != null)
            rockImage = null;
    }


}
