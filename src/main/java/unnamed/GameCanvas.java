package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	public static int currentScreen;
	public static int pendingSpawns;
	public static int curScreen;
	public static int navMode;
	public static int mode 						= 0;
	public static int phase2 					= 0;
	public static int bestScore;
	public static int keyPressed;
	public static int offsetX2 					= -19;
	public static int scrollY;
	public static boolean paused 				= false;
	public static int shakeOffset 				= -71;
	public static byte keyBuffer[] = new byte[4];
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static Image imgBackground;
	public static Image bgImage;
	public static Image fontImage;
	public static Image backgroundImage;
	public static Image backImage2;
	public static Image enemyImage;
	public static Image bulletImage;
	public static Image buttonImage2;
	public static Image cursorImage2;
	public static Image arrowImage;
	public static Image badgeImage;
	public static Image[] imgPieces = new Image[6];
	public static Image effectImages[] = new Image[3];
	public static int cosTable[];
	public static int sqrtTable[];
	public static Ball actorList;
	public static int spawnCounter;
	public static int moveDelay;
	public static int dropCount;
	public static int bulletCount;
	public static int flags;
	public static int killCount;
	public static int deadMask;
	public static boolean confirmed;
	public static int buttonMask[] = new int[8];
	public static int comboCount[] = new int[2];
	public static int activeMask;
	public static int cursorPos;
	public static Ball ballSlots[];
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int altKeyIndex;
	public static int cellCounts[] = new int[8];
	public static int comboCount2;
	public static int bonusTimer;
	public static int comboCount3;
	public static int difficulty;
	public static int levelParams[];
	public static int paths[][] = new int[5][2];
	public static boolean canLeft;
	public static boolean canRight;
	public static Ball activeEntity;
	public static int ammo;
	public static int animFrame;
	public static Object dialogTable[][] = new Object[60][5];
	public static int dialogIndex;
	public static int dialogColors[] = new int[24];
	public static int hudX;
	public static int choice;
	public static byte attackCount;
	public static boolean fading;
	public static int fadeTimer;
	public static int dirty 					= 0;
	public static int menuSize;
	public static int nextScreenId;
	public static String menuLabels[];
	public static int textOffset;
	public static Graphics gfx;
	public static Image backImage;
	public static Image spriteSheets[] = new Image[19];
	public static Image buttonImage;
	public static Image buttonPressedImage;
	public static Image cursorImage;
	public static Image checkImage;
	public static Image cloudImage;
	public static Image titleImage;
	public static Image rockImage;
	public static Image triangleImage;
	public static Image imgLogoSingle;
	public static Image iconImages[] = new Image[14];
	public static int initDone;
	public static int mapSubIndex;
	public static int mapTarget;
	public static int pendingMask;
	public static boolean insufficient;
	public static Player bgMusic;
	public static Player sfxPlayer;
	public static int scrollIndex;
	public static String helpLines[];
	public static int currentSound;
	public static int colorRed[] 				= new int[3];
	public static int colorGreen[] 				= new int[3];
	public static int eventCount 				= 0;
	public static int popCount 					= 0;
	public static int healthBar;
	public static int maxHealth;
	public static int modeId;
	public static int levelKind;
	public static boolean hintShown[] 			= new boolean[2];
	public static boolean endingReached;
	public static int originVec[] = newVector(0, 0);
	public static boolean bossAlive;
	public static boolean bossEngaged;
	public static byte bossState;
	public static int bossHp;
	public static int bossX;
	public static int gameMode;
	public static int bossTimer;
	public static String bossNames[] = new String[3];
	public static int bossOffsets[][] = new int[3][3];
	public static byte phase;
	public static boolean cpuMode;
	public static boolean cameraLocked;
	public static boolean adsEnabled;
	public static byte activeSide;
	public static byte attackType;
	public static boolean doorOpen;
	public static boolean needsRedraw;
	public static boolean dropping;
	public static boolean dirty2;
	public static int aimVector[] = newVector(0, 0);
	public static boolean shopOpen;
	public static boolean inventoryOpen;
	public static int aimPower;
	public static int cameraAngle;
	public static boolean firstRun 				= true;
	public static int cursorVector[] = newVector(0, 0);
	public static int questStep;
	public static Ball bgActor;
	public static int mapOffsetX;
	public static int mapOffsetY;
	public static int mapRows;
	public static Ball anchorSprite;
	public static Ball cursorSprite;
	public static Ball cursorSprite2;
	public static byte keyRepeatCount[] = new byte[2];
	public static int animStart;
  public static int animEnd;
  public static int cellSize;
  public static int cellX;
  public static int cellY;
  public static int cellCount;
  public static Ball cellGrid[][] = new Ball[75][2];
  public static int gridWidth;
  public static int gridHeight;
  public static int currentLevel;
  public static int menuSubStep;
  public static int lifeCount;
  public static int ammoMax;
  public static boolean hasTarget;
  public static boolean bonusReady;
  public static int maxLevel = 7;
  public static int cellStates[] = new int[2];
  public static String levelNames[] = new String[2];
  public static int activeIndex;
  public static boolean animating2;
  public static boolean hasOptions;
  public static boolean selected;
  public static boolean hasKey;
  public static boolean hasTarget2;
  public static boolean needsRefresh;
  public static boolean autoFire;
  public static boolean invincible;
  public static boolean forceExit;
  public static boolean debugView;
  public static boolean cheatMode;
  public static int fixedOne = 4096;
  public static int fixedHalfRange = 16384;
  public static int bonusPending;
  public static int scrollTarget;
  public static int gravity;
  public static int[][] bonusTable = new int[2][4];
  public static int chosenIndex;
  public static boolean bonusFlagA;
  public static boolean bonusFlagB;
  public static int frictionX;
  public static int frictionY;
  public static int dashTimer;
  public static int comboLength;
  public static int[] activeLevel = new int[2];
  public static short[] trailBuffer = new short[128];
  public static int lives;
  public static int logoTick;
  public static int recordCount;
  public static int beatCount;
  public static int barCount;
  public static int eventMax;
  public static Ball bossActor;
  public static Ball[] spawnerTable = new Ball[6];
  public static Ball[] actors = new Ball[16];
  public static int[][] slotBounds = new int[15][2];
  public static int spawnRate;
  public static int spawnTimer;
  public static int cameraY;
  public static boolean canSpawn = true;
  public static boolean animating;
  public static int[] spawnOrder;
  public static int spawnIndex;
  public static boolean canFire;
  public static boolean fadeDone;
  public static boolean deathFlag;
  public static int activeTurn;
  public static int baseY;
  public static int countA;
  public static int countB;
  public static boolean hasMessages;
  public static String[] hintTexts = new String[5];
  public static int hintIndex;
  public static boolean hintVisible;
  public static int pendingState;
  public static boolean pendingRoll;
  public static boolean sideTriggered[] = new boolean[2];
  public static int[] progress = new int[6];
  public static int statIndex;
  public static long deadlineMillis;
  public static int[] frameTimes = new int[10];
  public static int stackTop;
  public static boolean abortRequested;
  public static boolean running = true;
  public static boolean initialized;
  public static boolean needsCleanup;

	public volatile boolean painting;

	public static long startTime 				= System.currentTimeMillis();
	public static long elapsedTime;
	public static int elapsedMs;
	public static int blinkPhase;
	public static Font defaultFont 				= Font.getFont(32, 0, 8);
	public static boolean soundDisabled 		= false;
	public static Random random;
	public static byte byteA;
	public static byte byteB;
	public static boolean flagC 				= false;
	public static boolean flagD 				= false;
	public static int[] cameraOffset = new int[2];
	public static int drawFrames;
	private final short frameRects[][];
	private int levelPointer;
	private final byte levelData[];
	private final short levelFlags[][];
	public boolean active;
	public int lastInput;

	public static boolean enabled = true;
	public int offsetX;
	public int offsetY;

	private static final byte _png_sig[] = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
	
	/**
	 * Reads four bytes at i as a big-endian int, e.g. 00 00 01 02 gives 258; i + 3 must be inside
	 * the array.
	 */
	public static final int readInt2(byte abyte0[], int i)
	{
		return ((abyte0[i] & 0xff) << 24) + ((abyte0[i + 1] & 0xff) << 16) + ((abyte0[i + 2] & 0xff) << 8) + ((abyte0[i + 3] & 0xff) << 0);
	}

	/**
	 * For i above 0 the result is in 0..i-1; the remainder keeps the sign of nextInt, hence the
	 * negation.
	 */
	public static final int randomBelow(int i)
	{
		int j = random.nextInt();
		if(i > 0)
			j %= i;
		if(j < 0)
			return -j;
		return j;
	}
    
	/**
	 * The signed shift keeps the sign bit, so the loop ends only for non-negative input.
	 */
	public static final int bitCount(int i)
	{
		int j = 0;
		for(; i != 0; i >>= 1)
			if((i & 1) != 0)
				j++;

		return j;
	}

	/**
	 * Only the first "%i" is replaced, e.g. "Stage %i" with 3 gives "Stage 3"; text without it
	 * comes back unchanged.
	 */
	public static final String replacePlaceholder(String s, int i)
	{
		int j;
		if((j = s.indexOf("%i")) < 0)
			return s;
		return new StringBuffer(String.valueOf(s.substring(0, j))).append(i).append(s
				.substring(j + 2)).toString();
	}

	// Table-based fixed-point square root; the result keeps the sign of the input
	public static final int sqrtFixed(int num) {
		int i, x;
		int abs;
		// A zero input returns 1, so the result is never zero.
		if ((abs = Math.abs(num)) == 0) {
		  return 1;
		}
		// Each branch picks a shift that keeps the table index below 256, and scales the entry so
		// that i estimates floor(sqrt(abs)).
		if (abs >= 65536) {
		  if (abs >= 16777216) {
		    if (abs >= 268435456) {
		      if (abs >= 1073741824) {
		        if (abs >= Integer.MAX_VALUE) {
		          return 1023;
		        }
		        i = sqrtTable[abs >> 24] << 8;
		      } else {
		        i = sqrtTable[abs >> 22] << 7;
		      }
		    } else if (abs >= 67108864) {
		      i = sqrtTable[abs >> 20] << 6;
		    } else {
		      i = sqrtTable[abs >> 18] << 5;
		    }
		  } else if (abs >= 1048576) {
		    if (abs >= 4194304) {
		      i = sqrtTable[abs >> 16] << 4;
		    } else {
		      i = sqrtTable[abs >> 14] << 3;
		    }
		  } else if (abs >= 262144) {
		    i = sqrtTable[abs >> 12] << 2;
		  } else {
		    i = sqrtTable[abs >> 10] << 1;
		  }
		  // One Newton step refines the estimate; the check below drops it by one if it
		  // overshoots.
		  x = abs / i;
		  x = (i + 1 + x) / 2;
		  x = x * x > abs ? x - 1 : x;
		  // Shifting the integer root left by 7 gives 14-bit fixed point, because sqrt(v * 2^14) =
		  // sqrt(v) * 2^7; e.g. 65536 (4.0) has root 256, giving 32768 (2.0).
		  x = x << 7;
		} else {
		  if (abs >= 256) {
			if (abs >= 4096) {
			  if (abs >= 16384) {
				i = (sqrtTable[abs >> 8] >> 0) + 1;
			  } else {
				i = (sqrtTable[abs >> 6] >> 1) + 1;
			  }
			} else {
			  if (abs >= 1024) {
				i = (sqrtTable[abs >> 4] >> 2) + 1;
			  } else {
				i = (sqrtTable[abs >> 2] >> 3) + 1;
			  }
			}
			x = i * i > abs ? i - 1 : i;
			x = x << 7;
	      } else {
			x = sqrtTable[abs] >> 4 << 7;
	      }
	    }
	
		if (num > 0) {
		  return x;
		} else {
		  return -x;
		}
	  }
	
	/**
	 * Angle is in 256 steps per turn, wrapped with & 0xff; each quadrant reflects into cosTable,
	 * which must cover indices 0..64.
	 */
	public static final int sinFixed(int angle)
	{
		if((angle &= 0xff) < 64)
			return cosTable[64 - angle];
		if(angle < 128)
			return -cosTable[angle - 64];
		if(angle < 192)
			return -cosTable[192 - angle];
		return cosTable[angle - 192];
	}

	public static final int cosFixed(int angle)
	{
		// 0x100000 is 64 steps shifted by 14, a quarter turn, so this reads sinInterp a quarter
		// turn away from angle.
		return sinInterp(0x100000 - angle);
	}

	/**
	 * The angle carries 14 fractional bits per step, so a full turn is 2^22; the result
	 * interpolates linearly between neighbouring steps.
	 */
	public static final int sinInterp(int angle)
	{
		int frac = angle & 0x3fff;
		
		int index1 = (angle >> 14) & 0xff;  // 第一个索引
		// Index 256 is wrapped back to 0 by sinFixed, so the last step interpolates toward the
		// start of the turn.
		int index2 = index1 + 1;    // 第二个索引（下一个角度）
		
		int y1 = sinFixed(index1);      // 下界sin值
		int y2 = sinFixed(index2);      // 上界sin值
		
		return y1 + (int)(((long)frac * (y2 - y1)) >> 14);
	}

	/**
	 * Arc tangent of a 14-bit fixed-point ratio, returned in 256 steps per turn and masked to
	 * 0..255.
	 */
	public static final int atanFixed(int sinVal)
	{
		if(sinVal > 0x4000)
			return 64 - atanFixed((int) (4398046511104L / sinVal >> 14));
		if(sinVal < -0x4000)
			return 192 - atanFixed((int) (4398046511104L / sinVal >> 14));
		// The ratio is widened to 16 fractional bits before an odd polynomial, evaluated by Horner
		// steps on its square.
		long sq = (long) (sinVal <<= 2) * (long) sinVal;
		sq >>= 16;
		long tmp = 1365L * sq >> 16;
		tmp = (tmp - 5579L) * sq >> 16;
		tmp = (tmp + 11805L) * sq >> 16;
		tmp = (tmp - 21646L) * sq >> 16;
		// Shifting left by 8 and dividing by 411775 turns radians in 16-bit fixed point into
		// 256ths of a turn, since 2^24 / 411775 is about 256 / 2π.
		tmp = ((tmp + 65527L) * (long) sinVal >> 16 << 8) / 411775L;
		return 0xff & (int) tmp;
	}

	/**
	 * Direction of (x, y) in 256ths of a turn, counted from +y toward +x: (0, y > 0) gives 0, (x >
	 * 0, 0) gives 64, and (0, 0) also gives 64.
	 */
	public static final int angleOf(int x, int y)
	{
		if(y == 0)
			if(x >= 0)
				return 64;
			else
				return 192;
		// Below the x axis the angle is reflected about the half turn; x << 28 / |y| >> 14 is x /
		// |y| in 14-bit fixed point.
		if(y < 0)
			return 128 - atanFixed((int) ((((long) x << 28) / (long) (-y)) >> 14)) & 0xff;
		else
			return atanFixed((int) ((((long) x << 28) / (long) y) >> 14)) & 0xff;
	}

	public static final int[] newVector(int x, int y)
	{
		return new int[] { x, y };
	}

	public static final int[] copyVector(int vector[])
	{
		return new int[] { vector[0], vector[1] };
	}

	public static final void setVector(int vector[], int src[])
	{
		vector[0] = src[0];
		vector[1] = src[1];
		return;
	}

	public static final void setVectorXY(int vector[], int x, int y)
	{
		vector[0] = x;
		vector[1] = y;
		return;
	}

	/**
	 * Vector helpers use 14-bit fixed point, 16384 being 1.0; products are taken in long and
	 * shifted back by 14.
	 */
	public static final int vectorLength(int vector[])
	{
		// Axis-aligned vectors skip the approximate square root and return the exact length.
		if(vector[0] == 0)
			return Math.abs(vector[1]);
		if(vector[1] == 0)
			return Math.abs(vector[0]);
		else
			return sqrtFixed((int) ((Math.abs((long) vector[0] * (long) vector[0]) >> 14) + (Math
					.abs((long) vector[1] * (long) vector[1]) >> 14)));
	}

	public static final int vectorLengthSquared(int vector[])
	{
		return (int) ((Math.abs((long) vector[0] * (long) vector[0]) >> 14) + (Math
				.abs((long) vector[1] * (long) vector[1]) >> 14));
	}

	/**
	 * Scales in place to length 16384 (1.0); a zero-length vector stays (0, 0).
	 */
	public static final void normalizeVector(int vector[])
	{
		int length;
		if((length = vectorLength(vector)) != 0)
		{
			// x << 28 / length >> 14 equals x * 16384 / length.
			vector[0] = (int) (((long) vector[0] << 28) / (long) length >> 14);
			vector[1] = (int) (((long) vector[1] << 28) / (long) length >> 14);
		} else
		{
			vector[0] = 0;
			vector[1] = 0;
		}
	}

	public static final void addVector(int vector[], int v1[])
	{
		vector[0] += v1[0];
		vector[1] += v1[1];
	}

	public static final void subtractVector(int vector[], int v1[])
	{
		vector[0] -= v1[0];
		vector[1] -= v1[1];
		return;
	}

	/**
	 * Scale is fixed point: 16384 keeps the vector, 8192 halves it.
	 */
	public static final void scaleVector(int vector[], int scale)
	{
		vector[0] = (int) (((long) vector[0] * (long) scale) >> 14);
		vector[1] = (int) (((long) vector[1] * (long) scale) >> 14);
	}

	/**
	 * Divisor is fixed point and must be non-zero, or the long division throws
	 * ArithmeticException.
	 */
	public static final void divideVector(int vector[], int divisor)
	{
		vector[0] = (int) (((long) vector[0] << 28) / (long) divisor >> 14);
		vector[1] = (int) (((long) vector[1] << 28) / (long) divisor >> 14);
	}

	public static final int dotVector(int vector[], int v1[])
	{
		return (int) (((long) vector[0] * (long) v1[0] >> 14) + ((long) vector[1] * (long) v1[1] >> 14));
	}

	public static final void perpendicularVector(int vector[])
	{
		int x = vector[0];
		vector[0] = -vector[1];
		vector[1] = x;
	}

	/**
	 * Angle is in the 2^22-per-turn units of sinInterp.
	 */
	public static final void rotateVector(int vector[], int angle)
	{
		int cosVal = sinInterp(angle);
		int sinVal = cosFixed(angle);
		int old = vector[0];
		vector[0] = (int) (((long) old * (long) cosVal >> 14) - ((long) vector[1] * (long) sinVal >> 14));
		vector[1] = (int) (((long) old * (long) sinVal >> 14) + ((long) vector[1] * (long) cosVal >> 14));
	}

	/**
	 * Stage data: byte 0 is the entity count N, then seven columns of N bytes (extra-byte count,
	 * frame in the low 4 bits, type, x low, x high, y low, y high), then all extra bytes back to
	 * back in entity order.
	 */
	public static final void loadStage(int level)
	{
		byte data[] = GameScreens.readResourceBytes(2, level);
		Ball prevBall = null;
		int lastVector[] = null;
		byte dataBytes[] = null;
		int idx = 0;
		int nEntities = data[idx++] & 0xff;
		// Extra bytes start right after the 1 + 7N header; e.g. N = 3 puts them at offset 22.
		int bytesUsed = 1 + nEntities * 7;
		for(int n = 0; n < nEntities; n++)
		{
			int frame = (data[idx + 1 * nEntities] & 0xf) - 0;
			byte entityType = data[idx + 2 * nEntities];
			int posX = (data[idx + 3 * nEntities] & 0xff) | ((data[idx + 4 * nEntities] & 0xff) << 8);
			int posY = (data[idx + 5 * nEntities] & 0xff) | ((data[idx + 6 * nEntities] & 0xff) << 8);
			int byteCount;
			// With no extra bytes, dataBytes still holds the array of an earlier entity.
			if((byteCount = data[idx + 0 * nEntities] & 0xff) > 0)
			{
				dataBytes = new byte[byteCount];
				for(int i = 0; i < byteCount; i++)
					dataBytes[i] = data[bytesUsed++];

			}
			++idx;
			SpriteAnimation sprite = null;
			if(entityType != 25 && entityType != 26)
			{
				sprite = new SpriteAnimation(classifyLevel(entityType), 3, 3 + entityType);
				sprite.sequence = frame;
			}
			Ball obj = null;
			if(entityType >= 0 && entityType <= 15)
			{
				(obj = new Ball(1, null)).setPosition(posX << 14, -posY << 14);
				setVectorXY(obj.pos, posX << 14, -posY << 14);
				// Types 0..15 are stored by type, so a repeated type replaces the earlier entry.
				actors[entityType] = obj;
			} else
			if(entityType == 25)
			{
				// The signed offsets shift only pos; byte 2 picks the spawnerTable slot, 0..5.
				int spBoundX = dataBytes[0];
				int spBoundY = dataBytes[1];
				int spType = dataBytes[2];
				(obj = new Ball(2, null)).setPosition(posX << 14, -posY << 14);
				setVectorXY(obj.pos, posX + spBoundX << 14, -(posY + spBoundY) << 14);
				spawnerTable[spType] = obj;
			} else
			if(entityType == 26)
			{
				// Consecutive type-26 points form a chain; each segment runs from the previous
				// point to this one.
				if(lastVector != null)
				{
					setVector((obj = new Ball(8, null)).pos, lastVector);
					setVectorXY(obj.origin, posX << 14, -posY << 14);
					// Every fourth segment goes to pocketList from index 18 upward, the rest from
					// 0; these static counters are not reset here.
					if(spawnCounter++ % 4 == 0)
						Ball.pocketList[18 + moveDelay++] = obj;
					else
						Ball.pocketList[dropCount++] = obj;
					setVector(obj.offset, obj.origin);
					subtractVector(obj.offset, lastVector);
					// offset becomes the segment's unit direction and normal its perpendicular.
					normalizeVector(obj.offset);
					setVector(obj.normal, obj.offset);
					perpendicularVector(obj.normal);
				}
				// Bit value 2 clear in the first extra byte also places a type-16 Ball here in
				// cueList.
				if((dataBytes[0] & 2) == 0)
				{
					(obj = new Ball(16, null)).setPosition(posX << 14, -posY << 14);
					Ball.cueList[bulletCount++] = obj;
				}
				// Bit value 1 set ends the chain, so the next point starts a new one.
				if((dataBytes[0] & 1) != 0)
					lastVector = null;
				else
					lastVector = newVector(posX << 14, -posY << 14);
				obj.kind = entityType;
			}
			// For type 26 only the last Ball made above gets the sprite and is linked; an earlier
			// segment stays reachable only through pocketList.
			obj.sprite = sprite;
			obj.kind = entityType;
			obj.refresh();
			if(prevBall == null)
			{
				actorList = obj;
				prevBall = actorList;
				obj.next = null;
			} else
			{
				prevBall.next = obj;
				obj.next = null;
				prevBall = obj;
			}
			switch(entityType)
			{
			case 0:
				anchorSprite = obj;
				break;
			case 8:
				cursorSprite = obj;
				break;
			}
		}

	}

	/**
	 * Detaches every actor, then re-attaches only those listed, hidden and on layer 3; listed
	 * types must be 0..15 and already created by loadStage.
	 */
	public static final void loadLayout(int layout)
	{
		for(Ball obj = actorList; obj != null; obj = obj.next)
		{
			obj.detached = true;
			obj.visible = true;
		}
		byte data[] = null;
		int idx = 0;
		// Skips the count byte; the same column format is read, ignoring frame and extra bytes.
		++idx;
		data = GameScreens.readResourceBytes(2, layout);
		int nEntities = data[0] & 0xff;
		for(int n = 0; n < nEntities; n++)
		{
			int entityType = data[idx + 2 * nEntities];
			int posX = (data[idx + 3 * nEntities] & 0xff) | ((data[idx + 4 * nEntities] & 0xff) << 8);
			int posY = (data[idx + 5 * nEntities] & 0xff) | ((data[idx + 6 * nEntities] & 0xff) << 8);
			++idx;
			Ball obj;
			(obj = actors[entityType]).kind = entityType;
			obj.visible = false;
			obj.layer = 3;
			obj.sprite = new SpriteAnimation(classifyLevel(entityType), 3, 3 + entityType);
			obj.setPosition(posX << 14, -posY << 14);
			setVectorXY(obj.pos, posX << 14, -posY << 14);
			obj.detached = false;
			obj.refresh();
		}

	}

	/**
	 * Only attached type-1 Balls (stage types 0..15) qualify, and never the anchor.
	 */
	public static final boolean isTargetable(Ball obj)
	{
		if(obj.type == 1 && !obj.detached && obj != anchorSprite)
			return true;
		return false;
	}

	/**
	 * Scans slots 15 down to 0, marks each live, unowned actor outside the play area in deadMask,
	 * and reports whether any was marked.
	 */
	public static final boolean cullOffscreenObjects()
	{
		boolean flag = false;
		for(int slot = 15; slot >= 0; slot--)
		{
			Ball obj;
			// In 14-bit fixed point this means x outside 6.75..67.25 or -y outside 6.75..120.25
			// (bounds 9..65 and 9..118 with a 2.25 margin).
			if((deadMask >> slot & 1) == 0 && actors[slot].owner == null && ((obj = actors[slot]).x + 36864 < 147456 || obj.x - 36864 > 1064960 || -obj.y + 36864 < 147456 || -obj.y - 36864 > 1933312))
			{
				if(slot == 0)
				{
					doorOpen = true;
					bossAlive = false;
					// With flag 0x1000 set, slot 0 still opens the door but is not marked dead.
					if((flags & 0x1000) != 0)
					{
						flag = false;
						continue;
					}
				}
				deadMask |= 1 << slot;
				needsRedraw = true;
				flag = true;
			}
		}
		return flag;
	}

}
