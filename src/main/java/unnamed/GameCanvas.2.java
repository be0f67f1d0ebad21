package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * All game state is held in static fields, so only one game can exist at a time. Bit flags are
 * collected in flags; their constants follow update.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static int gameState;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int tickCount;
    public static int originX = -19;
    public static int originY;
    public static int originOffset = -71;
    public static byte[] inputBytes = new byte[4];

    public static Image enemyImage;

    public static Image bulletImage;
    public static Image[] imgPieces = new Image[6];
    public static Image[] effectImages = new Image[3];

    public static int[] boardCells;

    public static Ball actorList= null;
    
    public static int dropCount;
    public static int bulletCount;
    public static int flags;
    public static int killCount;
    public static int deadMask;
    
    public static boolean confirmed;
    
    public static int[] buttonMask = new int[8];
    public static int[] comboCount = new int[2];
    public static int activeMask;
    public static boolean[] hintShown = new boolean[2];
    
    public static boolean bossAlive;
    public static boolean bossEngaged;
    public static byte bossState;
    public static int gameMode;
    public static byte phase;
    public static boolean cpuMode;
    
    public static boolean cameraLocked;
    public static boolean adsEnabled;
    
    public static byte attackType;
    public static boolean doorOpen;
    public static Ball anchorSprite;
    public static byte[] keyRepeatCount = new byte[2];
    
    public static int animEnd;
    public static int[] cellStates = new int[2];
    public static boolean animating2;
    
    public static boolean hasKey;
    public static boolean needsRefresh;
    public static boolean autoFire;
    public static boolean invincible;
    public static boolean debugView;
    public static int[][] bonusTable = new int[2][4];
    public static boolean bonusFlagA;
    public static boolean bonusFlagB;
    
    public static int dashTimer;
    public static int comboLength;
    public static Ball[] spawnerTable = new Ball[6];
    public static Ball[] actors = new Ball[16];
    public static int knockback;
    public static boolean hasMessages;
    public static String[] hintTexts = new String[5];
    public static boolean pendingRoll;
    
    public static final void update()
    {
    	// Captured once, so comboCount and cellStates are indexed by the side that was active on
    	// entry.
    	int prevIndex = activeIndex;
        // phase counts down once per update. When it reaches 0 or below it is reset to 1, or to 2,
        // which delays the next stepTurn by one extra update.
        phase--;
        // hasKey still holds the value set by the previous update; it is reassigned further down.
        if ((flags & FLAG_AUTO_FIRE) == 0 && hasKey && cullOffscreenObjects())
        {
            // 0x4202 is FLAG_WAVE_CLEARED | FLAG_PUSH_DEAD | FLAG_MODE_TOGGLED. Setting
            // wave-cleared here lets the story block below run in this same update.
            flags |= 0x4202;
            animStart = 31;
        }
        if ((flags & FLAG_WAVE_CLEARED) != 0 && gameMode == MODE_STORY)
        {
            doorOpen = true;
            bossAlive = false;
            // This counts consecutive wave clears for the side. Only the third one fires; a fourth
            // in a row does not, because only an update without a clear resets the count to 0.
            if (++comboCount[prevIndex] == 3)
            {
                animStart = 32;
                animEnd = 38;
                // 0x608 is FLAG_PUSH_BONUS | FLAG_PUSH_DEAD | FLAG_SPAWN_ITEM_1. The item bit
                // makes attackType 2 below and suppresses the strike hints.
                flags |= 0x608;
                flags |= FLAG_PUSH_DEAD;
                flags |= FLAG_PUSH_BONUS;
            }
            else
            {
                if ((flags & FLAG_PAUSED) == 0)
                {
                    animStart = 31;
                    flags |= FLAG_PUSH_DEAD;
                }
            }
        }
        else
        {
            comboCount[prevIndex] = 0;
        }
        if ((flags & FLAG_CAMERA_LOCK) != 0)
        {
            cameraLocked = false;
        }
        // These checks run in order, so the last bit set wins: item 3 overrides 2, which overrides
        // 1.
        if ((flags & FLAG_SPAWN_ITEM_1) != 0)
        {
            attackType = 2;
        }
        if ((flags & FLAG_SPAWN_ITEM_2) != 0)
        {
            attackType = 3;
        }
        if ((flags & FLAG_SPAWN_ITEM_3) != 0)
        {
            attackType = 1;
        }
        if ((flags & FLAG_GAME_OVER) != 0 || (!animating2 && (flags & FLAG_CAMERA_LOCK) != 0))
        {
            animating2 = false;
            if (gameMode == MODE_BATTLE_1P)
            {
                cpuMode = true;
            }
            doorOpen = true;
            bossAlive = false;
            adsEnabled = true;
            // The anchor position is pushed onto Ball.history because the layout and actor steps
            // may move it. It is restored and popped afterwards, so historyTop must come back to
            // its entry value.
            int[] pos = Ball.history[++Ball.historyTop]; 
            pos[0] = anchorSprite.x;
            pos[1] = anchorSprite.y;
            if (gameMode == MODE_ARCADE)
            {
            	loadLayout(0);
                resetSensors();
            }
            else if (gameMode == MODE_BATTLE_1P)
            {
            	loadLayout(0);
                initSlots();
            }
            else if (gameMode == MODE_STORY)
            {
            	loadLayout(1);
                resetSensors();
            }
            jitterActors();
            animateActors();
            anchorSprite.setPosition(pos[0], pos[1]);
            Ball.historyTop--;
        }
        if ((flags & FLAG_PAUSED) != 0 || (flags & FLAG_WAVE_CLEARED) != 0)
        {
            if (gameMode == MODE_BATTLE_1P)
            {
                cpuMode = true;
            }
            doorOpen = true;
            bossAlive = false;
            if ((flags & FLAG_BOSS_SPAWN) != 0)
            {
                bossEngaged = true;
            }
            if ((flags & FLAG_PAUSED) != 0)
            {
                bossEngaged = true;
            }
        }
        if ((flags & FLAG_DUPLICATE_SPRITE) != 0)
        {
            int from;
            int to;
            if ((flags & FLAG_SHIELD_EXPIRED) != 0)
            {
                from = 1 - activeIndex;
                to = activeIndex;
            }
            else
            {
                from = activeIndex;
                to = 1 - activeIndex;
            }
            assignSides(from, to);
        }
        if (hasKey && animating2 && (gameMode == MODE_ARCADE || gameMode == MODE_BATTLE_1P))
        {
            int freeA = 1;
            int freeB = 1;
            for (Ball ball = actorList; ball != null; ball = ball.next)
            {
            	boolean isDead = ball.state == 1;
                if (isDead && !ball.inPocket)
                {
                    // buttonMask holds 4 ints per side, so side << 2 picks that side's block.
                    // Shift binds looser than minus, so "1 - activeIndex << 2" is (1 -
                    // activeIndex) * 4. ball.slot must be 0..31 for the bit test.
                    if ((buttonMask[(activeIndex << 2) + 0] & 1 << ball.slot) != 0)
                    {
                        // A side stays free only if no dead ball outside a pocket matches its
                        // entry-0 mask.
                        freeA = 0;
                    }
                    if ((buttonMask[(1 - activeIndex << 2) + 0] & 1 << ball.slot) != 0)
                    {
                        freeB = 0;
                    }
                }
            }
            if (freeA != 0 && (flags & FLAG_SPAWN_ITEM_1) == 0 && (flags & FLAG_SPAWN_ITEM_2) == 0)
            {
                hintShown[activeIndex] = true;
                buttonMask[(activeIndex << 2) + 1] = BTN_STRIKE_LEFT;
                buttonMask[(activeIndex << 2) + 0] = BTN_STRIKE_LEFT;
                keyRepeatCount[activeIndex] = 8;
            }
            if (freeB != 0 && (flags & FLAG_SPAWN_ITEM_2) == 0 && (flags & FLAG_SPAWN_ITEM_1) == 0)
            {
                hintShown[1 - activeIndex] = true;
                buttonMask[(1 - activeIndex << 2) + 1] = BTN_STRIKE_LEFT;
                buttonMask[(1 - activeIndex << 2) + 0] = BTN_STRIKE_LEFT;
                keyRepeatCount[1 - activeIndex] = 8;
            }
        }
        if ((flags & FLAG_MODE_TOGGLED) != 0)
        {
            dashTimer = 0;
            // stepTurn only runs when the countdown expires. In battle mode with hasKey and the
            // 1UP flag, phase becomes 2 and the turn lasts one more update.
            if (phase <= 0)
            {
                stepTurn();
                if (gameMode == MODE_BATTLE_1P && hasKey && (flags & FLAG_LIFE_1UP_SHOWN) != 0)
                {
                    phase = 2;
                }
                else
                {
                    phase = 1;
                }
            }
        }
        else
        {
            dashTimer++;
            if (phase <= 0)
            {
                phase = 1;
            }
        }
        // This result is used by the next update's first block.
        if ((flags & FLAG_PUSH_END) != 0)
        {
            hasKey = false;
        }
        else
        {
            hasKey = true;
        }
        if ((flags & FLAG_BOSS_DEFEATED) != 0 && gameMode == MODE_STORY)
        {
            pendingRoll = true;
            byte prevSide = activeSide;
            // activeSide is used as a shift count, so it must be 0..31.
            activeSide = minActorLayer();
            keyRepeatCount[activeIndex] = activeSide;
            keyRepeatCount[1 - activeIndex] = activeSide;
            if (animating2)
            {
                if (prevSide != activeSide || activeSide == 1)
                {
                    buttonMask[(activeIndex << 2) + 1] = 1 << activeSide;
                    buttonMask[(1 - activeIndex << 2) + 1] = 1 << activeSide;
                }
            }
            else
            {
                if (prevSide != activeSide || activeSide == 1)
                {
                    buttonMask[(activeIndex << 2) + 1] = 1 << activeSide;
                    buttonMask[(1 - activeIndex << 2) + 1] = 1 << activeSide;
                }
            }
        }
        if (cellStates[prevIndex] == -1 && (gameMode == MODE_STORY || (flags & FLAG_BUTTON_MAP) != 0) && (flags & FLAG_MODE_TOGGLED) == 0
                && comboLength > 0 && animating2 && (flags & 0x10) == 0 && bossState != 1 && bossState != 21)
        {
            int bonus = 0;
            knockback = -1;
            int hintCount = 0;
            if (comboLength > 1)
            {
                // Each chain step past the first is worth 500. For example, comboLength 4 adds 3
                // to the count and 1500 to the score.
                bonusTable[0][3] += comboLength - 1;
                bonusTable[1][3] += (comboLength - 1) * 500;
                bonus += comboLength - 1;
                hintCount++;
                // Always written to index 0. The blocks below write at hintCount, so at most 4 of
                // the 5 slots are filled.
                hintTexts[0] = TextBank.messages[7][89] + " X" + comboLength;
                hasMessages = true;
            }
            if (dashTimer > 1)
            {
                // A dash timer of exactly 2 scores 2 / 200. Longer dashes score 1 / 100, yet still
                // add dashTimer - 1 to bonus.
                if (dashTimer == 2)
                {
                    bonusTable[0][2] += 2;
                    bonusTable[1][2] += 200;
                }
                else
                {
                    bonusTable[0][2]++;
                    bonusTable[1][2] += 100;
                }
                bonus += dashTimer - 1;
                hintTexts[hintCount++] = TextBank.messages[7][88] + " x" + dashTimer;
                hasMessages = true;
            }
            if (bonusFlagA)
            {
                bonusTable[0][0]++;
                bonusTable[1][0] += 100;
                bonus++;
                hintTexts[hintCount++] = TextBank.messages[7][86] + "!";
                hasMessages = true;
            }
            if (bonusFlagB)
            {
                bonusTable[0][1]++;
                bonusTable[1][1] += 200;
                bonus += 2;
                hintTexts[hintCount] = TextBank.messages[7][87] + "!";
                hasMessages = true;
            }
            switch (bonus)
            {
            case 0:
                break;
            default:
                knockback = 0;
                break;
            }
            // Ends true only when at least one bonus applied, since bonus only grows.
            hasMessages = false;
            if (knockback != -1)
            {
                hasMessages = true;
            }
        }
        clearHitState();
        // animating2 here is still last update's value. The false-to-true transitions below depend
        // on reading it before it is reassigned.
        if ((flags & FLAG_TIME_STOP) == 0 && (flags & FLAG_AUTO_FIRE) == 0 && (animating2 || (flags & FLAG_LIFE_1UP_SHOWN) == 0))
        {
            if (!animating2 && hasKey && gameMode == MODE_STORY)
            {
                needsRefresh = true;
            }
            if (!animating2 && hasKey && gameMode == MODE_BATTLE_1P)
            {
                debugView = true;
            }
            animating2 = true;
            if (gameMode == MODE_ARCADE || gameMode == MODE_STORY)
            {
                cpuMode = false;
            }
            if (invincible && gameMode == MODE_STORY)
            {
                invincible = false;
                needsRefresh = false;
                if ((flags & FLAG_PAUSED) != 0)
                {
                    autoFire = false;
                }
                else
                {
                    autoFire = true;
                }
            }
        }
        else
        {
            animating2 = false;
            if (gameMode == MODE_BATTLE_1P)
            {
                cpuMode = true;
            }
            doorOpen = true;
            bossAlive = false;
        }
        if ((flags & FLAG_PUSH_DEAD) != 0)
        {
            // Pushed last, so animStart and animEnd hold the final values chosen in this update.
            pushPoint(animStart, 0);
        }
        if ((flags & FLAG_PUSH_BONUS) != 0)
        {
            pushPoint(animEnd, 0);
        }
    }
    private static final int FLAG_PUSH_BONUS = 0x400;
	private static final int FLAG_PUSH_DEAD = 0x200;
	private static final int MODE_BATTLE_1P = 1;
	private static final int MODE_STORY = 2;
	public static int animStart;
	private static final int FLAG_AUTO_FIRE = 1;
	private static final int FLAG_TIME_STOP = 0x8000;
	private static final int FLAG_DUPLICATE_SPRITE = 0x80;
	private static final int FLAG_SHIELD_EXPIRED = 0x100;
	private static final int FLAG_MODE_TOGGLED = 2;
	private static final int FLAG_CAMERA_LOCK = 0x10000;
	private static final int FLAG_BUTTON_MAP = 0x2000;
	private static final int FLAG_SPAWN_ITEM_1 = 8;
	private static final int FLAG_SPAWN_ITEM_2 = 0x10;
	private static final int FLAG_SPAWN_ITEM_3 = 0x20;
	private static final int FLAG_WAVE_CLEARED = 0x4000;
    private static final int MODE_ARCADE = 0;
    private static final int FLAG_PAUSED = 0x40;
    private static final int FLAG_BOSS_SPAWN = 0x1000;
    private static final int FLAG_BOSS_DEFEATED = 0x20000;
    private static final int FLAG_PUSH_END = 0x800;
    /**
     * This is the same bit as FLAG_AUTO_FIRE. While it is set, update skips its first block.
     */
    private static final int FLAG_GAME_OVER = 0x01;
    private static final int BTN_STRIKE_LEFT = 0x100;
    private static final int FLAG_LIFE_1UP_SHOWN = 0x40000;
    public static byte activeSide;
    public static int activeIndex;

    // Counts set bits of activeMask, or in battle mode the actors not below the third spawner
    public static final int countActive()
    {
        int count = 0;
        // 17 iterations. Bit 16 is counted only from activeMask outside battle mode, and the bit <
        // 16 guard keeps actors, which has 16 entries, in range.
        for (int bit = 0; bit <= 16; bit++)
        {
            if ((activeMask >> bit & 1) != 0 && gameMode != MODE_BATTLE_1P)
            {
                count++;
            }
            else if (bit < 16 && gameMode == MODE_BATTLE_1P && actors[bit].y <= spawnerTable[2].y)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Marks the turn start with dead animation 30. Outside battle mode it also queues bonus
     * animation 37 and sets FLAG_MODE_TOGGLED, so update will count phase down toward stepTurn.
     */
    public static final void startTurn()
    {
        flags |= FLAG_GAME_OVER;
        flags |= FLAG_PUSH_DEAD;
        animStart = 30;
        if (gameMode != MODE_BATTLE_1P)
        {
            flags |= FLAG_PUSH_BONUS;
            animEnd = 37;
            flags |= FLAG_MODE_TOGGLED;
        }
        pushHistory(-1);
    }

    public static final void retreat()
    {
        if (gameMode == MODE_BATTLE_1P && cameraLocked)
        {
            // This cancels a pending extra turn update, so the next countdown can reach stepTurn
            // sooner.
            if (phase == 2)
            {
                phase--;
            }
            // 0x50242 is FLAG_LIFE_1UP_SHOWN | FLAG_CAMERA_LOCK | FLAG_PUSH_DEAD | FLAG_PAUSED |
            // FLAG_MODE_TOGGLED.
            flags |= 0x50242;
            animStart = 31;
        }
    }
}
