package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Main game canvas. Shared game state is kept in static fields and packed bit flags.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int currentScreen;

    public static int mode = 0;
    public static int phase2 = 0;
    public static int bestScore;
    public static byte[] keyBuffer = new byte[4];

    public static int[] boardCells;

    public static Actor actorList = null;

    public static int flags;

    public static int killCount;
    /**
     * States 24 and 25 test bit 9 and the bit at activeSide separately.
     */
    public static int deadMask;

    public static boolean confirmed;

    /**
     * These are two rows of four ints, indexed as activeIndex * 4 + column, so activeIndex must be
     * 0 or 1. handleAction reads columns 0 and 1 as bit masks over cameraTargetY.
     */
    public static int[] buttonMask = new int[8];
    public static int activeMask;
    public static int cursorPos;
    /**
     * In every handleAction state except 0, a null activeSet takes the branch that ends with
     * pushHistory(-1). A non-null value goes on to test cameraTargetX and cameraTargetY.
     */
    public static Actor[] activeSet;

    /**
     * handleAction compares this against 1, 2, 128 and 256, and also tests its bits against 0x78.
     */
    public static int cameraTargetX;
    /**
     * This is used as a bit position in activeMask, deadMask, cursorPos and buttonMask. Values 0
     * and 8 are handled on their own in most states, and 9 in deadMask.
     */
    public static int cameraTargetY;

    public static int altKeyIndex;

    public static int[] levelParams;

    public static byte bossState;
    public static int gameMode;

    public static byte phase;
    public static boolean cameraLocked;
    public static byte activeSide;
    public static boolean needsRedraw;

    public static Actor anchorSprite;
    public static Actor cursorSprite;
    public static int animStart;

    public static int animEnd;
    public static int gridHeight;
    public static int currentLevel;

    public static int activeIndex;

    public static boolean animating2;

    public static boolean hasOptions;
    public static boolean selected;
    public static boolean hasTarget2;
    public static boolean invincible;

    public static int chosenIndex;

    public static Actor[] actors = new Actor[16];

    /**
     * Runs one step of the given input state: {@code pressed == 1} processes the
     * current input, {@code pressed == 0} resets the state's counters and flags.
     */
    public static final void handleAction(int action, int pressed) {
        // Each case label is one input state. The values passed to pushHistory here (1 to 25) are
        // themselves labels of this switch; -1 is not. Arrow cases never fall through, while the
        // older inner switches rely on their break statements.
        switch (action) {
            case 0 -> {
                if (pressed == 1) {
                    // This state only picks the next state. bossState 1 gives 22, 21 gives 21, and
                    // 2 depends on gameMode. Any other value pushes nothing.
                    switch (bossState) {
                        case 1:
                            pushHistory(22);
                            break;
                        case 2:
                            switch (gameMode) {
                                case 0:
                                    // gameModes 0 and 1 choose the same way: 1 while animating2 is
                                    // off, then 6 if confirmed, else 11.
                                    if (!animating2) {
                                        pushHistory(1);
                                        break;
                                    }
                                    if (confirmed) {
                                        pushHistory(6);
                                        break;
                                    }
                                    pushHistory(11);
                                    break;
                                case 1:
                                    if (!animating2) {
                                        pushHistory(1);
                                        break;
                                    }
                                    if (confirmed) {
                                        pushHistory(6);
                                        break;
                                    }
                                    pushHistory(11);
                                    break;
                                case 2:
                                    pushHistory(23);
                                    break;
                                default:
                                    pushHistory(22);
                                    break;
                            }
                            break;
                        case 21:
                            pushHistory(21);
                            break;
                        default:
                            break;
                    }
                }
                if (pressed == 0) {
                    gridHeight = 0;
                    flags = 0;
                }
            }
            case 1 -> {
                if (pressed == 1) {
                    if (gameMode == 1 && cameraLocked) {
                        if (phase == 2) {
                            // Throughout this method phase is only ever stepped down from 2 to 1,
                            // never lower.
                            phase--;
                        }
                        flags |= 329218;
                        animStart = 31;
                        animEnd = 35;
                    }
                    if (activeSet == null) {
                        int count = GameCanvas.countActiveSlots();
                        if (gameMode == 1) {
                            // The count from countActiveSlots is compared against 2 in gameMode 1
                            // and against 4 in the other modes.
                            if (count < 2) {
                                if (selected) {
                                    flags |= 1;
                                } else {
                                    flags |= 32768;
                                }
                                flags |= 263680;
                                animStart = 29;
                                animEnd = 35;
                                if (phase == 2) {
                                    phase--;
                                }
                            }
                        } else if (count < 4) {
                            if (selected) {
                                flags |= 1;
                            } else {
                                flags |= 32768;
                            }
                            flags |= 1536;
                            animStart = 29;
                            animEnd = 35;
                        }
                        flags |= 2;
                        pushHistory(-1);
                    } else {
                        // 0x78 covers bits 8, 16, 32 and 64. Any cameraTargetX containing one of
                        // them counts as a hit before the specific values 1, 2 and 128 are tested.
                        if ((cameraTargetX & 0x78) != 0) {
                            if (gameMode == 1) {
                                // In gameMode 1 the mask fills from bit 0 as a run regardless of
                                // cameraTargetY, so three hits leave 0b111. Other modes set the
                                // bit at cameraTargetY instead.
                                activeMask <<= 1;
                                activeMask |= 1;
                            } else {
                                // Java masks shift counts to five bits, so a cameraTargetY of 32
                                // sets bit 0 again.
                                activeMask |= 1 << cameraTargetY;
                            }
                        }
                        if (cameraTargetX == 2) {
                            if (cameraTargetY == 0) {
                                if (phase == 2) {
                                    phase--;
                                }
                                pushHistory(3);
                            } else if (gameMode != 2 && cameraTargetY == 8) {
                                GameCanvas.startTurn();
                            } else {
                                // 1048575 is 0xFFFFF, which sets bits 0 to 19 at once.
                                activeMask |= 1048575;
                                pushHistory(2);
                            }
                        } else if (cameraTargetX == 128) {
                            if (phase == 2) {
                                phase--;
                            }
                            pushHistory(4);
                        } else if (cameraTargetX == 1) {
                            if (gameMode == 2) {
                                if (!selected) {
                                    selected = true;
                                    chosenIndex = cameraTargetY;
                                    // An index of 0 stands for altKeyIndex. States 6, 11 and 23
                                    // substitute it the same way.
                                    if (chosenIndex == 0) {
                                        chosenIndex = altKeyIndex;
                                    }
                                    // hasOptions is true only when the chosen index equals
                                    // activeSide. The selected guard means only the first press
                                    // while selected is false picks the index.
                                    hasOptions = chosenIndex == activeSide;
                                }
                            } else {
                                selected = true;
                            }
                        }
                    }
                }
                if (pressed == 0) {
                    flags |= 8192;
                    selected = false;
                    activeMask = 0;
                }
            }
            case 2 -> {
                if (pressed == 1) {
                    if (activeSet == null) {
                        if (countActiveSlots() < 4 && gameMode != 1) {
                            flags |= 1539;
                            animStart = 29;
                            animEnd = 35;
                        } else if (gameMode == 2) {
                            flags |= 131072;
                        }
                        pushHistory(-1);
                    } else {
                        if ((cameraTargetX & 0x78) != 0) {
                            if (gameMode == 1) {
                                activeMask <<= 1;
                                activeMask |= 1;
                            } else {
                                activeMask |= 1 << cameraTargetY;
                            }
                        }
                        if (cameraTargetX == 2) {
                            if (cameraTargetY == 0) {
                                if (phase == 2) {
                                    phase--;
                                }
                                pushHistory(3);
                            } else if (gameMode != 2 && cameraTargetY == 8) {
                                GameCanvas.startTurn();
                            } else {
                                activeMask |= 1048575;
                            }
                        }
                    }
                }
            }
            case 3 -> {
                if (pressed == 1) {
                    if (activeSet == null) {
                        int count = GameCanvas.countActiveSlots();
                        if (gameMode == 1) {
                            if (count < 2) {
                                flags |= 263747;
                                animStart = 29;
                                animEnd = 35;
                            } else {
                                flags |= 66;
                            }
                        } else if (count < 4) {
                            animStart = 29;
                            animEnd = 35;
                            flags |= 1603;
                        } else {
                            flags |= 66;
                        }
                        pushHistory(-1);
                    } else {
                        if ((cameraTargetX & 0x78) != 0) {
                            if (gameMode == 1) {
                                activeMask <<= 1;
                                activeMask |= 1;
                            } else {
                                activeMask |= 1 << cameraTargetY;
                            }
                        }
                        if (cameraTargetX == 2) {
                            if (cameraTargetY == 8) {
                                GameCanvas.startTurn();
                            } else if (cameraTargetY != 0) {
                                activeMask |= 1048575;
                            }
                        }
                    }
                }
            }
            case 4 -> {
                if (pressed == 1) {
                    if (activeSet == null) {
                        flags |= 5699;
                        animStart = 28;
                        animEnd = 33;
                        pushHistory(-1);
                    } else if (cameraTargetX == 2 && cameraTargetY == 8) {
                        GameCanvas.startTurn();
                    }
                }
            }
            case 6 -> {
                if (pressed == 1) {
                    GameCanvas.retreat();
                    if (activeSet == null) {
                        if (gameMode == 1 && (flags & 262144) != 0) {
                            flags |= 278528;
                        }
                        if (activeMask == 0 && phase == 1) {
                            flags |= 279040;
                            animStart = 31;
                        }
                        flags |= 2;
                        pushHistory(-1);
                    } else {
                        if ((cameraTargetX & 0x78) != 0) {
                            activeMask |= 1 << cameraTargetY;
                        }
                        if (cameraTargetX == 2) {
                            if (cameraTargetY == 0) {
                                if (phase == 2) {
                                    phase--;
                                }
                                pushHistory(8);
                            } else if (cameraTargetY == 8) {
                                flags |= 16;
                                pushHistory(-1);
                            } else {
                                if (gameMode == 0) {
                                    // 65024 is 0xFE00, bits 9 to 15. Only a cameraTargetY in that
                                    // range adds flag 256.
                                    if (((1 << cameraTargetY) & 65024) != 0) {
                                        flags |= 256;
                                    }
                                } else if (((1 << cameraTargetY) & 65024) != 0) {
                                    flags |= 256;
                                }
                                flags |= 128;
                                pushHistory(7);
                            }
                        } else if (cameraTargetX == 128 && cameraTargetY == 0) {
                            if (phase == 2) {
                                phase--;
                            }
                            pushHistory(9);
                        } else if (cameraTargetX == 1) {
                            // A target of 0 with altKeyIndex 8, or a target of 8 with altKeyIndex
                            // 0, takes this path instead of choosing an index. It pushes 7 only in
                            // gameModes 0 and 1.
                            if ((cameraTargetY == 0 && altKeyIndex == 8) || (cameraTargetY == 8 && altKeyIndex == 0)) {
                                if (!selected) {
                                    selected = true;
                                    if (gameMode == 0 || gameMode == 1) {
                                        hasOptions = true;
                                        flags |= 16384;
                                        pushHistory(7);
                                    }
                                }
                            } else if (!selected) {
                                activeMask = 0;
                                selected = true;
                                chosenIndex = cameraTargetY;
                                if (chosenIndex == 0) {
                                    chosenIndex = altKeyIndex;
                                }
                            }
                        }
                    }
                }
                if (pressed == 0) {
                    activeMask = 0;
                    flags |= 8192;
                    selected = false;
                    // 65278 is 0xFEFE, which sets every bit from 1 to 15 except 8. Bits 0 and 8
                    // stay clear, and state 11 handles cameraTargetY 0 and 8 on their own before
                    // it reads this word.
                    buttonMask[(activeIndex * 4) + 0] = 65278;
                }
            }
            case 7 -> {
                if (pressed == 1) {
                    GameCanvas.retreat();
                    if (activeSet == null) {
                        if (hasOptions && phase == 1) {
                            // -129 clears bit 128, the bit that state 6 sets before it pushes 7.
                            flags &= -129;
                            flags |= 279042;
                            animStart = 31;
                        }
                        pushHistory(-1);
                    } else if (cameraTargetX == 2) {
                        if (cameraTargetY == 0) {
                            flags &= -129;
                            flags |= 2;
                            if (phase == 2) {
                                phase--;
                            }
                            pushHistory(8);
                        } else if (cameraTargetY == 8) {
                            flags |= 16;
                            pushHistory(-1);
                        }
                    }
                }
            }
            case 8 -> {
                if (pressed == 1) {
                    if (activeSet == null) {
                        flags |= 262210;
                        pushHistory(-1);
                    } else if (cameraTargetX == 2 && cameraTargetY == 8) {
                        flags |= 16;
                        pushHistory(-1);
                    }
                }
            }
            case 9 -> {
                if (pressed == 1) {
                    if (activeSet == null) {
                        flags |= 267842;
                        animStart = 28;
                        animEnd = 33;
                        pushHistory(-1);
                    } else if (cameraTargetX == 2 && cameraTargetY == 8) {
                        flags |= 16;
                        pushHistory(-1);
                    }
                }
            }
            case 11 -> {
                if (pressed == 1) {
                    GameCanvas.retreat();
                    if (activeSet == null) {
                        if (gameMode == 1 && (flags & 262144) != 0) {
                            flags |= 278528;
                        }
                        if (phase == 1) {
                            if (!selected) {
                                flags |= 279040;
                                animStart = 31;
                            } else if (activeMask == 0 && cursorPos == 0) {
                                flags |= 279040;
                                animStart = 31;
                            }
                        }
                        flags |= 2;
                        pushHistory(-1);
                    } else {
                        if ((cameraTargetX & 0x78) != 0) {
                            activeMask |= 1 << cameraTargetY;
                        }
                        if (cameraTargetX == 2) {
                            cursorPos |= 1 << cameraTargetY;
                            if (cameraTargetY == 0) {
                                if (phase == 2) {
                                    phase--;
                                }
                                pushHistory(14);
                            } else if (cameraTargetY == 8) {
                                pushHistory(13);
                            } else if ((buttonMask[(activeIndex * 4) + 0] & (1 << cameraTargetY)) != 0) {
                                flags |= 8192;
                                pushHistory(12);
                            } else {
                                pushHistory(17);
                            }
                        } else if (cameraTargetX == 128 && cameraTargetY == 0) {
                            if (phase == 2) {
                                phase--;
                            }
                            pushHistory(15);
                        } else if (cameraTargetX == 1 && !selected) {
                            activeMask = 0;
                            selected = true;
                            chosenIndex = cameraTargetY;
                            if (chosenIndex == 0) {
                                chosenIndex = altKeyIndex;
                            }
                            // slotFree is true when chosenIndex's bit is clear in the second word
                            // of this side's buttonMask row.
                            boolean slotFree = (buttonMask[(activeIndex * 4) + 1] & (1 << chosenIndex)) == 0;
                            hasOptions = slotFree;
                            if (slotFree && (phase == 1 || gameMode == 0)) {
                                flags |= 279040;
                                animStart = 31;
                                flags |= 2;
                            }
                        }
                    }
                }
                if (pressed == 0) {
                    activeMask = 0;
                    cursorPos = 0;
                    selected = false;
                }
            }
            case 12 -> {
                if (pressed == 1) {
                    GameCanvas.retreat();
                    if (activeSet == null) {
                        if (hasOptions) {
                            if (phase == 1) {
                                flags |= 279040;
                                animStart = 31;
                            }
                            flags |= 2;
                        }
                        pushHistory(-1);
                    } else {
                        if ((cameraTargetX & 0x78) != 0) {
                            activeMask |= 1 << cameraTargetY;
                        }
                        if (cameraTargetX == 2) {
                            cursorPos |= 1 << cameraTargetY;
                            if (cameraTargetY == 0) {
                                if (phase == 2) {
                                    phase--;
                                }
                                pushHistory(14);
                            } else if (cameraTargetY == 8) {
                                flags |= 16;
                                pushHistory(-1);
                            }
                        }
                    }
                }
            }
            case 13 -> {
                if (pressed == 1) {
                    if (activeSet == null) {
                        for (Actor sprite = actorList; sprite != null; sprite = sprite.next) {
                            // The first actor that passes ends the call with flag 16. The cursor
                            // sprite itself never qualifies. With hasOptions set, any targetable
                            // actor passes regardless of its slot bit. If no actor passes, flag 8
                            // is set instead.
                            if (GameCanvas.isTargetable(sprite) && sprite != cursorSprite && (((buttonMask[(activeIndex * 4) + 0] & (1 << sprite.slot)) != 0) || hasOptions)) {
                                flags |= 16;
                                pushHistory(-1);
                                return;
                            }
                        }
                        flags |= 8;
                        pushHistory(-1);
                    } else if (cameraTargetX == 2 && cameraTargetY == 0) {
                        flags |= 16;
                        pushHistory(-1);
                    }
                }
                if (pressed == 0) {
                    // This is a plain assignment, so every other flag bit is dropped, as in states
                    // 0 and 21.
                    flags = 8192;
                }
            }
            case 14 -> {
                if (pressed == 1) {
                    if (activeSet == null) {
                        flags |= 262210;
                        pushHistory(-1);
                    } else if (cameraTargetX == 2) {
                        if (cameraTargetY == 8) {
                            flags |= 16;
                            // Each of these lines clears one bit (512, 1024, then 2), leaving the
                            // freshly set 16 in place.
                            flags &= -513;
                            flags &= -1025;
                            flags &= -3;
                            pushHistory(-1);
                        } else if ((buttonMask[(activeIndex * 4) + 0] & (1 << cameraTargetY)) != 0) {
                            flags |= 8192;
                        }
                    }
                }
            }
            case 15 -> {
                if (pressed == 1) {
                    if (activeSet == null) {
                        flags |= 267842;
                        animStart = 28;
                        animEnd = 33;
                        pushHistory(-1);
                    } else if (cameraTargetX == 2 && (buttonMask[(activeIndex * 4) + 0] & (1 << cameraTargetY)) != 0) {
                        flags |= 8192;
                    } else if (cameraTargetX == 2 && cameraTargetY == 8) {
                        flags |= 16;
                        pushHistory(-1);
                    }
                }
            }
            case 17 -> {
                if (pressed == 1) {
                    if (activeSet == null) {
                        flags |= 2;
                        pushHistory(-1);
                    } else {
                        if ((cameraTargetX & 0x78) != 0) {
                            activeMask |= 1 << cameraTargetY;
                        }
                        if (cameraTargetX == 2) {
                            if (cameraTargetY == 0) {
                                if (phase == 2) {
                                    phase--;
                                }
                                pushHistory(14);
                            } else if (cameraTargetY == 8) {
                                if ((buttonMask[(activeIndex * 4) + 0] & (1 << cameraTargetY)) != 0) {
                                    flags |= 8;
                                } else {
                                    flags |= 16;
                                }
                                pushHistory(-1);
                            } else {
                                flags |= 8192;
                                if ((buttonMask[(activeIndex * 4) + 0] & (1 << cameraTargetY)) != 0 && gameMode == 1) {
                                    pushHistory(12);
                                }
                            }
                        }
                    }
                }
            }
            case 21 -> {
                if (pressed == 1) {
                    if (activeSet == null) {
                        // actors[3], and in level 1 also actors[1], must already be filled,
                        // because the array starts as 16 nulls.
                        if (!actors[3].alive || (currentLevel == 1 && !actors[1].alive)) {
                            flags |= 16;
                        } else {
                            flags |= 8;
                        }
                        pushHistory(-1);
                    } else {
                        if (currentLevel != 2 && cameraTargetX == 256) {
                            flags |= 16;
                            pushHistory(-1);
                        } else {
                            if (((currentLevel == 1 && cameraTargetY != 1) || (currentLevel != 2 && currentLevel != 1)) && cameraTargetX == 1 && cameraTargetY != 3 && !selected) {
                                flags |= 16;
                                pushHistory(-1);
                            } else if (currentLevel == 2 && !cameraLocked) {
                                cameraLocked = false;
                                flags |= 16;
                                pushHistory(-1);
                            } else if (cameraTargetX == 2 && cameraTargetY == 0) {
                                flags |= 16;
                                pushHistory(-1);
                            } else if (cameraTargetX == 128 && cameraTargetY == 0) {
                                flags |= 16;
                                pushHistory(-1);
                            } else if (cameraTargetX == 1) {
                                selected = true;
                            }
                        }
                    }
                }
                if (pressed == 0) {
                    hasOptions = false;
                    selected = false;
                    flags = 0;
                    flags |= 8192;
                }
            }
            case 22 -> {
                if (pressed == 1) {
                    if (activeSet == null) {
                        // Only a killCount of 1 to 3 reaches the directional branch; 0, or 4 and
                        // more, gets the fixed result. killCount grows by one per hit below and
                        // resets on pressed == 0.
                        if (killCount < 1 || killCount >= 4) {
                            flags |= 1546;
                            animStart = 41;
                            animEnd = 44;
                            // Bit 2048 is cleared before the direction flags are set. Only the
                            // equal-x result (3618) and the no-target result (2050) set it again.
                            flags &= -2049;
                            pushHistory(-1);
                        } else {
                            if (hasTarget2) {
                                flags &= -2049;
                                // cursorSprite and anchorSprite must both be set whenever
                                // hasTarget2 is true. Equal x positions use a frame range shifted
                                // by one, 40 to 43 instead of 39 to 42.
                                if (cursorSprite.pos.x > anchorSprite.pos.x) {
                                    flags |= 1546;
                                    animStart = 39;
                                    animEnd = 42;
                                } else if (cursorSprite.pos.x < anchorSprite.pos.x) {
                                    flags |= 1544;
                                    animStart = 39;
                                    animEnd = 42;
                                } else {
                                    flags |= 3618;
                                    animStart = 40;
                                    animEnd = 43;
                                }
                            } else {
                                flags |= 2050;
                            }
                            pushHistory(-1);
                        }
                    } else if ((cameraTargetX & 0x78) != 0 && cameraTargetY == 0) {
                        killCount++;
                    }
                }
                if (pressed == 0) {
                    killCount = 0;
                    flags |= 8192;
                }
            }
            case 23 -> {
                if (pressed == 1) {
                    if (animating2) {
                        if (activeSet == null) {
                            if (!invincible) {
                                flags |= 16896;
                                animStart = 31;
                            }
                            flags |= 2;
                            pushHistory(-1);
                            // These returns end state 23 early. The cameraTargetX == 1 handling
                            // below runs only when activeSet is non-null and none of the earlier
                            // branches matched.
                            return;
                        } else if (cameraTargetX == 2 && cameraTargetY == 0) {
                            flags |= 64;
                            pushHistory(25);
                            return;
                        } else if (cameraTargetX == 128 && cameraTargetY == 0) {
                            animStart = 28;
                            flags |= 4608;
                            pushHistory(25);
                            return;
                        }
                    } else if (activeSet == null) {
                        flags |= 49666;
                        animStart = 31;
                        pushHistory(-1);
                        return;
                    } else if (cameraTargetY == 0 && (cameraTargetX == 2 || cameraTargetX == 128)) {
                        animStart = 29;
                        flags |= 33346;
                        pushHistory(-1);
                        return;
                    }
                    if (cameraTargetX == 1) {
                        if (cameraTargetY == 0) {
                            chosenIndex = altKeyIndex;
                        } else {
                            chosenIndex = cameraTargetY;
                        }
                        // When invincible this always pushes 24. Otherwise it pushes 24 only when
                        // the chosen index is activeSide, and 25 for any other index.
                        if (invincible || chosenIndex == activeSide) {
                            pushHistory(24);
                        } else {
                            pushHistory(25);
                        }
                    } else if (cameraTargetX == 2 && cameraTargetY == 9 && invincible) {
                        deadMask |= 1 << cameraTargetY;
                        needsRedraw = true;
                    }
                }
                if (pressed == 0) {
                    deadMask = 0;
                }
            }
            case 24 -> {
                if (pressed == 1) {
                    if (activeSet == null) {
                        if (deadMask == 0) {
                            if (!animating2) {
                                int bits = 0;
                                // This counts the set bits 0 to 16 of activeMask, 17 positions in
                                // all. Higher bits are ignored, so after activeMask |= 1048575 the
                                // count is 17. A mask of 0b1011 counts 3, which is below the
                                // threshold of 4.
                                for (int i = 0; i <= 16; i++) {
                                    bits += (activeMask >> i) & 1;
                                }
                                if (bits < 4) {
                                    flags |= 49666;
                                    animStart = 31;
                                    pushHistory(-1);
                                } else {
                                    // -17921 is ~17920, which clears bits 16384, 1024 and 512
                                    // together. The same mask is used again further down in this
                                    // state.
                                    flags &= -17921;
                                    flags |= 2;
                                    pushHistory(-1);
                                }
                            } else {
                                if (activeMask == 0 && !invincible) {
                                    flags |= 16896;
                                    animStart = 31;
                                } else {
                                    flags &= -17921;
                                }
                                flags |= 2;
                                pushHistory(-1);
                            }
                            return;
                        } else if (((deadMask >> 9) & 1) != 0) {
                            if (!invincible) {
                                flags |= 8;
                                flags &= -3;
                            } else {
                                needsRedraw = true;
                            }
                        } else {
                            if (((deadMask >> activeSide) & 1) != 0) {
                                flags |= 131072;
                            }
                            deadMask = 0;
                            if (!invincible) {
                                flags &= -3;
                            }
                        }
                        flags &= -17921;
                        pushHistory(-1);
                    } else if (cameraTargetX == 2 && cameraTargetY == 0) {
                        flags |= 64;
                        pushHistory(25);
                    } else if (cameraTargetX == 2 && cameraTargetY != 0) {
                        deadMask |= 1 << cameraTargetY;
                    } else if ((cameraTargetX & 0x78) != 0) {
                        activeMask |= 1 << cameraTargetY;
                        flags &= -17921;
                    }
                }
                if (pressed == 0) {
                    activeMask = 0;
                    animStart = 31;
                    // After the reset, animStart is 31 and flags gain 16898, which is bits 16384,
                    // 512 and 2.
                    flags |= 16898;
                }
            }
            case 25 -> {
                if (pressed == 1) {
                    if (activeSet == null) {
                        if (deadMask == 0) {
                            if (!animating2) {
                                flags |= 32768;
                            }
                            flags |= 2;
                        } else if (((deadMask >> 9) & 1) != 0) {
                            needsRedraw = true;
                            flags |= 2;
                            flags &= -1025;
                        } else {
                            // Here animating2 being off also sets 131072, even when the activeSide
                            // bit is clear.
                            if (((deadMask >> activeSide) & 1) != 0 || !animating2) {
                                flags |= 131072;
                            }
                            deadMask = 0;
                            flags |= 2;
                        }
                        pushHistory(-1);
                    } else if (cameraTargetX == 2 && cameraTargetY != 0) {
                        deadMask |= 1 << cameraTargetY;
                    }
                }
                if (pressed == 0) {
                    flags |= 16384;
                }
            }
            default -> {
            }
        }
    }

    /**
     * Builds the 9 x 14 parameter table: fixed-point values (scaled by 1 << 14),
     * some stored as percentages, followed by two raw bytes per row.
     */
    public static final void loadTables() {
        byte[] data = GameScreens.readResourceBytes(1, 0);
        int pos = 0;
        // This is 9 rows of 14 columns. Because i advances once per column in order, row j, column
        // k ends up at index j * 14 + k.
        levelParams = new int[126];
        int i = 0;
        for (int j = 0; j < 9; j++) {
            for (int k = 0; k < 14; k++) {
                // Each row reads twelve 4-byte fields (columns 0 to 11) and then one byte each for
                // columns 12 and 13. That makes a row 50 bytes and the whole table 450. Column 11
                // takes the percentage path even though columns 7 to 10 before it do not.
                if (k <= 6) {
                    // Shifting before dividing keeps the fraction. A raw 50 becomes (50 << 14) /
                    // 100 = 8192, half of 1 << 14, where dividing first would drop everything
                    // below 1. The shift overflows int once the raw value reaches 131072 (1 <<
                    // 17). The division truncates, so a raw 1 gives 163, not 163.84.
                    levelParams[i] = ((GameCanvas.readInt2(data, pos) << 14) / 100);
                    pos += 4;
                    i++;
                } else if (k == 11) {
                    levelParams[i] = ((GameCanvas.readInt2(data, pos) << 14) / 100);
                    pos += 4;
                    i++;
                } else if (k <= 10) {
                    // Columns 7 to 10 are whole units moved into the same 1 << 14 scale without
                    // the division by 100, so a raw 3 becomes 49152.
                    levelParams[i] = (GameCanvas.readInt2(data, pos) << 14);
                    pos += 4;
                    i++;
                } else {
                    // Masking with 255 reads the byte unsigned (0 to 255), and the cursor advances
                    // by one byte here instead of four.
                    levelParams[i] = data[pos++] & 255;
                    i++;
                }
            }
        }
        // This runs only after all 126 entries are written.
        GameCanvas.buildRootNodes();
    }

}
