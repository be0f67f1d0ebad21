package unnamed;
import java.util.Random;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import new_project.GameMidlet;
import javax.microedition.midlet.MIDlet;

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
					setVectorXY(obj.segmentEnd, posX << 14, -posY << 14);
					// Every fourth segment goes to cushionSegments from index 18 upward, the rest from
					// 0; these static counters are not reset here.
					if(spawnCounter++ % 4 == 0)
						Ball.cushionSegments[18 + moveDelay++] = obj;
					else
						Ball.cushionSegments[dropCount++] = obj;
					setVector(obj.segmentDirection, obj.segmentEnd);
					subtractVector(obj.segmentDirection, lastVector);
					// offset becomes the segment's unit direction and normal its perpendicular.
					normalizeVector(obj.segmentDirection);
					setVector(obj.normal, obj.segmentDirection);
					perpendicularVector(obj.normal);
				}
				// Bit value 2 clear in the first extra byte also places a type-16 Ball here in
				// cushionCorners.
				if((dataBytes[0] & 2) == 0)
				{
					(obj = new Ball(16, null)).setPosition(posX << 14, -posY << 14);
					Ball.cushionCorners[bulletCount++] = obj;
				}
				// Bit value 1 set ends the chain, so the next point starts a new one.
				if((dataBytes[0] & 1) != 0)
					lastVector = null;
				else
					lastVector = newVector(posX << 14, -posY << 14);
				obj.kind = entityType;
			}
			// For type 26 only the last Ball made above gets the sprite and is linked; an earlier
			// segment stays reachable only through cushionSegments.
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
			obj.notInLayout = true;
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
			obj.notInLayout = false;
			obj.placementState = 3;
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
			if((deadMask >> slot & 1) == 0 && actors[slot].pottedIn == null && ((obj = actors[slot]).x + 36864 < 147456 || obj.x - 36864 > 1064960 || -obj.y + 36864 < 147456 || -obj.y - 36864 > 1933312))
			{
				if(slot == 0)
				{
					doorOpen = true;
					bossAlive = false;
					// With flag 0x1000 set, slot 0 still opens the door but is not marked dead.
					if((flags & 0x1000) != 0)
					{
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
            // The anchor position is pushed onto Ball.vectorPool because the layout and actor steps
            // may move it. It is restored and popped afterwards, so vectorPoolTop must come back to
            // its entry value.
            int[] pos = Ball.vectorPool[++Ball.vectorPoolTop]; 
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
            Ball.vectorPoolTop--;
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
            	boolean isDead = ball.type == 1;
                if (isDead && !ball.detached)
                {
                    // buttonMask holds 4 ints per side, so side << 2 picks that side's block.
                    // Shift binds looser than minus, so "1 - activeIndex << 2" is (1 -
                    // activeIndex) * 4. ball.slot must be 0..31 for the bit test.
                    if ((buttonMask[(activeIndex << 2) + 0] & 1 << ball.kind) != 0)
                    {
                        // A side stays free only if no dead ball outside a pocket matches its
                        // entry-0 mask.
                        freeA = 0;
                    }
                    if ((buttonMask[(1 - activeIndex << 2) + 0] & 1 << ball.kind) != 0)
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
                toggleSide();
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
            countB = -1;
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
                hintTexts[0] = GameScreens.messages[7][89] + " X" + comboLength;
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
                hintTexts[hintCount++] = GameScreens.messages[7][88] + " x" + dashTimer;
                hasMessages = true;
            }
            if (bonusFlagA)
            {
                bonusTable[0][0]++;
                bonusTable[1][0] += 100;
                bonus++;
                hintTexts[hintCount++] = GameScreens.messages[7][86] + "!";
                hasMessages = true;
            }
            if (bonusFlagB)
            {
                bonusTable[0][1]++;
                bonusTable[1][1] += 200;
                bonus += 2;
                hintTexts[hintCount] = GameScreens.messages[7][87] + "!";
                hasMessages = true;
            }
            switch (bonus)
            {
            case 0:
                break;
            default:
                countB = 0;
                break;
            }
            // Ends true only when at least one bonus applied, since bonus only grows.
            hasMessages = false;
            if (countB != -1)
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



    /**
     * Runs one step of the given input state: {@code pressed == 1} processes the
     * current input, {@code pressed == 0} resets the state's counters and flags.
     */
    public static final void handleAction(int action, int pressed) {
        // Each case label is one input state. The values passed to pushHistory here (1 to 25) are
        // themselves labels of this switch; -1 is not. Arrow cases never fall through, while the
        // older inner switches rely on their break statements.
        switch (action) {
            case 0: {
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
                break;
            }
            case 1: {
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
                    if (ballSlots == null) {
                        int count = GameCanvas.countActive();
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
                break;
            }
            case 2: {
                if (pressed == 1) {
                    if (ballSlots == null) {
                        if (countActive() < 4 && gameMode != 1) {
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
                break;
            }
            case 3: {
                if (pressed == 1) {
                    if (ballSlots == null) {
                        int count = GameCanvas.countActive();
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
                break;
            }
            case 4: {
                if (pressed == 1) {
                    if (ballSlots == null) {
                        flags |= 5699;
                        animStart = 28;
                        animEnd = 33;
                        pushHistory(-1);
                    } else if (cameraTargetX == 2 && cameraTargetY == 8) {
                        GameCanvas.startTurn();
                    }
                }
                break;
            }
            case 6: {
                if (pressed == 1) {
                    GameCanvas.retreat();
                    if (ballSlots == null) {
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
                break;
            }
            case 7: {
                if (pressed == 1) {
                    GameCanvas.retreat();
                    if (ballSlots == null) {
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
                break;
            }
            case 8: {
                if (pressed == 1) {
                    if (ballSlots == null) {
                        flags |= 262210;
                        pushHistory(-1);
                    } else if (cameraTargetX == 2 && cameraTargetY == 8) {
                        flags |= 16;
                        pushHistory(-1);
                    }
                }
                break;
            }
            case 9: {
                if (pressed == 1) {
                    if (ballSlots == null) {
                        flags |= 267842;
                        animStart = 28;
                        animEnd = 33;
                        pushHistory(-1);
                    } else if (cameraTargetX == 2 && cameraTargetY == 8) {
                        flags |= 16;
                        pushHistory(-1);
                    }
                }
                break;
            }
            case 11: {
                if (pressed == 1) {
                    GameCanvas.retreat();
                    if (ballSlots == null) {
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
                break;
            }
            case 12: {
                if (pressed == 1) {
                    GameCanvas.retreat();
                    if (ballSlots == null) {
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
                break;
            }
            case 13: {
                if (pressed == 1) {
                    if (ballSlots == null) {
                        for (Ball sprite = actorList; sprite != null; sprite = sprite.next) {
                            // The first actor that passes ends the call with flag 16. The cursor
                            // sprite itself never qualifies. With hasOptions set, any targetable
                            // actor passes regardless of its slot bit. If no actor passes, flag 8
                            // is set instead.
                            if (GameCanvas.isTargetable(sprite) && sprite != cursorSprite && (((buttonMask[(activeIndex * 4) + 0] & (1 << sprite.kind)) != 0) || hasOptions)) {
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
                break;
            }
            case 14: {
                if (pressed == 1) {
                    if (ballSlots == null) {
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
                break;
            }
            case 15: {
                if (pressed == 1) {
                    if (ballSlots == null) {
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
                break;
            }
            case 17: {
                if (pressed == 1) {
                    if (ballSlots == null) {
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
                break;
            }
            case 21: {
                if (pressed == 1) {
                    if (ballSlots == null) {
                        // actors[3], and in level 1 also actors[1], must already be filled,
                        // because the array starts as 16 nulls.
                        if (!actors[3].detached || (currentLevel == 1 && !actors[1].detached)) {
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
                break;
            }
            case 22: {
                if (pressed == 1) {
                    if (ballSlots == null) {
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
                                if (cursorSprite.x > anchorSprite.x) {
                                    flags |= 1546;
                                    animStart = 39;
                                    animEnd = 42;
                                } else if (cursorSprite.x < anchorSprite.x) {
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
                break;
            }
            case 23: {
                if (pressed == 1) {
                    if (animating2) {
                        if (ballSlots == null) {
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
                    } else if (ballSlots == null) {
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
                break;
            }
            case 24: {
                if (pressed == 1) {
                    if (ballSlots == null) {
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
                break;
            }
            case 25: {
                if (pressed == 1) {
                    if (ballSlots == null) {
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
                break;
            }
            default: {
                break;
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



    /**
     * A node slot holds: [0] actor, [1] position, [2] velocity, [3] parent node, [4] params or
     * memoized result. The int[2] arrays in slots [1] and [2] are created once and then reused by
     * later nodes in the same slot. There is no bounds check here, so callers keep dialogIndex
     * below 60.
     */
    public static final int enqueueNode(Ball entity, int[] pos, int[] velocity, int[] params, Object[] parent) {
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
        Ball actor = (Ball) parent[0];
        int[] dir = copyVector((int[]) parent[2]);
        result[1] = vectorLength(velocity);
        result[2] = parentParams[2];
        normalizeVector(velocity);
        normalizeVector(dir);
        // 16384 is 1.0 in the Q14 fixed point used throughout.
        int dot = 16384;
        if (actor.type == 8) {
            // Shifting left by 28, dividing by 8192 and shifting right by 14 doubles the factor.
            // For example, 1638 becomes 3276.
            result[2] = (int) (((long) parentParams[2] << 28) / 8192L >> 14);
        } else if (actor.type == 1) {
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
        result[2] = Ball.scaleByDistance(result[2], result[1]);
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
        Ball lastSprite = (Ball) ((Object[]) (node = dialogTable[dialogColors[base + 0]])[3])[0];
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
            Ball curSprite = (Ball) currentNode[0];
            totalCost += vectorLength((int[]) currentNode[2]);
            steps++;
            if (curSprite.type == 8) {
                hasDouble = 1;
            }
            if (lastSprite != null && curSprite != null) {
                if (curSprite.type != 1) {
                    addCollisionPair(lastSprite, curSprite);
                    curSprite = lastSprite;
                } else {
                    addCollisionPair(curSprite, lastSprite);
                }
            }
            lastSprite = curSprite;
            currentNode = (Object[]) currentNode[3];
        }
        processQueue();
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
                Ball ps = (Ball) parentNode[0];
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


    public static final boolean tryMoveUnit(Ball sprite) {
        sprite.ghost.testing = 1;
        int result;
        // A large vertical delta is tested in two halves. The second half is tested from the
        // midpoint only when the first half passes. Results of 1016 or more count as passing.
        if (Math.abs(sprite.ghost.delta[1]) > 1769472) {
            setVectorXY(sprite.ghost.delta, sprite.ghost.delta[0] >> 1, sprite.ghost.delta[1] >> 1);
            if ((result = Ball.testCollision(Ball.ghosts, 1024, false, true, false)) >= 1016) {
                sprite.ghost.setPosition(sprite.ghost.x + sprite.ghost.delta[0], sprite.ghost.y + sprite.ghost.delta[1]);
                result = Ball.testCollision(Ball.ghosts, 1024, false, true, false);
                // This returns the probe to the unit's position. Callers must therefore set the
                // probe position again after every tryMoveUnit call.
                sprite.ghost.setPosition(sprite.x, sprite.y);
            }
            setVectorXY(sprite.ghost.delta, sprite.ghost.delta[0] << 1, sprite.ghost.delta[1] << 1);
        } else {
            result = Ball.testCollision(Ball.ghosts, 1024, false, true, false);
        }
        sprite.ghost.testing = 0;
        if (result >= 1016) {
            return true;
        }
        return false;
    }


    public static final void searchPath(Ball sprite, Object[] source) {
        sprite.ghost.x = sprite.x;
        sprite.ghost.y = sprite.y;
        sprite.ghost.delta[0] = 0;
        sprite.ghost.delta[1] = 0;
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
                sprite.ghost.delta[0] = 0;
                sprite.ghost.delta[1] = 0;
                return;
            }
            sprite.ghost.setPosition(sprite.x, sprite.y);
            switch (side) {
                case 0:
                    int dy = target[1] - sprite.ghost.y;
                    int dx;
                    int sum = (dx = 184320 - sprite.ghost.x) + 184320 - target[0];
                    candidate[0] = 184320;
                    // This uses similar triangles. dx / sum is the fraction of the reflected path
                    // covered before the wall, in Q14. Applying it to dy places the bounce point
                    // on the wall. The other cases mirror this for the other three walls.
                    candidate[1] = sprite.ghost.y + (int) ((long) dy * (long) (int) (((long) dx << 28) / sum >> 14) >> 14);
                    break;

                case 1:
                    dy = target[0] - sprite.ghost.x;
                    sum = (dx = -184320 - sprite.ghost.y) - 184320 - target[1];
                    candidate[0] = sprite.ghost.x + (int) ((long) dy * (long) (int) (((long) dx << 28) / sum >> 14) >> 14);
                    candidate[1] = -184320;
                    break;

                case 2:
                    dy = target[1] - sprite.ghost.y;
                    sum = (dx = 1028096 - sprite.ghost.x) + 1028096 - target[0];
                    candidate[0] = 1028096;
                    candidate[1] = sprite.ghost.y + (int) ((long) dy * (long) (int) (((long) dx << 28) / sum >> 14) >> 14);
                    break;

                case 3:
                    dy = target[0] - sprite.ghost.x;
                    sum = (dx = -1896448 - sprite.ghost.y) + (-1896448 - target[1]);
                    candidate[0] = sprite.ghost.x + (int) ((long) dy * (long) (int) (((long) dx << 28) / sum >> 14) >> 14);
                    candidate[1] = -1896448;
            }
            if (side == 0 || side == 2) {
                if (candidate[1] <= -393216) {
                    if (candidate[1] < -1228800 && candidate[1] > -1507328) {
                        setVectorXY(sprite.ghost.delta, 0, 0);
                        continue;
                    }
                    if (candidate[1] < -2048000) {
                        setVectorXY(sprite.ghost.delta, 0, 0);
                        continue;
                    }
                } else {
                    setVectorXY(sprite.ghost.delta, 0, 0);
                    continue;
                }
            }
            if (side == 1 || side == 3) {
                if (candidate[0] < 393216 || candidate[0] > 1392640) {
                    setVectorXY(sprite.ghost.delta, 0, 0);
                    continue;
                }
            }
            if (candidate[0] < 184320 || candidate[0] > 1028096) {
                setVectorXY(sprite.ghost.delta, 0, 0);
                continue;
            }
            if (candidate[1] < -1896448 || candidate[1] > -184320) {
                setVectorXY(sprite.ghost.delta, 0, 0);
                continue;
            }
            setVectorXY(sprite.ghost.delta, candidate[0] - sprite.ghost.x, candidate[1] - sprite.ghost.y);
            if (candidate[0] <= 147456 || candidate[0] >= 1064960 || candidate[1] <= -1933312 || candidate[1] >= -147456) {
                continue;
            }

            // The first leg is tested from the unit to the bounce point, then the second leg from
            // the bounce point to the target.
            if (!tryMoveUnit(sprite)) {
                continue;
            }
            sprite.ghost.setPosition(candidate[0], candidate[1]);
            setVectorXY(sprite.ghost.delta, target[0] - candidate[0], target[1] - candidate[1]);
            if (!tryMoveUnit(sprite)) {
                continue;
            }
            // tryMoveUnit may have moved the probe back to the unit and halved and doubled the
            // delta, which drops the low bit of odd values. So both the probe position and the
            // delta are set again before enqueueing.
            sprite.ghost.setPosition(candidate[0], candidate[1]);
            setVectorXY(sprite.ghost.delta, target[0] - candidate[0], target[1] - candidate[1]);
            // Each route uses two slots: a bounce node whose parent is source, then the unit's
            // node whose parent is that bounce node. This is why the loop stops at 58 rather than
            // 60. It is also why a rejected route rolls dialogIndex back by 2.
            int correctDir = enqueueNode(Ball.bouncePoint, candidate, sprite.ghost.delta, null, source);
            sprite.ghost.setPosition(sprite.x, sprite.y);
            setVectorXY(sprite.ghost.delta, candidate[0] - sprite.ghost.x, candidate[1] - sprite.ghost.y);
            int startingNode = enqueueNode(sprite, null, sprite.ghost.delta, null, dialogTable[correctDir]);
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
                setVectorXY(sprite.ghost.delta, candidate[0] - sprite.ghost.x, candidate[1] - sprite.ghost.y);
                sprite.ghost.x = sprite.x;
                sprite.ghost.y = sprite.y;
                setVector(vector = (int[]) dialogTable[startingNode][1], sprite.ghost.delta);
                normalizeVector(vector);
                scaleVector(vector, -73728);
                setVectorXY(vector, sprite.ghost.x + vector[0], sprite.ghost.y + vector[1]);
                // For other units, the point derived from the move must stay inside the bounds.
                // Otherwise the two nodes just added are discarded.
                if (vector[0] < 184320 || vector[0] > 1028096) {
                    dialogIndex -= 2;
                } else if (vector[1] < -1896448 || vector[1] > -184320) {
                    dialogIndex -= 2;
                }
            }
        }
        sprite.ghost.x = sprite.x;
        sprite.ghost.y = sprite.y;
        setVectorXY(sprite.ghost.delta, 0, 0);
    }


    public static final void moveUnit(Ball sprite, Object[] source) {
        sprite.ghost.x = sprite.x;
        sprite.ghost.y = sprite.y;
        sprite.ghost.delta[0] = 0;
        sprite.ghost.delta[1] = 0;
        int[] target = (int[]) source[1];
        setVectorXY(sprite.ghost.delta, target[0] - sprite.ghost.x, target[1] - sprite.ghost.y);
        if (tryMoveUnit(sprite)) {
            int startingNode = enqueueNode(sprite, null, sprite.ghost.delta, null, source);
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
                (vector = (int[]) dialogTable[startingNode][1])[0] = sprite.ghost.delta[0];
                vector[1] = sprite.ghost.delta[1];
                normalizeVector(vector);
                scaleVector(vector, -73728);
                vector[0] = sprite.ghost.x + vector[0];
                vector[1] = sprite.ghost.y + vector[1];
                if (vector[0] < 184320 || vector[0] > 1028096) {
                    dialogIndex--;
                } else if (vector[1] < -1896448 || vector[1] > -184320) {
                    dialogIndex--;
                }
            }
        }
        sprite.ghost.delta[0] = 0;
        sprite.ghost.delta[1] = 0;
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
        Ball sprite = Ball.firstPocket;
        while (sprite != null) {
            // All root nodes share the same defaults array: value 1.0 and factor 1638 (about 0.1).
            // If the list is empty, the range is still recorded as (0, 0).
            lastIndex = enqueueNode(sprite, sprite.pos, null, params, null);
            sprite = sprite.nextInList;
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
        activeEntity = Ball.firstBall;
        while (true) {
            if (activeEntity == null)
                break;
            if (activeEntity.kind != group) {
                activeEntity = activeEntity.nextInList;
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
                Ball sprite;
                // Kind 1 sources are skipped unless their squad bit is set in this side's mask.
                // Bounce points are never expanded.
                if ((sprite = (Ball) (node = dialogTable[i])[0]).type == 1) {
                    int squad;
                    if ((buttonMask[(activeIndex << 2) + 1] & 1 << (squad = sprite.kind)) == 0)
                        continue;
                }

                if ((Ball) node[0] != Ball.bouncePoint) {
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
            activeEntity = Ball.firstBall;
            outer: while (activeEntity != null) {
                // The bit is shifted before use, so the first actor gets bit 2. A set bit in dirty
                // excludes that actor until the whole level finishes.
                bit <<= 1;
                int squad = activeEntity.kind;
                skip: {
                    if (!activeEntity.detached && (bit & dirty) == 0 && activeEntity != nodeData[0]
                            && (parent != 0 || squad != 0) || fading) {
                        switch (gameMode) {
                            case 0:
                            case 1:
                                {
                                    Ball sourceSprite;
                                    if ((sourceSprite = (Ball) nodeData[0]).type == 1) {
                                        int sourceSquad = sourceSprite.kind;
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
                                    Ball sourceSprite;
                                    if ((sourceSprite = (Ball) nodeData[0]).type == 1) {
                                        int sourceSquad = sourceSprite.kind;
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
                activeEntity = activeEntity.nextInList;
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
            // Passing stage 9 ends the call, and the counter is pushed further.
            if (comboCount3 > 9) {
                done = steps;
                comboCount3++;
            }
            if (increments == 0) {
                comboCount3++;
            }
        }
    }



    /**
     * Walks the queued entries in dialogTable from paths[1][0] to paths[1][1], using fadeTimer as
     * the offset. It sets fadeTimer to -1 once the queue is exhausted or empty, and callers test
     * for that value.
     */
    public static final void moveActor() {
        int first;
        if ((first = paths[1][0]) != 0) {
            int j;
            Ball actor;
            Object[] entry;
            if (gameMode == 2) {
                j = first + fadeTimer;
                if (j > paths[1][1]) {
                    fadeTimer = -1;
                    return;
                }
                actor = (Ball) (entry = dialogTable[j])[0];
                if (actor == null || actor.kind != activeSide || fadeTimer == -1) {
                    return;
                }
            } else if ((j = first + fadeTimer) > paths[1][1]) {
                fadeTimer = -1;
                return;
            } else {
                actor = (Ball) (entry = dialogTable[j])[0];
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
                if (!Ball.isBlocked(anchorSprite)) {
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
                    // The turn ends after enough combos (2 when the door is open outside mode 1, 10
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
                } else if (comboCount3 >= 10 || ammo >= 8192 || dialogIndex >= 60 || hudX >= 8) {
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
                animFrame = -1;
                ammo = 0;
                for (int k = 1; k < 5; k++) {
                    paths[k][0] = 0;
                    paths[k][1] = 0;
                }
                Ball.resetGhosts();
                activeEntity = Ball.firstBall;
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
            Ball.resetGhosts();
            activeEntity = Ball.firstBall;
            if (doorOpen) {
                anchorSprite.x = 589824;
                anchorSprite.y = -1490944;
            }
            while (activeEntity != null) {
                if (!activeEntity.detached) {
                    int type = activeEntity.kind;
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
                activeEntity = activeEntity.nextInList;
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
                choice = animFrame;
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
                    activeEntity = Ball.firstBall;
                    while (activeEntity != null) {
                        if (!activeEntity.detached) {
                            int type = activeEntity.kind;
                            if (gameMode != 2
                                    ? (buttonMask[(activeIndex << 2) + 0] & 1 << type) != 0
                                    : (buttonMask[(activeIndex << 2) + 1] & 1 << type) != 0) {
                                int[] toTarget = newVector(activeEntity.x - anchorSprite.x, activeEntity.y - anchorSprite.y);
                                setVectorXY(cursorVector, toTarget[0], toTarget[1]);
                                break;
                            }
                        }
                        activeEntity = activeEntity.nextInList;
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
        GameScreens.drawTableScene(gfx);
        updateActors();
    }


    public static final void drawHud() {
        SpriteAnimation.drawPowerBar(cameraAngle * 45 >> 14, 3, 121, gfx);
    }


    public static final void updateBoss() {
        bossActor.sprite.draw();
    }


    /**
     * Draws the balls where their sprites stand, without advancing them; slot 0 goes last.
     */
    public static final void resetCamera() {
        for (int i = 1; i < 16; i++) {
            if (!actors[i].detached) {
                actors[i].sprite.draw();
            }
        }
        if (!actors[0].detached) {
            actors[0].sprite.draw();
        }
    }


    public static final void updateActors() {
        for (int i = 1; i < 16; i++) {
            if (!actors[i].detached) {
                actors[i].sprite.advance();
                actors[i].sprite.draw();
            }
        }

        // Slot 0 is advanced and drawn last, so it appears over the other 15 actors. All 16 slots
        // must be non-null.
        if (!actors[0].detached) {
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
            progress[3] += GameScreens.stageBets[j][2];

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
        for (Ball actor = anchorSprite; actor != null && actor.kind <= 15; actor = actor.next) {
            // Masking with 0x28 gives 0, 8, 32 or 40, so each axis moves by 0, 1304, 5216 or 6520.
            // The shift is never negative.
            actor.moveBy(0, (int) (163L * ((random.nextInt() & 0x28) << 14) >> 14));
            actor.moveBy((int) (163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
        }
    }


    public static final void animateActors() {
        for (Ball actor = anchorSprite; actor != null && actor.kind <= 15; actor = actor.next) {
            // Sprites with header up to 8 always use sequence 2. The others pick one of sequences
            // 2 to 5 at random.
            actor.sprite.setSequence(actor.sprite.header <= 8 ? 2 : (random.nextInt() & 3) + 2);
        }
    }


    public static final void setupShot(Ball myActor, boolean flag) {
        // With flag set, the shot uses full power (1.0) instead of aimPower.
        int i = !flag ? aimPower : 16384;
        int[] aim = aimVector;
        normalizeVector(cursorVector);
        setVector(myActor.direction, cursorVector);
        // Speed is power times 180. For example, full power gives 2949120.
        myActor.energy = (int) (i * 2949120L >> 14);

        if (dirty2 && vectorLengthSquared(aim) <= 262144 && i >= 12288) {
            // Bounce branch: a near-centred aim with at least 0.75 power. At full power the bounce
            // is 1500 * 4096 >> 14 = 375, and bounceB is 125.
            int bounce = 1500 * ((i - 12288) * 1) >> 14;
            myActor.firstHop = bounce;
            myActor.secondHop = bounce / 3;
            cameraLocked = true;
        } else {
            // Divides by the aim limit from adjustAim, so an aim of 73728 gives 8192 (0.5).
            int lift = (int) (((long) -aim[1] << 28) / 147456L >> 14);
            int side = (int) (((long) aim[0] << 28) / 147456L >> 14);
            setVector(myActor.spinVector, cursorVector);
            scaleVector(myActor.spinVector, (int) (lift * 2981888L >> 14));
            if (dirty2) {
                int[] perp;
                // Borrows the next pool vector as scratch space, and the index is restored right
                // after.
                setVector(perp = Ball.vectorPool[++Ball.vectorPoolTop], cursorVector);
                perpendicularVector(perp);
                scaleVector(perp, (int) (side * 2981888L >> 14));
                subtractVector(myActor.spinVector, perp);
                Ball.vectorPoolTop--;
            } else {
                scaleVector(myActor.spinVector, i);
                myActor.sideSpin = (int) ((long) i * side >> 14);
            }
        }
        Ball.vectorPoolTop -= 0;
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
            Ball actor = actors[ammoMax];
            // Simulates the shot with the anchor's target. This also normalizes cursorVector.
            setupShot(anchorSprite.ghost, true);
            hasTarget = Ball.distanceToHit(0x7fffffff, anchorSprite.ghost, actor) < 0x7fffffff;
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
                for (spawnTimer = -1; ++spawnTimer < spawnRate && angle > slotBounds[spawnTimer][0]; ) {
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
            Ball actor = actors[slotBounds[spawnTimer][1]];
            setVectorXY(cursorVector, actor.x - anchorSprite.x, actor.y - anchorSprite.y);
            if (ammoMax > 0) {
                hasTarget = actors[currentLevel != 2 ? ammoMax : 3].kind == slotBounds[spawnTimer][1];
            }
        }
    }


    // Collects the selectable actors and sorts them by angle from the anchor
    public static final void buildTargetList() {
        Ball actor;
        spawnRate = 0;
        int i = 0;
        spawnTimer = -1;
        while (i < 16) {
            if (!(actor = actors[i]).detached) {
                // buttonMask holds four masks per side at index side * 4 + k, with one bit per
                // actor type. Mask 1 selects targets, and the anchor is never included.
                if (actor != anchorSprite && (buttonMask[(activeIndex << 2) + 1] & 1 << actor.kind) != 0) {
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



	public static final void resetRound() {
		gridWidth = 0;
		questStep = 131072;
		mapOffsetX = 1;
		bgActor.refresh();
		if (!animating2) {
			setVectorXY(cursorVector, 0, 16384);
		}
		setAim(0);
		setVectorXY(aimVector, 0, 0);
		dirty2 = false;
		aimPower = 0;
		cameraAngle = 0;
		firstRun = true;
		byte count = 0;
		byte lastIndex = 0;
		if (hasKey && (gameMode == 0 || gameMode == 1)) {
			activeSide = 0;
			// Pick the only visible actor that the active side may use, if there is exactly one
			for (int idx = 1; idx < 16 && count <= 1; idx += 1) {
				if (!actors[idx].detached && (buttonMask[(activeIndex << 2) + 0] & (1 << actors[idx].kind)) != 0) {
					count += 1;
					lastIndex = (byte) idx;
				}
			}
			if (count == 1) {
				activeSide = lastIndex;
			}
		}
	}


	/**
	 * The rate is picked from the total before adding, so one call can cross a tier. At 90, adding
	 * 3 gives 120, not 3 * 25 more.
	 */
	public static final void addScore(int amount) {
		if (bonusPending < 100) {
			bonusPending += amount * 10;
		} else if (bonusPending < 500) {
			bonusPending += amount * 25;
		} else if (bonusPending < 1000) {
			bonusPending += amount * 50;
		} else bonusPending += amount * 100;
	}


	/**
	 * gridHeight is a read cursor into the gridWidth stored pairs. Once it catches up, the targets
	 * become -1/0 and currentPair becomes null.
	 */
	public static final void nextPair() {
		if (gridHeight >= gridWidth) {
			cameraTargetY = -1;
			altKeyIndex = -1;
			cameraTargetX = 0;
			ballSlots = null;
			return;
		}
		cameraTargetX = cellGrid[gridHeight][1].type;
		cameraTargetY = cellGrid[gridHeight][0].kind;
		altKeyIndex = cellGrid[gridHeight][1].kind;
		ballSlots = cellGrid[gridHeight++];
	}


	public static final void toggleSide() {
		// activeIndex is always 0 or 1.
		activeIndex = 1 - activeIndex;
	}


	public static final void handleCollision(Ball c1, Ball c2) {
		addCollisionPair(c1, c2);
		if (c1.ghost != null) {
			switch (c2.type) {
				case 1: {
					int slot1 = c1.kind;
					int slot2 = c2.kind;
					// A set frictionY bit spreads from one slot to the other, copying from slot1
					// first if both are checked.
					int bit;
					if ((bit = (frictionY >> slot1) & 1) != 0) {
						frictionY |= (bit << slot2);
					} else {
						int bit2;
						if ((bit2 = (frictionY >> slot2) & 1) != 0) {
							frictionY |= (bit2 << slot1);
						}
					}
					// Slot 0 never marks frictionX, so contacts involving it cannot set
					// bonusFlagB.
					if (slot1 != 0 && slot2 != 0) {
						frictionX |= 1 << slot2;
						frictionX |= 1 << slot1;
					}
				}
				break;
				case 2: {
					int slot = c1.kind;
					if (gameMode == 2 || (buttonMask[(activeIndex << 2) + 0] & (1 << slot)) != 0) {
						comboLength++;
						if (slot != 0 && (frictionY & 1 << slot) != 0) {
							bonusFlagA = true;
						}
						if (slot != 0 && (frictionX & 1 << slot) != 0) {
							bonusFlagB = true;
						}
					}
				}
				break;
				case 8:
				case 16:
				case 32:
				case 64: {
					int slot = c1.kind;
					frictionY |= 1 << slot;
				}
				break;
				default:
					break;
			}
		}
	}


	/**
	 * Only a pair identical to the last stored one (same order) is skipped. Earlier duplicates are
	 * stored again. 75 is the row count of cellGrid.
	 */
	public static final void addCollisionPair(Ball c1, Ball c2) {
		if (gridWidth >= 75) {
			System.err.println("WARNING: Cannot add to collision list: full.");
			return;
		}
		if (gridWidth <= 0 || c1 != cellGrid[gridWidth - 1][0] || c2 != cellGrid[gridWidth - 1][1]) {
			cellGrid[gridWidth][0] = c1;
			cellGrid[gridWidth][1] = c2;
			gridWidth += 1;
		}
	}


	public static final void clearHitState() {
		chosenIndex = 0;
		bonusFlagA = false;
		bonusFlagB = false;
		frictionX = 0;
		frictionY = 0;
		comboLength = 0;
	}


	public static final void resetAll() {
		for (Ball actor = actorList; actor != null; actor = actor.next) {
			actor.refresh();
		}
		sideTriggered[0] = false;
		sideTriggered[1] = false;
		pendingRoll = false;
		comboCount[0] = 0;
		comboCount[1] = 0;
		invincible = false;
		needsRefresh = false;
		autoFire = false;
		// bossState 21 is set by initRoundSettings. Skipping this block keeps the shop, inventory
		// and ammo values chosen there.
		if (bossState != 21) {
			shopOpen = false;
			inventoryOpen = false;
			hasTarget = false;
			ammoMax = 0;
			dashTimer = 0;
		}
		for (int idx = 0; idx < 4; idx++) {
			bonusTable[0][idx] = 0;
			bonusTable[1][idx] = 0;
		}
		resetActors();
		Ball.resetGhosts();
		animateActors();
		questStep = 131072;
		setVectorXY(cursorVector, 0, 16384);
		setAim(0);
		setVectorXY(aimVector, 0, 0);
		mapOffsetX = 0;
		bgActor.refresh();
		attackType = 0;
		clearHitState();
		adsEnabled = false;
	}


	public static final void initRoundSettings() {
		shopOpen = currentLevel < 1;
		inventoryOpen = currentLevel < 2;
		switch (currentLevel) {
			case 0:
			case 1:
				ammoMax = 3;
				break;
			case 2:
			case 3:
				ammoMax = 9;
				break;
			case 4:
				ammoMax = 2;
				break;
			default:
				break;
		}
		menuSubStep = 0;
		lifeCount = 0;
		animating2 = true;
		gameMode = 21;
		bossHp = 5;
		bossState = 21;
		cellStates[0] = -1;
		cellStates[1] = 0;
		activeIndex = 0;
		adsEnabled = false;
		pendingRoll = false;
		activeSide = 0;
	}


	/**
	 * -1 for either argument picks a table at random; bitCount(maxLevel) is the number of unlocked
	 * tables.
	 */
	public static final void startGame(int first, int second) {
		bossHp = 0;
		gameMode = 0;
		hasKey = true;
		int count = bitCount(maxLevel);
		if (first == -1) {
			cellStates[0] = -1;
			if (count < 9) {
				first = randomBelow(count - 1);
			} else {
				first = randomBelow(9);
			}
		}
		activeIndex = 0;
		// loadTable writes into the slot named by activeIndex, so activeIndex has to be set before
		// each call.
		loadTable(first);
		if (second == -1) {
			cellStates[1] = 0;
			if (count < 9) {
				// With fewer than 9 unlocked tables, the second side takes the last one, count -
				// 1.
				second = count - 1;
			} else {
				// Re-rolls until the second table differs from the first.
				while ((second = randomBelow(9)) == first) {
				}
			}
		}
		activeIndex = 1;
		loadTable(second);
		activeIndex = 0;
		activeTurn = 0;
		baseY = 56;
		paused = true;
		adsEnabled = false;
		pendingRoll = false;
	}


	public static final void startBattle() {
		hasKey = false;
		for (Ball actor = actorList; actor != null; actor = actor.next) {
			actor.refresh();
		}
		activeIndex = 0;
		cellStates[0] = -1;
		restoreState();
		int idx;
		loadTable(activeLevel[0]);
		activeIndex = 1;
		cellStates[1] = 0;
		idx = progress[4];
		activeLevel[1] = idx;
		// The opponent's table skips the one already taken by the first side
		if (idx >= activeLevel[0]) {
			// With activeLevel[0] = 3, a draw of 3 becomes 4 while a draw of 2 stays 2.
			activeLevel[1]++;
		}
		loadTable(activeLevel[1]);
		activeTurn = 1;
		baseY = 56;
		paused = false;
		bossHp = 1;
		gameMode = progress[2];
		comboCount[0] = 0;
		comboCount[1] = 0;
		adsEnabled = false;
		pendingRoll = false;
	}


	/**
	 * Starts at 66 and restarts there whenever findNext runs out, counting each restart in
	 * searchPasses. Stops on a type-1 hit or when the anchor body stops stepping. searchPasses
	 * ends as -1 if the last hit was of another type.
	 */
	public static final void seekTarget() {
		lives = 0;
		logoTick = 66;

		do {
			logoTick = Ball.stepBalls(Ball.ghosts, logoTick, false);
			if (logoTick >= 0) {
				if (Ball.lastContact != null && Ball.lastContact.type == 1) {
					break;
				}
			} else {
				logoTick = 66;
				lives++;
			}
		} while (anchorSprite.ghost.update());

		if (Ball.lastContact != null && Ball.lastContact.type != 1) {
			lives = -1;
		}
	}


	// Stores the positions of the leading actors as one 32-entry frame of the trail buffer
	public static final void recordState() {
		int base = beatCount++ << 5;
		byte idx = 0;
		for (Ball actor = anchorSprite; actor != null && actor.kind <= 15; actor = actor.next) {
			trailBuffer[base + (idx << 1)] = (short) (actor.ghost.x >> 14);
			trailBuffer[base + (idx << 1) + 1] = (short) (-(actor.ghost.y >> 14));
			idx++;
		}
		recordCount++;
	}


	/**
	 * Reads a frame written by recordState. x is shifted right by baseY, and y is used as stored,
	 * already negated.
	 */
	public static final void restoreState(int index) {
		int base = index << 5;
		byte idx = 0;
		for (Ball actor = anchorSprite; actor != null && actor.kind <= 15; actor = actor.next) {
			actor.sprite.posX = trailBuffer[base + (idx << 1)] + (baseY);
			actor.sprite.posY = trailBuffer[base + (idx << 1) + 1];
			idx++;
		}
		barCount++;
	}


	public static final void initSlots() {
		for (int idx = 1; idx <= 7; idx++) {
			actors[idx].sprite = new SpriteAnimation(0, 3, 4);
			actors[idx].refresh();
		}
		for (int idx = 9; idx <= 15; idx++) {
			actors[idx].sprite = new SpriteAnimation(0, 3, 6);
			actors[idx].refresh();
		}
		// 65278 (0xFEFE) allows bits 1-7 and 9-15, so slots 0 and 8 are never selectable.
		buttonMask[1] = 65278;
		buttonMask[5] = 65278;
		buttonMask[0] = 65278;
		buttonMask[4] = 65278;
		confirmed = true;
	}


	public static final void resetSensors() {
		buttonMask[1] = 65278;
		buttonMask[5] = 65278;
		buttonMask[0] = 65278;
		buttonMask[4] = 65278;
		confirmed = true;
	}


	/**
	 * Readies a trick lesson after resetAll: the target masks, side 0 to play, and the table slid
	 * into place as startGame leaves it.
	 */
	public static final void setupBoard() {
		resetSensors();
		activeIndex = 0;
		activeTurn = 0;
		paused = true;
		baseY = 56;
	}


	public static final void processQueue() {
		comboCount2 = 0;
		cellCounts[0] = 0;
		handleAction(0, 0);
		while (cellCounts[comboCount2] != -1) {
			handleAction(cellCounts[comboCount2], 1);
			nextPair();
		}
	}


	/**
	 * Returns 15 when no live actor follows the anchor.
	 */
	public static final byte minActorLayer() {
		byte min = 15;
		for (Ball actor = anchorSprite.next; actor != null && actor.kind <= 15; actor = actor.next) {
			if (actor.kind <= min && !actor.detached) {
				min = (byte) actor.kind;
			}
		}
		return min;
	}


	public static final void loadTable(int index) {
		buttonPressedImage = loadImage(new StringBuffer().append("table/table").append(index).toString());
		activeLevel[activeIndex] = index;
		// Level names start at message index 101.
		levelNames[activeIndex] = GameScreens.messages[7][index + 101];
		cameraOffset[activeIndex] = index;
	}


	/**
	 * One bit per level; the default 7 unlocks levels 0-2.
	 */
	public static final boolean isUnlocked(int level) {
		if ((maxLevel & 1 << level) != 0) {
			return true;
		}
		return false;
	}


	public static final void setDeadline(long delta) {
		deadlineMillis = startTime + delta;
	}


	/**
	 * clearDeadline sets 0, which is below any startTime from currentTimeMillis, so this then
	 * returns true.
	 */
	public static final boolean isTimedOut() {
		if (deadlineMillis < startTime) {
			return true;
		}
		return false;
	}


	public static final void clearDeadline() {
		deadlineMillis = 0L;
	}


	// Keeps the anchor within a circle around a fixed point, pulling it back when it strays too far
	public static final void keepInsideBounds() {
		int[] vec;
		(vec = Ball.vectorPool[++Ball.vectorPoolTop])[0] = anchorSprite.x - 589824;
		vec[1] = anchorSprite.y + 1474560;
		int len;
		if ((len = vectorLength(vec)) > 163840) {
			// 43980465111040 is 163840 << 28, so this factor is radius/len in 14-bit fixed point.
			// For len 327680 (20.0) it gives 163840 * 16384 / 327680 = 8192, one half, which pulls
			// the anchor back onto the 10.0-unit circle.
			scaleVector(vec, (int) (43980465111040L / len >> 14));
			anchorSprite.x = vec[0] + 589824;
			anchorSprite.y = vec[1] - 1474560;
		}
		Ball.vectorPoolTop--;
	}


	/**
	 * Limits in 14-bit fixed point: x stays within 11.25..62.75 and y within -115.75..-11.25. In
	 * cpuMode, up stops at -91.0. Only in cpuMode with gameMode 1 does the circular bound replace
	 * the box for left, right and down.
	 */
	public static final boolean handleDirectionKeys() {
		boolean moved = false;
		if (keyBuffer[1] == -4) {
			moved = true;
			anchorSprite.moveBy(fixedHalfRange, 0);
			if (cpuMode && gameMode == 1) {
				keepInsideBounds();
			} else if (anchorSprite.x > 1028096) {
				anchorSprite.x = 1028096;
			}
		}
		if (keyBuffer[1] == -3) {
			moved = true;
			anchorSprite.moveBy(-fixedHalfRange, 0);
			if (cpuMode && gameMode == 1) {
				keepInsideBounds();
			} else if (anchorSprite.x < 184320) {
				anchorSprite.x = 184320;
			}
		}
		if (keyBuffer[1] == -1) {
			moved = true;
			anchorSprite.moveBy(0, fixedHalfRange);
			if (cpuMode) {
				if (anchorSprite.y > -1490944) {
					anchorSprite.y = -1490944;
				}
			} else if (anchorSprite.y > -184320) {
				anchorSprite.y = -184320;
			}
		} else if (keyBuffer[1] == -2) {
			moved = true;
			anchorSprite.moveBy(0, -fixedHalfRange);
			if (cpuMode && gameMode == 1) {
				keepInsideBounds();
			} else if (anchorSprite.y < -1896448) {
				anchorSprite.y = -1896448;
			}
		}
		return moved;
	}


	public static final void assignSides(int sideA, int sideB) {
		confirmed = false;
		pendingRoll = true;
		sideTriggered[0] = true;
		sideTriggered[1] = true;
		// 254 covers bits 1-7 and 65024 covers bits 9-15, the two actor ranges set up by
		// initSlots. Each side owns four ints of buttonMask, starting at side << 2.
		buttonMask[(sideA << 2) + 0] = 254;
		buttonMask[(sideB << 2) + 0] = 65024;
		buttonMask[(sideA << 2) + 1] = 254;
		buttonMask[(sideB << 2) + 1] = 65024;
		keyRepeatCount[sideA] = 3;
		keyRepeatCount[sideB] = 11;
		if (gameMode == 1) {
			keyRepeatCount[sideA] = 1;
			keyRepeatCount[sideB] = 3;
		}
	}


	public static final void randomizeVelocity(int[] v) {
		int a1 = randomBelow(10);
		int offset = -randomBelow(10 - a1);
		setVectorXY(v, (36 + ((randomBelow(2) >= 1) ? a1 : -a1)) << 14, (-90 + offset) << 14);
	}


	/**
	 * Four bytes per value; 1-3 trailing bytes are dropped.
	 */
	public static final int[] loadIntResource(int id) {
		Object unused = null;
		byte[] bytes;
		int count;
		int[] values = new int[count = (bytes = GameScreens.readResourceBytes(1, id)).length >> 2];
		int offset = 0;
		for (int idx = 0; idx < values.length; idx++) {
			values[idx] = readInt2(bytes, offset);
			offset += 4;
		}
		return values;
	}


	public static final void beginMatch() {
		bossState = 2;
		if (gameMode == 0) {
			loadLayout(0);
			resetSensors();
		} else if (gameMode == 1) {
			loadLayout(0);
			initSlots();
		} else if (gameMode == 2) {
			loadLayout(1);
			resetSensors();
		}
		jitterActors();
		animating2 = false;
		dropping = false;
		resetAll();
		if (bossX == 4) {
			if (progress[5] > 0) {
				progress[5]--;
			} else {
				progress[5] = 0;
			}
		}
		// Both sides get the same single-bit mask for activeSide, so only that slot can be
		// selected.
		if (gameMode == 2) {
			pendingRoll = true;
			confirmed = false;
			activeSide = 1;
			buttonMask[(activeIndex << 2) + 1] = 1 << activeSide;
			buttonMask[(1 - activeIndex << 2) + 1] = 1 << activeSide;
			keyRepeatCount[0] = activeSide;
			keyRepeatCount[1] = activeSide;
			pushPoint(1, 0);
		} else {
			activeSide = 0;
		}
		adsEnabled = true;
		if (bossX == 3) {
			pushPoint(53 + 3 * activeLevel[1], 1);
		}
		needsRedraw = false;
		deadMask = 0;
	}


	public static final void updateFade() {
		// Step grows from 491 at angle 0 to 1474 + 491 = 1965 at 16384. cameraAngle sweeps between
		// 0 and 16384, and firstRun holds the sweep direction.
		int step = (int) ((long) cameraAngle * 1474L >> 14) + 491;
		if (firstRun) {
			cameraAngle += step;
			if (cameraAngle > 16384) {
				cameraAngle = 16384;
				firstRun = false;
			}
		} else {
			cameraAngle -= step;
			if (cameraAngle < 0) {
				cameraAngle = 0;
				firstRun = true;
			}
		}
	}


	public static final void resetActors() {
		for (int idx = 0; idx < 16; idx++) {
			actors[idx].touchedTypes = 0;
			setVectorXY(actors[idx].direction, 0, 0);
			setVectorXY(actors[idx].spinVector, 0, 0);
			actors[idx].firstHop = 0;
			actors[idx].secondHop = 0;
			actors[idx].sideSpin = 0;
		}
	}


	public static final void enterPlayState() {
		mapOffsetX = 9;
		cameraY = aimPower * 90 / 3 + 49152;
		Ball.resetGhosts();
		gridWidth = 0;
		setupShot(anchorSprite.ghost, false);
		if (!animating2) {
			seekTarget();
			recordCount = 0;
			beatCount = 0;
		}
	}


	public static final void playSideSound() {
		if ((bossHp == 2 && sideTriggered[activeIndex]) || (activeIndex == 0 && sideTriggered[0])) {
			sideTriggered[activeIndex] = false;
			switch (keyRepeatCount[activeIndex]) {
				case 1:
					pushPoint(46, 0);
					break;
				case 3:
					pushPoint((gameMode == 1) ? 45 : 48, 0);
					break;
				case 11:
					pushPoint(47, 0);
					break;
				default:
					break;
			}
		}
	}


	/**
	 * A failed load is only printed, and the images it would have set stay null.
	 */
	private void loadLogoStep(int step) {
		if (imgLogoSingle != null) {
			imgLogoSingle = null;
		}
		try {
			switch (step) {
				case 1: {
					for (int idx = 0; idx < iconImages.length; idx++) {
						iconImages[idx] = Image.createImage(new StringBuffer("/res/logoG/").append(idx).
								append(".png").toString());
					}
					break;
				}
				case 2:
					imgLogoSingle = loadImage("logo1");
					break;
				default:
					break;
			}
		} catch (Exception e1) {
			Exception e2 = e1;
			e1.printStackTrace();
		}
	}


	private void drawSplash(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// Anchor 17 is Graphics.HCENTER | TOP. Only rows 27-111 of the first frame are drawn.
		graphics.drawRegion(iconImages[0], 0, 27, iconImages[0].getWidth(), 85, 0, screenWidth >> 1, 40, 17);
		graphics.drawImage(iconImages[7], screenWidth >> 1, 175, 17);
	}


	public final void renderFrame(Graphics graphics) {
		drawFrames++;
		// The logo plays for levelData.length - 1 frames, then switches screens on the next call.
		if (drawFrames <= levelData.length - 1) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(iconImages[2], screenWidth >> 1, screenHeight >> 3, 17);
			drawRollLogo(graphics);
		} else {
			mode = 28;
			navMode = 0;
			frameTimes[stackTop] = mode;
			curScreen = mode;
			navMode = 0;
			mode = 0;
			if (needsCleanup) {
				GameScreens.stopTitleMusic(true);
				sfxPlayer.close();
				System.gc();
			}
			GameScreens.loadBgm();
			if (needsCleanup) {
				GameScreens.playBgm();
			}

			// Release the logo frames that are no longer needed, keeping a few for later use
			for (int idx = 1; idx < iconImages.length - 1; idx++) {
				if (idx != 3) {
					iconImages[idx] = null;
				}
			}
		}
	}


	private void drawRollLogo(Graphics graphics) {
		final int unused1 = 0;
		final int unused2 = 0;
		final int unused3 = 0;
		try {
			int rollIndex;
			if ((rollIndex = nextRollIndex()) >= 0) {
				short[] ss = levelFlags[rollIndex];
				// Each entry is four shorts: 1-based icon index, frame number, x offset, y offset.
				for (int idx = 0; idx < ss.length / 4; idx++) {
					short[] frame = rollFrame(ss[idx * 4 + 1]);
					short s1 = ss[idx * 4 + 2];
					short s2 = ss[idx * 4 + 3];
					int iconIndex = ss[idx * 4] - 1;

					if (iconImages[iconIndex + 4] != null) {
						drawImageWithMode(graphics, frame[0], frame[1], frame[2], frame[3],
								s1 + 32, s2 + 39, 0, iconImages[iconIndex + 4], false);
					}
				}
			}
		} catch (Exception e1) {
			System.out.println(new StringBuffer("drawRollLogo er: ").append(e1).toString());
		}
	}


	/**
	 * Frame numbers are 1-based and their sign is ignored; 0 would index -1.
	 */
	private short[] rollFrame(int index) {
		return frameRects[Math.abs(index) - 1];
	}


	/**
	 * Pre-incremented, so the first call reads levelData[1] and index 0 is read only after a wrap.
	 * A negative value makes drawRollLogo draw nothing.
	 */
	private int nextRollIndex() {
		levelPointer++;
		if (levelPointer > levelData.length - 1) {
			levelPointer = 0;
		}
		return levelData[levelPointer];
	}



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
        switch (readRing(GameScreens.pauseMenu)) {
            case 28:
            case 61:
                GameScreens.drawTableScene(gfx);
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
                GameScreens.drawMenuList(gfx, GameScreens.pauseMenu, true, -1, -1);
                return;
        }
    }


    public final void handleCueInput() {
        if (checkImage == null) checkImage = loadImage("cue1");
        if (bulletImage == null) bulletImage = loadImage("power");
        if (buttonImage2 == null) buttonImage2 = loadImage("ap");
        if (cloudImage == null) cloudImage = loadImage("back");
        byteA++;
        // mouseX cycles through 0..(angleOffsets.length/2 - 1); for a length of 8 that is 0..3.
        // mouseY advances only while no confirm is pending.
        if (byteA > (GameScreens.angleOffsets.length >> 1) - 1) byteA = 0;
        if (!flagC) {
            byteB++;
            if (byteB > GameScreens.speedSteps.length - 1) byteB = 0;
            if (keyBuffer[0] == -3) {
                GameScreens.menuLabelHidden = true;
                decrementOrReset(0, 6);
            } else if (keyBuffer[0] == -4) {
                GameScreens.menuLabelHidden = true;
                stepUpOrWrap(6, 0);
            } else if (keyBuffer[0] == -6 || keyBuffer[0] == Canvas.KEY_NUM5 || keyBuffer[0] == -5) {
                flagC = true;
            }
        }
        if (!flagC) {
            return;
        }
        // The flag is cleared before dispatch so one confirm acts only once; the next call starts
        // unconfirmed.
        flagC = false;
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
                    Ball actor = actors[i];
                    setVectorXY(vct, actor.x, actor.y);
                    actor.x = 622592;
                    actor.y = -589824;
                    // Move the actor along the column until it no longer overlaps, bouncing back at the limit
                    while (Ball.isBlocked(actor)) {
                        actor.y += step;
                        if (actor.y >= -184320) {
                            step = -step;
                            actor.y = -663552;
                        }
                    }
                    actor.moving = false;
                    actor.detached = false;
                    actor.lastHit = null;
                    actor.placementState = 3;
                    actor.sprite.setSequence(2);
                    setVectorXY(actor.pos, actor.x, actor.y);
                    actor.setPosition(vct[0], vct[1]);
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
        if (doorOpen && !bossAlive) {
            resetRound();
            cursorSprite2 = anchorSprite;
            pendingState = cellStates[activeIndex] != -1 ? 18 : 5;
            if (pendingState == 18) {
                stackTop++;
                frameTimes[stackTop] = 18;
                curScreen = 18;
                navMode = 0;
            } else {
                setVectorXY(anchorSprite.pos, 589824, -1490944);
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
     * The outer switch dispatches on bitCount of GameScreens.noticeMenu; the inner switches use
     * bossTimer. handleMenuAction sets bossTimer to 23 or 27 and handleCueInput sets it to 35
     * before pushing screen 15.
     */
    public final void handleSoftKeys() {
        switch (readRing(GameScreens.noticeMenu)) {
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
                                // This pops down to the lesson's screen 21, from screen 21 itself
                                // or from the pause menu over a shot screen, so a restart does not
                                // leave the shot screens stacked under it.
                                while (frameTimes[--stackTop] != 21) {
                                }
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
                        needsRefresh = false;
                        stackTop--;
                        curScreen = frameTimes[stackTop];
                        navMode = 1;
                        break;
                    case 26:
                        autoFire = false;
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
                        needsRefresh = false;
                        stackTop--;
                        curScreen = frameTimes[stackTop];
                        navMode = 1;
                        break;
                    case 26:
                        autoFire = false;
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
        switch (readRing(GameScreens.optionsMenu)) {
            case 12:
                // Each toggle is saved immediately.
                needsCleanup = !needsCleanup;
                if (!needsCleanup) {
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
            mapOffsetX = 1;
            stackTop--;
            curScreen = frameTimes[stackTop];
            navMode = 1;
            mode = 0;
        } else if (keyBuffer[0] == -7) {
            aimPower = 0;
            bgActor.refresh();
            // In practice mode the screen stays put and only mode changes. Otherwise the stack is
            // popped, and bonusCounter is reset when bossHp is 5.
            if (animating) {
                navMode = 2;
                mode = 7;
            } else {
                if (bossHp == 5) {
                    menuSubStep = 0;
                }
                mapOffsetX = 1;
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
            anchorSprite.pos[0] = anchorSprite.x;
            anchorSprite.pos[1] = anchorSprite.y;
            cursorSprite2 = anchorSprite;
            stackTop++;
            frameTimes[stackTop] = 22;
            curScreen = 22;
            navMode = 0;
        } else {
            if (hasTarget) {
                // On level 4 the count flips to 3 unless it already is 3, in which case it becomes
                // 0. On every other level it drops to 0. lifeCount is incremented before use, so
                // with lessonSettings[currentLevel][1] = 10 and lifeCount 2, the value pushed is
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
                    pushPoint(GameScreens.lessonSettings[currentLevel][1]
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
        Ball.movingCount = 0;
        // The step is 66 while animating2 is set. Otherwise it is elapsedMs capped at 132: 50
        // stays 50, 200 becomes 132. movingCount is zeroed first so it reflects only this step.
        Ball.simulate(animating2 ? 66
                : 132 >= elapsedMs ? elapsedMs : 132);
        // -6 takes precedence, so the queue is not processed on a frame where it is pressed, even
        // if nothing moves.
        if (keyBuffer[0] == -6) {
            stackTop++;
            frameTimes[stackTop] = 31;
            curScreen = 31;
            navMode = 0;
        } else if (Ball.movingCount == 0) {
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




   // Advances the current screen by one step; frameTimes is used as the screen stack, stackTop as its top.
   public final void dispatchState() {
      // currentScreen and pendingSpawns are copied from curScreen and navMode once per call. Any
      // transition set below therefore takes effect on the next call, and each call runs exactly
      // one phase of one screen.
      if(currentScreen != curScreen) {
         currentScreen = curScreen;
      }

      if(pendingSpawns != navMode) {
         pendingSpawns = navMode;
      }

      // Each screen has three phases. Phase 0 sets up once and moves to navMode 1. Phase 1 runs
      // every call until it moves on. Phase 2 leaves, usually to the screen held in mode, and then
      // resets mode to 0. A push raises stackTop and writes the new screen there. A replace
      // overwrites frameTimes[stackTop] in place. A pop lowers stackTop and resumes the entry
      // found there. The stack depth must stay within the 10 entries of frameTimes. Screen values
      // with no case here do nothing.
      switch(currentScreen) {
      case 0:
         switch(pendingSpawns) {
         case 0:
            advanceHoldTimer();
            break;
         case 1:
            advanceShortTimer();
            break;
         case 2:
            // The logo's phase 2 replaces the top entry instead of pushing, so the logo leaves no
            // frame to return to.
            frameTimes[stackTop] = 29;
            curScreen = 29;
            navMode = 0;
         }

         return;
      case 1:
         switch(pendingSpawns) {
         case 0:
            bossState = 1;
            loadLayout(2);
            resetAll();
            dirty2 = false;
            hasKey = false;
            dropping = false;
            hasTarget2 = false;
            animating2 = true;
            cursorSprite.setPosition(0, 0);
            mapOffsetX = 1;
            bgActor.update();
            gridWidth = 0;
            navMode = 1;
            break;
         case 1:
            bgActor.update();
            // Phase 1 checks in a fixed priority. Queued messages (screen 43) come first, then a
            // change of side (screen 24), then the drop or shot screens. Each of these is a push,
            // so this screen re-checks the same list when it is resumed.
            if(!isQueueEmpty()) {
               pendingState = -1;
               ++stackTop;
               frameTimes[stackTop] = 43;
               curScreen = 43;
               navMode = 0;
               return;
            }

            if(activeTurn != activeIndex) {
               activeTurn = activeIndex;
               ++stackTop;
               frameTimes[stackTop] = 24;
               curScreen = 24;
               navMode = 0;
               return;
            }

            if(!dropping) {
               resetRound();
               if(cellStates[activeIndex] == -1) {
                  ++stackTop;
                  frameTimes[stackTop] = 8;
                  curScreen = 8;
                  navMode = 0;
                  return;
               }

               ++stackTop;
               frameTimes[stackTop] = 19;
               curScreen = 19;
               navMode = 0;
               return;
            }

            ++stackTop;
            frameTimes[stackTop] = 11;
            curScreen = 11;
            navMode = 0;
         }

         return;
      case 2:
         switch(pendingSpawns) {
         case 0:
            bossAlive = false;
            beginMatch();
            navMode = 1;
            break;
         case 1:
            updateShotState();
         }

         return;
      case 3:
         switch(pendingSpawns) {
         case 0:
            // hintIndex is 0 when the attack type matches the active side, meaning side 0 with
            // type 2 or side 1 with type 3. Every other combination gives 1.
            if(activeIndex == 0 && attackType == 2 || activeIndex == 1 && attackType == 3) {
               hintIndex = 0;
            } else {
               hintIndex = 1;
            }

            // The message id steps by 3 per activeLevel[1]. For activeLevel[1] = 2 it is 61 when
            // hintIndex is 0 and 60 otherwise.
            if(bossState != 1 && (bossHp == 1 || bossHp == 0)) {
               if(hintIndex == 0) {
                  pushPoint(55 + 3 * activeLevel[1], 1);
                  navMode = 1;
                  break;
               }

               pushPoint(54 + 3 * activeLevel[1], 1);
            }

            navMode = 1;
            break;
         case 1:
            if(!isQueueEmpty()) {
               pendingState = -1;
               ++stackTop;
               frameTimes[stackTop] = 43;
               curScreen = 43;
               navMode = 0;
               return;
            }

            if(bossState == 1) {
               if(attackType == 1) {
                  goToScreen(1);
                  return;
               }

               goToScreen(2);
               return;
            }

            if(bossState == 21) {
               // Unlike the other exits of this phase, bossState 21 pops straight back to the
               // caller.
               --stackTop;
               curScreen = frameTimes[stackTop];
               navMode = 1;
               return;
            }

            if(bossHp != 1) {
               if(hintIndex == 0 && bossHp != 2) {
                  // These exits lower stackTop and then overwrite the entry beneath. Screen 3 and
                  // the screen that pushed it are both replaced by one frame, 4 or 23.
                  --stackTop;
                  frameTimes[stackTop] = 4;
                  curScreen = 4;
                  navMode = 0;
                  return;
               }

               if(hintIndex == activeTurn && bossHp == 2) {
                  --stackTop;
                  frameTimes[stackTop] = 4;
                  curScreen = 4;
                  navMode = 0;
                  return;
               }

               --stackTop;
               frameTimes[stackTop] = 23;
               curScreen = 23;
               navMode = 0;
               return;
            }

            // bossHp 1 replaces only this frame with 41 and leaves the caller's entry in place.
            frameTimes[stackTop] = 41;
            curScreen = 41;
            navMode = 0;
         }

         return;
      case 4:
         switch(pendingSpawns) {
         case 0:
            applyBonus(bossHp);
            setDeadline(40L);
            navMode = 1;
            break;
         case 1:
            // Once the 40 ms deadline passes, bossHp chooses the outcome. A value of 4, or
            // anything not listed, keeps this screen waiting in phase 1 with no exit.
            if(isTimedOut()) {
               switch(bossHp) {
               case 0:
                  navMode = 2;
                  mode = 42;
                  return;
               case 1:
                  // This advances progress[4]. Screen 16 later uses progress[4] directly as a row
                  // of GameScreens.stageBets, so it must stay below that table's length.
                  ++progress[4];
                  progress[5] = 3;
                  GameScreens.saveGame();
                  navMode = 2;
                  mode = 40;
                  return;
               case 2:
               case 3:
                  bossTimer = 24;
                  ++stackTop;
                  frameTimes[stackTop] = 15;
                  curScreen = 15;
                  navMode = 0;
                  return;
               case 4:
               default:
                  return;
               case 5:
                  goToScreen(28);
               }
            }
            break;
         case 2:
            if(bossX == 4) {
               GameScreens.saveGame();
            }

            clearDeadline();
            // mode was set to 42 or 40 in phase 1. It is cleared after use so a stale target is
            // never followed again.
            frameTimes[stackTop] = mode;
            curScreen = mode;
            navMode = 0;
            mode = 0;
         }

         return;
      case 5:
         switch(pendingSpawns) {
         case 0:
            mapOffsetX = 0;
            anchorSprite.detached = false;
            anchorSprite.lastHit = null;
            anchorSprite.moving = false;
            anchorSprite.firstHop = 0;
            anchorSprite.secondHop = 0;
            anchorSprite.sprite.setSequence(2);
            anchorSprite.placementState = 3;
            // With adsEnabled and no animating2, cpuMode is switched on and the anchor is not
            // repositioned. Otherwise the anchor is moved to the same fixed start point that
            // screen 18 uses.
            if(adsEnabled && !animating2) {
               cpuMode = true;
            } else {
               anchorSprite.x = 589824;
               anchorSprite.y = -1490944;
            }

            cellY = 49216;
            cellCount = 16777215;
            navMode = 1;
            break;
         case 1:
            if(!isQueueEmpty()) {
               pendingState = -1;
               ++stackTop;
               frameTimes[stackTop] = 43;
               curScreen = 43;
               navMode = 0;
               mode = 0;
               return;
            }

            if(handleDirectionKeys()) {
               // While a direction key is held, fixedHalfRange grows by 4096 per call up to 65536.
               // Starting from 16384 it reaches the cap after 12 calls. Releasing the key drops it
               // back to 16384.
               fixedHalfRange = Math.min(fixedHalfRange + 4096, 65536);
            } else {
               fixedHalfRange = 16384;
            }

            bossActor.update();
            anchorSprite.update();
            if(keyBuffer[0] == -6) {
               ++stackTop;
               frameTimes[stackTop] = 31;
               curScreen = 31;
               navMode = 0;
               mode = 0;
               return;
            }

            if(keyBuffer[0] == 53 || keyBuffer[0] == -5) {
               // Confirm is ignored while anchorSprite is busy, so the next step cannot start
               // mid-move.
               if(Ball.isBlocked(anchorSprite)) {
                  return;
               }

               bossActor.sprite.setSequence(0);
               bossAlive = true;
               // curScreen is read before stackTop is lowered, so it stays on this screen and runs
               // this screen's phase 2. That phase 2 then reads the already lowered stackTop and
               // resumes the caller at phase 1. Swapping these lines would skip this screen's
               // phase 2.
               curScreen = frameTimes[stackTop];
               navMode = 2;
               --stackTop;
               return;
            }
            break;
         case 2:
            adsEnabled = false;
            bossActor.detached = true;
            bossAlive = true;
            // stackTop was already lowered when phase 2 was requested, so this entry is the
            // caller's screen.
            curScreen = frameTimes[stackTop];
            navMode = 1;
         }

         return;
      case 6:
         switch(pendingSpawns) {
         case 0:
            cameraLocked = false;
            resetRound();
            animating = false;
            buildTargetList();
            blinkPhase = 0;
            navMode = 1;
            break;
         case 1:
            updatePlayInput();
            break;
         case 2:
            frameTimes[stackTop] = mode;
            curScreen = mode;
            navMode = 0;
            mode = 0;
         }

         return;
      case 7:
         switch(pendingSpawns) {
         case 0:
            adjustAim(0, 0);
            // On bossState 21 without dirty2, level 1 queues message 10 and level 2 queues message
            // 15. Other levels queue nothing.
            if(bossState == 21 && !dirty2) {
               if(currentLevel == 1) {
                  pushPoint(10, 1);
               } else if(currentLevel == 2) {
                  pushPoint(15, 1);
               }
            }

            animating = true;
            navMode = 1;
            break;
         case 1:
            handleInput();
            break;
         case 2:
            frameTimes[stackTop] = mode;
            curScreen = mode;
            navMode = 0;
            mode = 0;
         }

         return;
      case 8:
         switch(pendingSpawns) {
         case 0:
            cameraAngle = 0;
            navMode = 1;
            break;
         case 1:
            bgActor.update();
            if(keyBuffer[0] == 53 || keyBuffer[0] == -5) {
               frameTimes[stackTop] = 9;
               curScreen = 9;
               navMode = 0;
               return;
            }

            if(keyBuffer[0] == -6) {
               ++stackTop;
               frameTimes[stackTop] = 31;
               curScreen = 31;
               navMode = 0;
               return;
            }
         }

         return;
      case 9:
         switch(pendingSpawns) {
         case 0:
            mapOffsetX = 5;
            cameraAngle = 0;
            // aimPower and cameraAngle both start at 0. Phase 2 puts mapOffsetX back to 1, the
            // value screen 1 uses.
            aimPower = cameraAngle;
            firstRun = true;
            bgActor.update();
            navMode = 1;
            break;
         case 1:
            handleBackKey();
            break;
         case 2:
            mapOffsetX = 1;
            frameTimes[stackTop] = mode;
            curScreen = mode;
            navMode = 0;
            mode = 0;
         }

         return;
      case 10:
         switch(pendingSpawns) {
         case 0:
            enterPlayState();
            navMode = 1;
            break;
         case 1:
            updateTimer();
            break;
         case 2:
            frameTimes[stackTop] = mode;
            curScreen = mode;
            navMode = 0;
            mode = 0;
         }

         return;
      case 11:
         switch(pendingSpawns) {
         case 0:
            // aimPower at or above 13108 sets endingReached, which phase 2 clears again.
            if(aimPower >= 13108) {
               endingReached = true;
            }

            mapOffsetX = 4;
            navMode = 1;
            break;
         case 1:
            bgActor.update();
            if(keyBuffer[0] == -6) {
               ++stackTop;
               frameTimes[stackTop] = 31;
               curScreen = 31;
               navMode = 0;
               return;
            }

            // questStep at or below 36864 ends the wait. animating2 selects screen 13 instead of
            // 12.
            if(questStep <= 36864) {
               if(!animating2) {
                  navMode = 2;
                  mode = 12;
                  return;
               }

               navMode = 2;
               mode = 13;
               return;
            }
            break;
         case 2:
            cameraAngle = 0;
            mapOffsetX = 10;
            spawnIndex = 750;
            endingReached = false;
            frameTimes[stackTop] = mode;
            curScreen = mode;
            navMode = 0;
            mode = 0;
         }

         return;
      case 12:
         switch(pendingSpawns) {
         case 0:
            deathFlag = true;
            fadeDone = true;
            setupShot(anchorSprite, false);
            barCount = 0;
            navMode = 1;
            break;
         case 1:
            // lives doubles as a countdown of fast-forward steps. Each call runs
            // Actor.simulate(66) once and decrements it. A value of -1, or animating2, skips
            // straight to screen 13.
            if(lives == -1 || animating2) {
               navMode = 2;
               mode = 13;
               return;
            }

            if(lives > 0) {
               Ball.simulate(66);
               bgActor.update();
               --lives;
               return;
            }

            // Next, restoreState(barCount) runs once per call while barCount is below beatCount.
            // After that, the linked actors are restored to their savedState and every unfinished
            // actor gets one update.
            if(barCount < beatCount) {
               restoreState(barCount);
               return;
            }

            Ball linked = Ball.firstBall;

            for(; linked != null; linked = linked.nextInList) {
               linked.restore(linked.ghost);
            }

            Ball actor = actorList;

            while(true) {
               if(actor == null) {
                  gridWidth = eventMax;
                  navMode = 2;
                  mode = 13;
                  return;
               }

               if(!actor.detached) {
                  actor.update();
               }

               actor = actor.next;
            }
         case 2:
            // This clears the two flags raised in phase 0.
            deathFlag = false;
            fadeDone = false;
            frameTimes[stackTop] = mode;
            curScreen = mode;
            navMode = 0;
            mode = 0;
         }

         return;
      case 13:
         switch(pendingSpawns) {
         case 0:
            deathFlag = true;
            fadeDone = true;
            Ball.resetGhosts();
            hasOptions = false;
            if(animating2) {
               gridWidth = 0;
               flags = 0;
               setupShot(anchorSprite, false);
            }

            bossEngaged = false;
            doorOpen = false;
            renderFrame();
            navMode = 1;
            break;
         case 1:
            checkInputTimeout();
            break;
         case 2:
            deathFlag = false;
            fadeDone = false;
            frameTimes[stackTop] = mode;
            curScreen = mode;
            navMode = 0;
            mode = 0;
         }

         return;
      case 14:
         switch(pendingSpawns) {
         case 0:
            if(!forceExit) {
               update();
            }

            // buttonMask holds four entries per side, starting at activeIndex * 4.
            // keyRepeatCount[activeIndex] is forced to 8 when that side's first entry equals
            // exactly 256.
            if(bossState != 1 && (gameMode == 0 || gameMode == 1) && buttonMask[(activeIndex << 2) + 0] == 256 && keyRepeatCount[activeIndex] != 8) {
               keyRepeatCount[activeIndex] = 8;
            }

            cheatMode = true;
            navMode = 1;
            break;
         case 1:
            // Order matters here. The first branch that pushes a screen ends the call, and this
            // screen repeats the remaining checks when it is resumed.
            if(hasMessages && hasKey && bossHp != 5) {
               ++stackTop;
               frameTimes[stackTop] = 20;
               curScreen = 20;
               navMode = 0;
               return;
            }

            // This condition and the next differ only in cellStates[activeTurn] being -1 or not.
            // The first pushes notice 36; the second picks a random side.
            if(debugView && cellStates[activeTurn] == -1 && gameMode == 1 && attackType == 0) {
               debugView = false;
               bossTimer = 36;
               ++stackTop;
               frameTimes[stackTop] = 15;
               curScreen = 15;
               navMode = 0;
               return;
            }

            int side;
            if(debugView && cellStates[activeTurn] != -1 && gameMode == 1 && attackType == 0) {
               debugView = false;
               // Whatever side is chosen, assignSides receives side and 1 - side. Message 50 is
               // queued when side is 1, and 49 otherwise.
               assignSides(side = randomBelow(2), 1 - side);
               pushPoint(side == 1?50:49, 1);
            }

            if(!isQueueEmpty()) {
               pendingState = -1;
               ++stackTop;
               frameTimes[stackTop] = 43;
               curScreen = 43;
               navMode = 0;
               return;
            }

            if(activeTurn != activeIndex) {
               activeTurn = activeIndex;
               ++stackTop;
               frameTimes[stackTop] = 24;
               curScreen = 24;
               navMode = 0;
               return;
            }

            // Unlike the equality test in phase 0, this checks only whether the 256 bit is set.
            // hintShown is cleared so message 36 is queued once per side.
            if(hintShown[activeIndex] && (buttonMask[(activeIndex << 2) + 0] & 256) != 0) {
               hintShown[activeIndex] = false;
               pushPoint(36, 0);
            }

            if(cheatMode && doorOpen && cellStates[activeIndex] == -1 && gameMode == 1 && !bossEngaged && animating2) {
               cheatMode = false;
               bossTimer = 37;
               ++stackTop;
               frameTimes[stackTop] = 15;
               curScreen = 15;
               navMode = 0;
               return;
            }

            if(cheatMode && doorOpen && cellStates[activeIndex] != -1 && gameMode == 1) {
               cheatMode = false;
            }

            if(needsRefresh && cellStates[activeIndex] == -1 && attackType == 0) {
               bossTimer = 25;
               ++stackTop;
               frameTimes[stackTop] = 15;
               curScreen = 15;
               navMode = 0;
               return;
            }

            if(needsRefresh && cellStates[activeIndex] != -1 && attackType == 0) {
               needsRefresh = false;
               invincible = false;
            }

            if(autoFire && cellStates[activeIndex] == -1 && !forceExit && attackType == 0) {
               bossTimer = 26;
               ++stackTop;
               frameTimes[stackTop] = 15;
               curScreen = 15;
               navMode = 0;
               return;
            }

            if(forceExit && cellStates[activeIndex] != -1 && attackType == 0) {
               autoFire = false;
               forceExit = false;
               toggleSide();
            } else if(bossState == 1 && !hasKey && !hasTarget2) {
               hasTarget2 = true;
               // The cursor is placed 73728 + 16384 = 90112 units to the right of the anchor, at
               // the same y.
               cursorSprite.setPosition(anchorSprite.x + 73728 + 16384, anchorSprite.y);
               loadLayout(2);
               cursorSprite.update();
               cursorSprite.detached = false;
               cursorSprite.moving = false;
               resetAll();
               questStep = 131072;
               dropping = false;
               playSideSound();
               // This early exit resets questStep, dropping and the turn exactly as phase 2 does.
               // It then pops straight back to the caller at phase 1.
               --stackTop;
               curScreen = frameTimes[stackTop];
               navMode = 1;
               return;
            }

            if(bossHp == 5) {
               // The message id comes from the stage table: lessonSettings[level][1] +
               // lessonSettings[level][2], minus 2 for attackType 2 and minus 1 otherwise. For
               // example, 10 and 3 give 11 for attackType 2 and 12 otherwise.
               pushPoint(GameScreens.lessonSettings[currentLevel][1] + GameScreens.lessonSettings[currentLevel][2] - (attackType != 2?1:2), 1);
            }

            if(attackType != 0) {
               navMode = 2;
               mode = 3;
               return;
            }

            if(isQueueEmpty()) {
               questStep = 131072;
               dropping = false;
               playSideSound();
               --stackTop;
               curScreen = frameTimes[stackTop];
               navMode = 1;
               return;
            }
            break;
         case 2:
            questStep = 131072;
            dropping = false;
            playSideSound();
            frameTimes[stackTop] = mode;
            curScreen = mode;
            navMode = 0;
            mode = 0;
         }

         return;
      case 15:
         switch(pendingSpawns) {
         case 0:
            byteA = 0;
            byteB = 0;
            GameScreens.noticeMenu[5] = 1;
            // noticeMenu[5] is 1 except for notices 21, 24 and 36. Notice 36 also gets its own
            // pair, 70 and 71, in slots 0 and 1.
            if(bossTimer == 21 || bossTimer == 24 || bossTimer == 36) {
               GameScreens.noticeMenu[5] = 0;
            }

            if(bossTimer == 36) {
               GameScreens.noticeMenu[0] = 70;
               GameScreens.noticeMenu[1] = 71;
            } else {
               GameScreens.noticeMenu[0] = 63;
               GameScreens.noticeMenu[1] = 64;
            }

            // The notice id is stored as a byte. Every id set before pushing screen 15, from 21 to
            // 37, fits.
            GameScreens.noticeMenu[2] = (byte)bossTimer;
            navMode = 1;
            return;
         case 1:
            handleSoftKeys();
            return;
         default:
            return;
         }
      case 16:
         switch(pendingSpawns) {
         case 0:
            // Effect images are released when this screen is entered. Screens 38 and 42 load them
            // again.
            for(int slot = 0; slot < 3; ++slot) {
               if(effectImages[slot] != null) {
                  effectImages[slot] = null;
               }
            }

            statIndex = 0;
            // progress[4] indexes GameScreens.stageBets with no bounds check. bonusPending
            // starts equal to gravity.
            int level = progress[4];
            gravity = GameScreens.stageBets[level][0];
            scrollTarget = GameScreens.stageBets[level][1];
            bonusPending = gravity;
            navMode = 1;
            break;
         case 1:
            if(!isQueueEmpty()) {
               pendingState = -1;
               ++stackTop;
               frameTimes[stackTop] = 43;
               curScreen = 43;
               navMode = 0;
               return;
            }

            GameScreens.updateBetScreen(gfx);
            break;
         case 2:
            GameScreens.drawLoading(gfx);
            statIndex = progress[3];
            // bonusPending drops to 0 when progress[3] is below gravity, so screen 23 then
            // subtracts nothing.
            if(statIndex < gravity) {
               bonusPending = 0;
            }

            curScreen = mode;
            frameTimes[stackTop] = mode;
            navMode = 0;
            mode = 0;
         }

         return;
      case 17:
         switch(pendingSpawns) {
         case 0:
            setDeadline(1000L);
            navMode = 1;
            break;
         case 1:
            // KEY_NUM9 (53 + 4 = 57) restarts the one-second deadline each time it is read, which
            // keeps the panel up.
            if(keyBuffer[0] == 57) {
               clearDeadline();
               setDeadline(1000L);
               return;
            }

            if(!isTimedOut()) {
               GameScreens.drawTableScene(gfx);
               GameScreens.drawBallNumbers(gfx);
               return;
            }

            clearDeadline();
            --stackTop;
            curScreen = frameTimes[stackTop];
            navMode = 1;
         }

         return;
      case 18:
         switch(pendingSpawns) {
         case 0:
            mapOffsetX = 0;
            anchorSprite.detached = false;
            anchorSprite.moving = false;
            anchorSprite.firstHop = 0;
            anchorSprite.secondHop = 0;
            anchorSprite.sprite.setSequence(2);
            anchorSprite.placementState = 3;
            // The anchor's current position is kept in originVec before the anchor is moved to its
            // start point. It is put back, with the moved position saved in savedPos, before
            // screen 22 is pushed.
            setVectorXY(originVec, anchorSprite.x, anchorSprite.y);
            if(animating2) {
               anchorSprite.x = 589824;
               anchorSprite.y = -1490944;
            } else {
               // levelParams holds 14 ints per level, and offsets 9 and 10 are used as the start x
               // and y. For example, activeLevel[1] = 2 reads entries 37 and 38.
               anchorSprite.x = levelParams[activeLevel[1] * 14 + 9];
               anchorSprite.y = levelParams[activeLevel[1] * 14 + 10];
            }

            menuSize = 0;
            setState(0, 0);
            setDeadline(1000L);
            navMode = 1;
            break;
         case 1:
            setState(menuSize, 1);
            bgActor.update();
            // Leaving requires both conditions: menuSize set to -1 and the one-second deadline
            // expired.
            if(menuSize == -1 && isTimedOut()) {
               if(!Ball.isBlocked(anchorSprite)) {
                  if(!bossAlive) {
                     bossAlive = true;
                     pendingState = -1;
                     setVectorXY(anchorSprite.pos, anchorSprite.x, anchorSprite.y);
                     anchorSprite.setPosition(originVec[0], originVec[1]);
                     ++stackTop;
                     frameTimes[stackTop] = 22;
                     curScreen = 22;
                     navMode = 0;
                  } else {
                     bossActor.sprite.setSequence(0);
                     dropping = true;
                     cameraAngle = aimPower;
                     curScreen = frameTimes[stackTop];
                     navMode = 2;
                     --stackTop;
                  }
                  return;
               }

               // Until the anchor is idle, accelerate(65536, 0) is applied to it each call.
               anchorSprite.moveBy(65536, 0);
               return;
            }
            break;
         case 2:
            bgActor.update();
            adsEnabled = false;
            bossActor.detached = true;
            clearDeadline();
            bossAlive = true;
            curScreen = frameTimes[stackTop];
            navMode = 1;
         }

         return;
      case 19:
         switch(pendingSpawns) {
         case 0:
            menuSize = 0;
            setState(0, 0);
            bgActor.update();
            setDeadline(1000L);
            navMode = 1;
            break;
         case 1:
            setState(menuSize, 1);
            bgActor.update();
            if(keyBuffer[0] == -6) {
               ++stackTop;
               frameTimes[stackTop] = 31;
               curScreen = 31;
               navMode = 0;
               return;
            }

            if(menuSize == -1 && isTimedOut()) {
               if(forceExit) {
                  pushPoint(51, 1);
                  mode = 14;
                  navMode = 2;
               } else {
                  autoFire = false;
                  dropping = true;
                  cameraAngle = aimPower;
                  clearDeadline();
                  --stackTop;
                  curScreen = frameTimes[stackTop];
                  navMode = 1;
               }

               return;
            }
            break;
         case 2:
            clearDeadline();
            curScreen = mode;
            frameTimes[stackTop] = mode;
            navMode = 0;
            mode = 0;
         }

         return;
      case 20:
         switch(pendingSpawns) {
         case 0:
            backgroundImage = loadImage("nice");
            countA = 1500;
            scrollY = 0;
            keyPressed = -33;
            navMode = 1;
            break;
         case 1:
            // This counts down by real elapsed time. Starting from 1500 at 50 ms per call, it
            // exits after 30 calls. The value may end below zero.
            if(countA > 0) {
               countA -= elapsedMs;
            }

            if(countA <= 0) {
               --stackTop;
               navMode = 2;
               // The caller is popped here and handed over through mode. Phase 2 then resumes it
               // at phase 1 instead of re-entering its phase 0.
               mode = frameTimes[stackTop];
               return;
            }
            break;
         case 2:
            renderFrame();
            hasMessages = false;
            curScreen = mode;
            navMode = 1;
            mode = 0;
         }

         return;
      case 21:
         switch(pendingSpawns) {
         case 0:
            if(!canSpawn) {
               canSpawn = true;
            }

            // activeIndex is set to 0 and then 1 before the respective loadTable calls, and is
            // left at 1. gameMode 11 always uses table 0 for side 0.
            activeIndex = 0;
            if(bossX == 11) {
               loadTable(0);
            } else {
               loadTable(activeLevel[0]);
            }

            activeIndex = 1;
            loadTable(4);
            loadLayout(GameScreens.lessonSettings[currentLevel][0]);
            initRoundSettings();
            resetAll();
            setupBoard();
            pushPoint(GameScreens.lessonSettings[currentLevel][1], 1);
            navMode = 1;
            break;
         case 1:
            if(!canSpawn) {
               canSpawn = true;
            }

            if(!isQueueEmpty()) {
               pendingState = -1;
               ++stackTop;
               frameTimes[stackTop] = 43;
               curScreen = 43;
               navMode = 0;
               return;
            }

            // menuSubStep advances from 0 (push screen 6) to 1 (push screen 10) to 3. Value 2 and
            // any other value just wait. At 3 the side-change screen is skipped.
            if(menuSubStep != 3 && activeTurn != activeIndex) {
               activeTurn = activeIndex;
               ++stackTop;
               frameTimes[stackTop] = 24;
               curScreen = 24;
               navMode = 0;
               return;
            }

            switch(menuSubStep) {
            case 0:
               menuSubStep = 1;
               ++stackTop;
               frameTimes[stackTop] = 6;
               curScreen = 6;
               navMode = 0;
               return;
            case 1:
               menuSubStep = 3;
               ++stackTop;
               frameTimes[stackTop] = 10;
               curScreen = 10;
               navMode = 0;
               return;
            case 2:
            default:
               return;
            case 3:
               if(attackType == 3) {
                  bossTimer = 21;
                  ++stackTop;
                  frameTimes[stackTop] = 15;
                  curScreen = 15;
                  navMode = 0;
                  return;
               }

               if(bossX == 11) {
                  frameTimes[stackTop] = 34;
                  curScreen = 34;
                  navMode = 0;
                  return;
               }

               if(currentLevel == 0) {
                  frameTimes[stackTop] = 34;
                  curScreen = 34;
                  navMode = 0;
                  return;
               }

               // bonusReady is cleared and the game saved before message 3 is queued, so this
               // branch is taken once. If no branch at step 3 matches, the screen keeps waiting.
               if(bonusReady) {
                  bonusReady = false;
                  GameScreens.saveGame();
                  pushPoint(3, 0);
                  pendingState = -1;
                  ++stackTop;
                  frameTimes[stackTop] = 43;
                  curScreen = 43;
                  navMode = 0;
                  return;
               }

               if(bossX == 4) {
                  frameTimes[stackTop] = 34;
                  curScreen = 34;
                  navMode = 0;
                  return;
               }
            }
         }

         return;
      case 22:
         switch(pendingSpawns) {
         case 0:
            hintVisible = false;
            bossActor.sprite.setSequence(0);
            bossActor.detached = false;
            navMode = 1;
            break;
         case 1:
            bossActor.update();
            cursorSprite2.update();
            if(bossActor.detached) {
               curScreen = frameTimes[stackTop];
               navMode = 2;
               --stackTop;
               return;
            }

            // Once the animation reaches state 1 with hintVisible set, a pendingState other than
            // -1 is pushed on top. Otherwise this screen leaves the same way as when the actor
            // finishes.
            if(hintVisible && bossActor.placementState == 1) {
               if(pendingState != -1) {
                  ++stackTop;
                  frameTimes[stackTop] = pendingState;
                  curScreen = pendingState;
                  navMode = 0;
                  mode = 0;
                  return;
               }

               curScreen = frameTimes[stackTop];
               navMode = 2;
               --stackTop;
               return;
            }
            break;
         case 2:
            cursorSprite2.update();
            curScreen = frameTimes[stackTop];
            navMode = 1;
         }

         return;
      case 23:
         switch(pendingSpawns) {
         case 0:
            setDeadline(30L);
            if(bossX == 4) {
               // When gameMode is 4, bonusPending is deducted from progress[3] and the game is
               // saved. If progress[5] is 0, progress[0] also becomes 3, which phase 1 uses to
               // route to screen 39.
               progress[3] -= bonusPending;
               GameScreens.saveGame();
               if(progress[5] == 0) {
                  progress[0] = 3;
                  GameScreens.saveGame();
               }
            }

            navMode = 1;
            break;
         case 1:
            if(isTimedOut()) {
               clearDeadline();
               // After the deadline, progress[0] == 3 leads to screen 39, passing through message
               // 52 when isHighScore() is true. Otherwise notice 21 is pushed.
               if(progress[0] == 3) {
                  if(recordRank()) {
                     pushPoint(52, 0);
                     pendingState = 39;
                     navMode = 2;
                     mode = 43;
                     return;
                  }

                  goToScreen(39);
                  return;
               }

               bossTimer = 21;
               ++stackTop;
               frameTimes[stackTop] = 15;
               curScreen = 15;
               navMode = 0;
               return;
            }
            break;
         case 2:
            frameTimes[stackTop] = mode;
            curScreen = mode;
            navMode = 0;
            mode = 0;
         }

         return;
      case 24:
         switch(pendingSpawns) {
         case 0:
            navMode = 1;
            break;
         case 1:
            boolean reachedBase = false;
            // Side 0 waits for baseY to reach 56 from below, and side 1 from above. baseY is
            // clamped to 56 when it overshoots.
            if(activeTurn == 0) {
               paused = true;
               if(baseY >= 56) {
                  baseY = 56;
                  reachedBase = true;
               }
            } else {
               paused = false;
               if(baseY <= 56) {
                  baseY = 56;
                  reachedBase = true;
               }
            }

            Ball actor = actorList;

            while(actor != null) {
               actor.update();
               actor = actor.next;
            }

            GameScreens.drawTableScene(gfx);
            // updateActors runs unless gameMode is 4 or 5 while hasKey is false.
            if(hasKey || bossX != 4 && bossX != 5) {
               updateActors();
            }

            if(reachedBase) {
               bgActor.update();
               curScreen = frameTimes[stackTop];
               navMode = 2;
               --stackTop;
               return;
            }
            break;
         case 2:
            curScreen = frameTimes[stackTop];
            navMode = 1;
         }

         return;
      case 26:
         switch(pendingSpawns) {
         case 0:
            // The 5000 is added to progress[3] and saved at entry, so it is kept however this
            // screen is left. Screen 27 shows the same 5000 in message 16.
            progress[3] += 5000;
            progress[0] = 4;
            flagD = true;
            GameScreens.saveGame();
            canFire = false;
            navMode = 1;
            break;
         case 1:
            if(!canFire) {
               // The first confirm shows message 17, filled with progress[3], and sets canFire.
               // When screen 27 returns, this screen goes on to the high-score check.
               if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
                  canFire = true;
                  nextScreenId = 17;
                  ++stackTop;
                  frameTimes[stackTop] = 27;
                  curScreen = 27;
                  navMode = 0;
                  return;
               }

               GameScreens.drawTableScene(gfx);
               GameScreens.drawChampionScreen(gfx);
               return;
            }

            if(recordRank()) {
               pushPoint(52, 0);
               pendingState = 39;
               ++stackTop;
               frameTimes[stackTop] = 43;
               curScreen = 43;
               navMode = 0;
               return;
            }

            goToScreen(39);
            return;
         }

         return;
      case 27:
         switch(pendingSpawns) {
         case 0:
            textOffset = 0;
            String text = GameScreens.messages[nextScreenId][1];
            // Messages 17 and 16 carry a placeholder. Message 17 receives progress[3] and message
            // 16 receives the fixed 5000 awarded on screen 26.
            if(nextScreenId == 17) {
               text = replacePlaceholder(text, progress[3]);
            } else if(nextScreenId == 16) {
               text = replacePlaceholder(text, 5000);
            }

            menuLabels = splitLines(text, 160, 20);
            navMode = 1;
            break;
         case 1:
            moveMenuCursor();
            break;
         case 2:
            curScreen = frameTimes[stackTop];
            navMode = 1;
         }

         return;
      case 28:
         switch(pendingSpawns) {
         case 0:
            if(imgBackground != null) {
               imgBackground = null;
            }

            if(backImage2 != null) {
               backImage2 = null;
            }

            if(imgPieces[1] != null) {
               imgPieces[1] = null;
            }

            if(imgPieces[2] != null) {
               imgPieces[2] = null;
            }

            blinkPhase = 0;
            byteA = 0;
            byteB = 0;
            phase2 = 0;
            loadMenuImages();
            navMode = 1;
            break;
         case 1:
            handleCueInput();
            break;
         case 2:
            frameTimes[stackTop] = mode;
            curScreen = mode;
            navMode = 0;
            mode = 0;
         }

         return;
      case 29:
         switch(pendingSpawns) {
         case 0:
            if(imgLogoSingle != null) {
               imgLogoSingle = null;
            }

            GameScreens.loadGameData();
            needsCleanup = false;
            if(enemyImage == null) {
               enemyImage = loadImage("select/BG");
            }

            if(triangleImage == null) {
               triangleImage = loadImage("triangle");
            }

            if(badgeImage == null) {
               badgeImage = loadImage("man");
            }

            if(arrowImage == null) {
               arrowImage = loadImage("ft");
            }

            GameScreens.loadTitleMusic();
            navMode = 1;
            break;
         case 1:
            switch(keyBuffer[0]) {
            // -7 continues without music, while the confirm keys set needsCleanup and start it.
            // Screen 53 reads needsCleanup to decide whether to restart music on resume.
            case -7:
               needsCleanup = false;
               mode = 56;
               navMode = 2;
               break;
            case -6:
            case -5:
            case 53:
               needsCleanup = true;
               GameScreens.playTitleMusic();
               mode = 56;
               navMode = 2;
            }
            break;
         case 2:
            frameTimes[stackTop] = mode;
            curScreen = mode;
            navMode = 0;
            mode = 0;
         }

         return;
      case 30:
         switch(pendingSpawns) {
         case 0:
            clearLast(GameScreens.optionsMenu);
            navMode = 1;
            break;
         case 1:
            handleOptionKeys();
         }

         return;
      case 31:
         switch(pendingSpawns) {
         case 0:
            phase2 = 0;
            clearLast(GameScreens.pauseMenu);
            navMode = 1;
            break;
         case 1:
            handleMenuAction();
         }

         return;
      case 32:
         switch(pendingSpawns) {
         case 0:
            navMode = 1;
            blinkPhase = 0;
            phase2 = 0;
            byteA = 0;
            byteB = 0;
            break;
         case 1:
            handleMenuKeys();
         }

         return;
      case 34:
         switch(pendingSpawns) {
         case 0:
            if(backImage2 != null) {
               backImage2 = null;
            }

            if(imgPieces[0] != null) {
               imgPieces[0] = null;
            }

            if(imgPieces[1] != null) {
               imgPieces[1] = null;
            }

            if(imgPieces[3] != null) {
               imgPieces[3] = null;
            }

            if(imgPieces[5] != null) {
               imgPieces[5] = null;
            }

            clearLast(GameScreens.lessonMenu);
            navMode = 1;
            break;
         case 1:
            byte selection;
            // readRing returns -1 while nothing is chosen, and 61 means back. The level itself is
            // read from the last element of lessonMenu, not from selection.
            if((selection = readRing(GameScreens.lessonMenu)) != -1) {
               if(selection == 61) {
                  --stackTop;
                  curScreen = frameTimes[stackTop];
                  navMode = 0;
                  return;
               }

               sleepFrame();
               currentLevel = GameScreens.lessonMenu[GameScreens.lessonMenu.length - 1];
               activeIndex = 0;
               loadTable(0);
               frameTimes[stackTop] = 21;
               curScreen = 21;
               navMode = 0;
               return;
            }
         }

         return;
      case 35:
         switch(pendingSpawns) {
         case 0:
            clearLast(GameScreens.careerMenu);
            // After clearLast, the last element of careerMenu is set to 1.
            GameScreens.careerMenu[GameScreens.careerMenu.length - 1] = 1;
            navMode = 1;
            break;
         case 1:
            byte selection;
            if((selection = readRing(GameScreens.careerMenu)) != -1) {
               if(selection == 61) {
                  --stackTop;
                  curScreen = frameTimes[stackTop];
                  navMode = 1;
                  return;
               }

               // 84 replaces this frame with screen 36. Any other choice prepares the match and
               // goes to screen 38.
               if(selection == 84) {
                  frameTimes[stackTop] = 36;
                  curScreen = 36;
                  navMode = 0;
                  return;
               }

               sleepFrame();
               startBattle();
               goToScreen(38);
               return;
            }
         }

         return;
      case 36:
         switch(pendingSpawns) {
         case 0:
            GameScreens.drawLoading(gfx);
            if(enemyImage != null) {
               enemyImage = null;
            }

            if(backImage2 != null) {
               backImage2 = null;
            }

            if(imgPieces[0] != null) {
               imgPieces[0] = null;
            }

            if(imgPieces[1] != null) {
               imgPieces[1] = null;
            }

            if(imgPieces[3] != null) {
               imgPieces[3] = null;
            }

            if(imgPieces[5] != null) {
               imgPieces[5] = null;
            }

            // enemyImage was released just above, so this reload always runs.
            if(enemyImage == null) {
               enemyImage = loadImage("select/BG");
            }

            if(bgImage == null) {
               bgImage = loadImage("select/BG4");
            }

            if(imgBackground == null) {
               imgBackground = loadImage("select/BG3");
            }

            if(imgPieces[0] == null) {
               imgPieces[0] = loadImage("select/t25");
            }

            if(imgPieces[5] == null) {
               imgPieces[5] = loadImage("select/BG2");
            }

            if(fontImage == null) {
               fontImage = loadImage("select/puzzle");
            }

            blinkPhase = 0;
            // This reads the entry below the top, so screen 36 must never run at stackTop 0.
            // initDone is reset only when the entry below is also 36 and healthBar is 1.
            if(frameTimes[stackTop - 1] == 36 && healthBar == 1) {
               initDone = 0;
            }

            bossX = 4;
            navMode = 1;
            break;
         case 1:
            handleTournament();
            return;
         case 2:
            curScreen = frameTimes[stackTop];
            navMode = 0;
         }

         return;
      case 37:
         switch(pendingSpawns) {
         case 0:
            GameScreens.drawLoading(gfx);
            if(backImage2 != null) {
               backImage2 = null;
            }

            if(bgImage != null) {
               bgImage = null;
            }

            if(imgBackground != null) {
               imgBackground = null;
            }

            if(imgPieces[4] != null) {
               imgPieces[4] = null;
            }

            if(imgPieces[0] != null) {
               imgPieces[0] = null;
            }

            if(imgPieces[5] != null) {
               imgPieces[5] = null;
            }

            if(imgPieces[0] == null) {
               imgPieces[0] = loadImage("n0");
            }

            if(enemyImage == null) {
               enemyImage = loadImage("select/BG");
            }

            if(imgPieces[1] == null) {
               imgPieces[1] = loadImage("n1");
            }

            if(imgPieces[3] == null) {
               imgPieces[3] = loadImage("n3");
            }

            if(imgPieces[5] == null) {
               imgPieces[5] = loadImage("n5");
            }

            if(backImage2 == null) {
               backImage2 = loadImage("back1");
            }

            blinkPhase = 0;
            phase2 = 0;
            navMode = 1;
            break;
         case 1:
            if(keyBuffer[0] == -1) {
               decrementOrReset(0, 3);
               return;
            }

            if(keyBuffer[0] == -2) {
               stepUpOrWrap(3, 0);
               return;
            }

            if(keyBuffer[0] == -7) {
               --stackTop;
               curScreen = frameTimes[stackTop];
               navMode = 0;
               return;
            }

            if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
               // phase2 values 0 to 2 select gameMode 4 with mapSubIndex 0 to 2 and messages 13 to
               // 15. Any other value selects gameMode 11 and message 18, and leaves mapSubIndex
               // unchanged.
               if(phase2 == 0) {
                  bossX = 4;
                  mapSubIndex = 0;
                  mapTarget = 13;
               } else if(phase2 == 1) {
                  bossX = 4;
                  mapSubIndex = 1;
                  mapTarget = 14;
               } else if(phase2 == 2) {
                  bossX = 4;
                  mapSubIndex = 2;
                  mapTarget = 15;
               } else {
                  bossX = 11;
                  mapTarget = 18;
               }

               // When opened from screen 32, the choice only shows its description text on screen
               // 27 and does not start a game.
               if(frameTimes[stackTop - 1] == 32) {
                  nextScreenId = mapTarget;
                  ++stackTop;
                  frameTimes[stackTop] = 27;
                  curScreen = 27;
                  navMode = 0;
                  return;
               }

               sleepFrame();
               if(bossX == 11) {
                  ++stackTop;
                  frameTimes[stackTop] = 34;
                  curScreen = 34;
                  navMode = 0;
                  return;
               }

               if(bossX == 5) {
                  modeId = mapSubIndex;
                  if(bonusReady) {
                     pushPoint(2, 1);
                     currentLevel = 0;
                     goToScreen(21);
                  } else {
                     setupLevel();
                     goToScreen(38);
                  }

                  return;
               }

               if(bossX == 4) {
                  saveState(1, initDone, mapSubIndex, 150, 0, 3);
                  flagD = false;
                  GameScreens.saveGame();
                  mode = 45;
                  navMode = 2;
                  return;
               }
            }
            break;
         case 2:
            curScreen = mode;
            frameTimes[stackTop] = mode;
            navMode = 0;
            mode = 0;
         }

         return;
      case 38:
         switch(pendingSpawns) {
         case 0:
            setDeadline(1000L);

            for(int slot = 0; slot < 3; ++slot) {
               if(effectImages[slot] == null) {
                  effectImages[slot] = loadImage(new StringBuffer("vs").append(slot).toString());
               }
            }

            // Releasing and then loading forces a fresh "select/BG" every time this screen is
            // entered.
            if(enemyImage != null) {
               enemyImage = null;
            }

            if(enemyImage == null) {
               enemyImage = loadImage("select/BG");
            }

            navMode = 1;
            scrollY = 0;
            offsetX2 = -19;
            break;
         case 1:
            handleConfirm();
            break;
         case 2:
            frameTimes[stackTop] = mode;
            curScreen = mode;
            navMode = 0;
            mode = 0;
         }

         return;
      case 39:
         switch(pendingSpawns) {
         case 0:
            releaseMenuImages();
            if(backImage2 == null) {
               backImage2 = loadImage("back1");
            }

            if(enemyImage == null) {
               enemyImage = loadImage("select/BG");
            }

            if(imgPieces[1] == null) {
               imgPieces[1] = loadImage("n1");
            }

            if(imgPieces[2] == null) {
               imgPieces[2] = loadImage("n2");
            }

            byteA = 0;
            byteB = 0;
            navMode = 1;
            break;
         case 1:
            if(keyBuffer[0] == -7) {
               goToScreen(28);
               return;
            }
         }

         return;
      case 40:
         switch(pendingSpawns) {
         case 0:
            if(enemyImage != null) {
               enemyImage = null;
            }

            if(enemyImage == null) {
               enemyImage = loadImage("select/GreenBG");
            }

            navMode = 1;
            break;
         case 1:
            if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
               frameTimes[stackTop] = 42;
               curScreen = 42;
               navMode = 0;
               return;
            }
         }

         return;
      case 41:
         switch(pendingSpawns) {
         case 0:
            setDeadline(1000L);
            navMode = 1;
            break;
         case 1:
            renderFrame();
            GameScreens.drawBetResult(gfx);
            if(isTimedOut()) {
               clearDeadline();
               if(hintIndex == 0) {
                  frameTimes[stackTop] = 4;
                  curScreen = 4;
                  navMode = 0;
                  return;
               }

               frameTimes[stackTop] = 23;
               curScreen = 23;
               navMode = 0;
               return;
            }
         }

         return;
      case 42:
         switch(pendingSpawns) {
         case 0:
            // Unlike screen 38, only vs1 and vs2 are loaded here; slot 0 is left as it is.
            for(int slot = 1; slot < 3; ++slot) {
               if(effectImages[slot] == null) {
                  effectImages[slot] = loadImage(new StringBuffer("vs").append(slot).toString());
               }
            }

            if(enemyImage != null) {
               enemyImage = null;
            }

            if(enemyImage == null) {
               enemyImage = loadImage("select/BG");
            }

            navMode = 1;
            break;
         case 1:
            showSelection();
         }

         return;
      case 43:
         switch(pendingSpawns) {
         case 0:
            // The popped value indexes colorGreen and colorRed, which have 3 entries each.
            int index = popPoint();
            currentSound = colorGreen[index];
            String text = GameScreens.messages[8][colorRed[index]];
            if(currentSound == 0) {
               helpLines = splitLines(text, 80, 20);
            } else {
               helpLines = splitLines(text, 80, 20);
            }

            scrollIndex = 0;
            navMode = 1;
            break;
         case 1:
            handleScroll();
            break;
         case 2:
            helpLines = null;
            curScreen = frameTimes[stackTop];
            navMode = 1;
         }

         return;
      case 44:
         switch(pendingSpawns) {
         case 0:
            clearLast(GameScreens.quickMatchMenu);
            navMode = 1;
            break;
         case 1:
            handleAction();
         }

         return;
      case 45:
         switch(pendingSpawns) {
         case 0:
            if(backImage2 != null) {
               backImage2 = null;
            }

            if(imgPieces[0] != null) {
               imgPieces[0] = null;
            }

            if(imgPieces[1] != null) {
               imgPieces[1] = null;
            }

            if(imgPieces[3] != null) {
               imgPieces[3] = null;
            }

            if(imgPieces[5] != null) {
               imgPieces[5] = null;
            }

            navMode = 1;
            break;
         case 1:
            if(progress[0] == 1) {
               progress[0] = 2;
               GameScreens.saveGame();
               pushPoint(0, 0);
               nextScreenId = 16;
               ++stackTop;
               frameTimes[stackTop] = 27;
               curScreen = 27;
               navMode = 0;
               return;
            }

            startBattle();
            goToScreen(38);
         }

         return;
      case 46:
         switch(pendingSpawns) {
         case 0:
            navMode = 1;
            break;
         case 1:
            setupLevel();
            goToScreen(38);
         }

         return;
      case 50:
         switch(pendingSpawns) {
         case 0:
            if(enemyImage != null) {
               enemyImage = null;
            }

            if(enemyImage == null) {
               enemyImage = loadImage("select/BG");
            }

            byteA = 0;
            byteB = 0;
            navMode = 1;
            break;
         case 1:
            // When dirtyFlag is false the match starts at once. Screen 37 clears it before saving
            // and screen 26 sets it. When it is set, a confirm returns to screen 28.
            if(!flagD) {
               bossX = 4;
               sleepFrame();
               startBattle();
               goToScreen(38);
               return;
            }

            if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
               goToScreen(28);
               return;
            }
         }

         return;
      case 51:
         switch(pendingSpawns) {
         case 0:
            releaseMenuImages();
            byteA = 0;
            byteB = 0;
            blinkPhase = 0;
            phase2 = 0;
            navMode = 1;
            break;
         case 1:
            if(keyBuffer[0] == -7) {
               --stackTop;
               curScreen = frameTimes[stackTop];
               navMode = 0;
               return;
            }

            if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
               bossX = 4;
               ++stackTop;
               frameTimes[stackTop] = 36;
               curScreen = 36;
               navMode = 0;
               return;
            }
         }

         return;
      case 52:
         switch(pendingSpawns) {
         case 0:
            if(titleImage != null) {
               titleImage = null;
            }

            byteA = 0;
            byteB = 0;
            navMode = 1;
            phase2 = 0;
            blinkPhase = 0;
            break;
         case 1:
            if(keyBuffer[0] == -7) {
               goToScreen(28);
               return;
            }
         }

         return;
      case 53:
         switch(pendingSpawns) {
         case 0:
            navMode = 1;
            break;
         case 1:
            if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
               if(needsCleanup) {
                  // Screen 53 resumes the screen and phase saved in offsetX and offsetY, then sets
                  // both to -1. Music restarts only when needsCleanup was set on screen 29.
                  // playTitleMusic runs when either saved value is 56, and playBgm otherwise.
                  if(offsetX != 56 && offsetY != 56) {
                     GameScreens.playBgm();
                  } else {
                     GameScreens.playTitleMusic();
                  }
               }

               curScreen = offsetX;
               navMode = offsetY;
               offsetX = -1;
               offsetY = -1;
               // A running deadline is shifted later by the time elapsed since startTime, so time
               // spent on this screen does not count against it. A deadline of 0 is left alone.
               if(initialized && deadlineMillis != 0L) {
                  deadlineMillis = deadlineMillis - startTime + System.currentTimeMillis();
               }
            }
         }

         return;
      case 57:
         switch(keyBuffer[0]) {
         case -7:
            // On screen 57, -7 replaces the top entry with screen 28, which prepares the main
            // menu.
            frameTimes[stackTop] = 28;
            curScreen = 28;
            navMode = 0;
            return;
         case -6:
         case -5:
            openUrlAndExit();
            return;
         default:
            return;
         }
      case 58:
         switch(keyBuffer[0]) {
         case -7:
            // curScreen is set to 86 first. The music is then stopped if a player exists, running
            // is cleared, and -1 is passed to goToScreen.
            curScreen = 86;
            if(bgMusic != null) {
               GameScreens.stopBgm();
            }

            running = false;
            goToScreen(-1);
            break;
         case -6:
         case -5:
            openUrlAndExit();
            return;
         default:
            return;
         }
      }

   }


  
  public final void paint(Graphics g) {
    // A paint call that finds painting set returns without drawing.
    if (painting || GameMidlet.isSuspended) return;
    
    painting = true;
    
    // Kept in gfx so the static screen methods can draw onto this frame's Graphics.
    gfx = g;
    
    waitFrame();

    g.setFont(defaultFont);
    
    g.setColor(0xd4cd18);
    
    // currentScreen picks the screen and pendingSpawns its phase. Combinations without a case draw
    // nothing.
    switch (currentScreen) {
      case 0:
        switch (pendingSpawns) {
          case 0:
            drawSplash(g);
            break;
          case 1:
            loadLogoStep(2);
            drawSplash(g);
            break;
          }
        break;
      case 4:
        switch (pendingSpawns) {
          case 1:
            renderFrame();
            break;
          }
        
        break;
      case 5:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawTableScene(gfx);
            GameScreens.drawTable(g);
            resetCamera();
            GameScreens.drawPulsingZone(g);
            
            updateBoss();
            
            g.setColor(0xffffff);
            g.setClip(70, 177, 90, 20);
            
            if ((blinkPhase&4) != 0)
              g.drawString(GameScreens.messages[7][75], 80, 177, Graphics.TOP|Graphics.LEFT);
            
            // blinkPhase cycles from 0 to 8. Bit 4 is set only for 4 to 7, so the text shows on 4
            // of every 9 frames.
            blinkPhase = (blinkPhase != 8) ? ++blinkPhase : 0;
            
            // 40 equals Graphics.BOTTOM|Graphics.RIGHT, which matches a position near the
            // bottom-right corner.
            GameScreens.drawSpriteFrame(g, screenWidth - 3, screenHeight - 2, 25, 13, 1, arrowImage, 40);
            break;
          }
        
        break;
      case 6:
        switch (pendingSpawns) {
          case 1:
            bgActor.update();
            renderFrame();
            
            if (activeSide != 0)
              GameScreens.drawTargetRing(g, activeSide);
            
            GameScreens.drawCueStick(g);
            Ball.resetGhosts();
            setupShot(anchorSprite.ghost, true);
            GameScreens.drawAimGuide(g);
            break;
          }
        
        break;
      case 7:
        switch (pendingSpawns) {
          case 1:
            renderFrame();
            GameScreens.drawHitPoint(g);
            break;
          }
        
        break;
      case 8:
        switch (pendingSpawns) {
          case 1:
            renderFrame();
            GameScreens.drawCueStick(g);
            break;
          }
        
        break;
      case 9:
        switch (pendingSpawns) {
          case 1:
            bgActor.update();
            updateFade();
            aimPower = cameraAngle;
            renderFrame();
            drawHud();
            GameScreens.drawCueStick(g);
            break;
          }
        
        break;
      case 10:
        switch (pendingSpawns) {
          case 1:
            renderFrame();
            drawHud();
            GameScreens.drawCueStick(g);
            break;
          }
        
        break;
      case 11:
        switch (pendingSpawns) {
          case 1:
            renderFrame();
            GameScreens.drawCueStick(g);
            break;
          }
        
        break;
      case 12:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawTableScene(g);
            GameScreens.drawTable(g);
            resetCamera();
            GameScreens.drawCueStick(g);
            break;
          }
        
        break;
      case 13:
        switch (pendingSpawns) {
          case 1:
            if (mapOffsetX == 11) {
              mapOffsetX = 0;
              renderFrame();
            }
            else {
              GameScreens.drawTableScene(g);
              GameScreens.drawTable(g);
              resetCamera();
            }
            
            if (mapOffsetX != 0) {
              bgActor.update();
              GameScreens.drawCueStick(g);
            }
            break;
          }
        
        break;
      case 15:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawMenuList(g, GameScreens.noticeMenu, true, -1, -1);
            break;
          }
        
        break;
      case 18:
        switch (pendingSpawns) {
          case 1:
            renderFrame();
            break;
          }
            
        break;
      case 19:
        switch (pendingSpawns) {
          case 1:
            renderFrame();
            drawHud();
            GameScreens.drawCueStick(g);
            break;
          }
        
        break;
      case 20:
        switch (pendingSpawns) {
          case 1:
            renderFrame();
            g.setClip(0, 0, screenWidth, screenHeight);
            // The x position accelerates because offsetY grows by 6 each frame and is added to
            // keyPressed. Starting from 0 and 0, it runs 6, 18, 36, 60, 90, 126, 168. The
            // overshooting frame draws at 168 and later frames at 140. Anchor 17 is
            // Graphics.TOP|Graphics.HCENTER.
            g.drawImage(backgroundImage, (keyPressed < 140) ? (keyPressed += scrollY += 6) : 140, 150, 17);
            break;
          }
        
        break;
      case 22:
        switch (pendingSpawns) {
          case 1:
            renderFrame();
            updateBoss();
            break;
          }
        
        break;
      case 23:
        switch (pendingSpawns) {
          case 1:
            renderFrame();
            break;
          }
        
        break;
      case 27:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawHelpPage(g);
            break;
          }
        
        break;
      case 28:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawMainMenu(g);
            break;
          }
          
        break;
      case 29:
        switch (pendingSpawns) {
          case 1:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Draws rows 27 to 111 of iconImages[0], 85 pixels high, centred horizontally.
            g.drawRegion(iconImages[0], 0, 27, iconImages[0].getWidth(), 85, 0, screenWidth >> 1, 40, Graphics.TOP|Graphics.HCENTER);
            g.drawImage(iconImages[7], (screenWidth >> 1), 175, Graphics.TOP|Graphics.HCENTER);
            g.drawImage(iconImages[1], 0, screenHeight - iconImages[1].getHeight(), Graphics.TOP|Graphics.LEFT);
            break;
          }
      
        break;
      case 30:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawMenuList(g, GameScreens.optionsMenu, true, -1, -1);
            break;
          }
        
        break;
      case 32:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawHelpMenu(g);
            break;
          }
        
        break;
      case 34:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawMenuList(g, GameScreens.lessonMenu, true, -1, -1);
            break;
          }
        
        break;
      case 35:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawMenuList(g, GameScreens.careerMenu, true, -1, -1);
            break;
          }
        
        break;
      case 37:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawRuleSelect(g);
            break;
          case 2:
            GameScreens.drawLoading(gfx);
            break;
          }
        
        break;
      case 38:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawVersusScreen(g);
            break;
          case 2:
            GameScreens.drawLoading(g);
            break;
          }
        
        break;
      case 39:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawRankingScreen(g);
            break;
          }
        
        break;
      case 40:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawScoreScreen(g);
            break;
          }
        
        break;
      case 44:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawMenuList(g, GameScreens.quickMatchMenu, true, -1, -1);
            break;
          }
        
        break;
      case 50:
        switch (pendingSpawns) {
          case 0:
            GameScreens.drawLoading(g);
            break;
          case 1:
            if (flagD) {
              GameScreens.drawWinScreen(g);
            }
            
            break;
          }
        
        break;
      case 51:
        switch (pendingSpawns) {
          case 0:
            GameScreens.drawLoading(g);
            break;
          case 1:
            GameScreens.drawNewCareerWarning(g);
            break;
          }
        
        break;
      case 52:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawAboutScreen(g);
            break;
          }
        
        break;
      case 53:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawContinueScreen(g);
            break;
          }
        
        break;
      case 56:
        renderFrame(g);
        break;
      case 57:
        drawExitPrompt(g);
        break;
      case 58:
        drawQuitOrMore(g);
        break;
      }

    painting = false;
  }

  
  public static final void handleInput() {
    // Opposite directions pass opposite signs of the same step to adjustAim.
    if (keyBuffer[1] == -4) {
      adjustAim(32768, 0);
    }
    
    if (keyBuffer[1] == -3) {
      adjustAim(-32768, 0);
    }
    
    if (keyBuffer[1] == -1) {
      adjustAim(0, -32768);
    }
    
    if (keyBuffer[1] == -2) {
      adjustAim(0, 32768);
    }
    
    // Cleared on every call and set again only when the queue still holds entries.
    insufficient = false;

    if (!isQueueEmpty()) {
      insufficient = true;
      // With pendingState -1, finishing screen 43 in handleScroll pops back to the previous screen
      // instead of switching to a new one.
      pendingState = -1;
      // stackTop is raised before writing, so the new code lands above the current screen.
      stackTop++;
        
      frameTimes[stackTop] = 43;
        
      curScreen = 43;
      navMode = 0;
      return;
    }
    else if (activeTurn != activeIndex) {
      activeTurn = activeIndex;
      stackTop++;
        
      frameTimes[stackTop] = 24;
        
      curScreen = 24;
      navMode = 0;
        
      return;
    }
    else if (keyBuffer[0] == -6) {
      stackTop++;
      frameTimes[stackTop] = 31;
      curScreen = 31;
      navMode = 0;
      return;
    }
    else if (keyBuffer[0] == -7 || keyBuffer[0] == 48) {
      animating = false;
      navMode = 2;
      mode = 6;
      return;
    }
    else if (keyBuffer[0] == 42 && !inventoryOpen) {
      dirty2 = !dirty2;
      
      if (bossState == 21 && currentLevel == 3 && dirty2) {
        pushPoint(20, 1);
      }
    }
    
    // 53 is Canvas.KEY_NUM5.
    if (keyBuffer[0] == 53 || keyBuffer[0] == -5) {
      navMode = 2;
      mode = 9;
    }
  }

  
  public static final void updateTimer() {
    bgActor.update();

    // The exact value 0x9000 is tested first, so it takes precedence over the cameraY comparison.
    if (questStep == 0x9000)
      mapOffsetX = 9;
    else if (questStep > cameraY)
      mapOffsetX = 8;
  
    if (keyBuffer[0] == -6) {
      stackTop++;
      frameTimes[stackTop] = 31;
      curScreen = 31;
      navMode = 0;
      return;
    }
    else if (lives != -1 && !animating2 && recordCount != 5) {
      if (logoTick > 0) {
        for (int i = 0; i < 2; i++) {
          // Advances the timeline at most twice per call and stops as soon as the result is
          // negative.
          logoTick = Ball.stepBalls(Ball.ghosts, logoTick, true);
          
          if (logoTick < 0)
            break;
        }
      }
      else {
        // recordState runs only when the new count is 1 to 4. Reaching 5 stops this branch from
        // being entered on later calls.
        if (++recordCount < 5)
          recordState();
        
        logoTick = 66;
      }
        
      return;
    }
    else if (questStep > cameraY) {
      eventMax = gridWidth;
      navMode = 2;
      mode = 11;
      return;
    }
  }


  public static final void handleConfirm() {
    // Nothing happens unless isTimedOut holds and -6, 53 or -5 is pressed.
    if (isTimedOut() && (keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5)) {
      clearDeadline();
    
      if (bossHp == 1) {
        navMode = 2;
        mode = 16;
      }
      else {
        if (cellStates[1] != -1) {
          // The first argument steps by 3 per activeLevel[1], so a value of 2 gives 59.
          pushPoint(53 + 3*activeLevel[1], 1);
        }
        
        navMode = 2;
        mode = 1;
      }
    
      return;
    }
  }

  
  public static final void handleAction() {
    byte code = readRing(GameScreens.quickMatchMenu);
    
    if (code != -1) {
      if (code == 61) {
        // The stack is popped first and then read, so curScreen becomes the screen below the one
        // being left. stackTop must be above 0, or the index goes negative.
        stackTop--;
    
        curScreen = frameTimes[stackTop];
        navMode = 1;
      }
      else {
        if (code == 18) {
          levelKind = 3;
        }
        else {
          levelKind = 2;
        }
    
        stackTop++;
        frameTimes[stackTop] = 36;
    
        curScreen = 36;
        navMode = 0;
      }
    
      return;
    }
  }

  
  public static final void handleTournament() {
    try {
      GameScreens.drawCharSelect(gfx);
        
      int selectedIndex = initDone;
    
      if (keyBuffer[0] == -4 && enabled) {
        GameScreens.rollLeft = true;
        GameScreens.rollCounter = 1;
        // There are nine entries, 0 to 8, wrapping at both ends: right from 8 gives 0, and left
        // from 0 gives 8.
        selectedIndex = (selectedIndex >= 8) ? 0 : selectedIndex + 1;
      }
    
      if (keyBuffer[0] == -3 && enabled) {
        GameScreens.rollLeft = false;
        GameScreens.rollCounter = 1;
        selectedIndex = (selectedIndex <= 0) ? 8 : selectedIndex - 1;
      }
  
      initDone = selectedIndex;
      
      if ((keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) && isUnlocked(initDone)) {
        // Only bossX 4 acts on confirm here; other values fall through to the back-key check.
        switch (bossX) {
          case 4:
            stackTop++;
            frameTimes[stackTop] = 37;
    
            curScreen = 37;
            navMode = 0;
    
            return;
        }
      }
      
      if (keyBuffer[0] == -7) {
        if (bonusReady && bossHp == 5) {
          bonusReady = false;
          pushEvent(3, 0);
          // When message screen 43 finishes, handleScroll passes this 28 to goToScreen, which
          // clears the stack.
          pendingState = 28;
          stackTop++;
          frameTimes[stackTop] = 43;

          curScreen = 43;
          navMode = 0;
          return;
        }
        
        switchScreen(28);
        return;
      }
    } catch (Exception ex) {
      System.out.println("tournament error: " + ex);
    }
  }

  
  /**
   * Stores an event pair in a three-slot ring buffer.
   */
  public static final void pushEvent(int i, int j) {
    // eventCount only grows, and the modulo keeps the slot in 0 to 2, so a fourth event overwrites
    // the first.
    colorRed[eventCount % 3] = i;
    colorGreen[eventCount % 3] = j;
    eventCount++;
  }

  
  /**
   * i = the new screen code
   */
  public static final void switchScreen(int i) {
    // draw loading screen
    GameScreens.drawLoading(gfx);
   
    // leave every stacked screen down to the bottom one
    for (; stackTop > 0; stackTop--) {
      leaveScreen(frameTimes[stackTop]);
    }
    
    // the bottom entry is left and replaced by the new screen
    leaveScreen(frameTimes[0]);
    // stackTop ends at 0, so after this the stack holds only the new screen.
    frameTimes[0] = i;
    
    curScreen = i;
    navMode = 0;
  }

  
  public final void showSelection() {
    int num;
    
    if (bossHp == 1) {
      num = progress[4];
      
      // The index held in activeLevel[0] is skipped. With progress[4] 2 and activeLevel[0] 2, num
      // becomes 3, while progress[4] 1 stays 1.
      if (num >= activeLevel[0])
        num++;
    }
    else
      num = activeLevel[1] + 1;
    
    if (num < 9) {
      // Each num from 0 to 8 owns one bit of maxLevel. With maxLevel 7 (bits 0 to 2) and num 3,
      // the mask becomes 15. If the bit is already set, the mask equals maxLevel and nothing is
      // drawn.
      pendingMask = maxLevel|(1 << num);
      
      if (pendingMask != maxLevel) {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        
        // Three columns of 96 and six rows of 64 cover 288 by 384, more than the 240 by 320
        // screen.
        for (int col = 0; col < 3; col++) {
          for (int row = 0; row < 6; row++) {
            gfx.drawImage(enemyImage, col*96, row*64, Graphics.TOP|Graphics.LEFT);
          }
        }
            
        gfx.drawImage(effectImages[1], 0, 42, Graphics.TOP|Graphics.LEFT);
        GameScreens.drawSpriteFrame(gfx, 20, 78, 38, 47, num, backImage, Graphics.TOP|Graphics.LEFT);
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.drawImage(effectImages[2], 19, 77, Graphics.TOP|Graphics.LEFT);

        String[] lines = GameScreens.splitLines(GameScreens.messages[7][100]);
        
        gfx.setColor(0xffffff);
        gfx.setFont(defaultFont);
        
        for (int a = 0; a < lines.length; a++) {
          gfx.drawString(lines[a], 78, a*18 + 78, Graphics.TOP|Graphics.LEFT);
        }
        
        gfx.drawString(GameScreens.messages[7][101 + num], 78, 100, Graphics.TOP|Graphics.LEFT);
        
        GameScreens.drawSpriteFrame(gfx, 3, screenHeight - 15, 25, 13, 0, arrowImage, Graphics.TOP|Graphics.LEFT);
        
        if (keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
          maxLevel = pendingMask;
          GameScreens.saveGame();
        }
      }
    }
    
    // The screen stays as it is while an unlock is shown and not yet confirmed. The navigation
    // below runs only after confirming, or when nothing new is unlocked.
    if (num < 9 && pendingMask != maxLevel) {
      return;
    }
    
    if (bossHp == 0) {
      if (num < 9) {
        bossTimer = 24;
        // This replaces the top stack entry instead of pushing, so the stack depth does not
        // change.
        frameTimes[stackTop] = 15;
        curScreen = 15;
        navMode = 0;
        return;
      }
      
      goToScreen(28);
    }
    else if (bossHp == 1) {
      if (progress[4] < 8) {
        startBattle();
        goToScreen(38);
      }
      else {
        goToScreen(26);
      }
    }
  }

  
  public final void handleScroll() {
    if (!insufficient) {
      // Only while insufficient is false does a currentSound of 1 or 2 push screen 24, and only
      // once per change of activeTurn.
      if (currentSound == 1 && activeTurn != 1) {
        activeTurn = 1;
        stackTop++;
            
        frameTimes[stackTop] = 24;
            
        curScreen = 24;
        navMode = 0;
        mode = 0;
            
        return;
      }
      else if (currentSound == 2 && activeTurn != 0) {
        activeTurn = 0;
        stackTop++;
            
        frameTimes[stackTop] = 24;
            
        curScreen = 24;
        navMode = 0;
        mode = 0;
            
        return;
      }
    }

    if (keyBuffer[0] != -2 && keyBuffer[0] != 53 && keyBuffer[0] != -5) {
      if (keyBuffer[0] == -1 && scrollIndex > 0) { // scroll up
        scrollIndex--;
      }
      else if (keyBuffer[0] == -6 && pendingState == -1) { // back to previous screen
        curScreen = frameTimes[stackTop];
        navMode = 2;
        stackTop--;
        return;
      }
    }
    else { // scroll down
      // At the last line, scrolling down either returns to the previous screen (pendingState -1)
      // or switches to pendingState.
      if (scrollIndex == helpLines.length - 1) {
        if (pendingState == -1) {
          curScreen = frameTimes[stackTop];
          navMode = 2;
          stackTop--;
          return;
        }
        
        goToScreen(pendingState);
        return;
      }
      
      scrollIndex++;
    }
    
    GameScreens.drawTableScene(gfx);
    GameScreens.drawMessagePage(gfx);
  }

  
  /**
   * i = the new screen code
   */
  public static final void goToScreen(int i) {
    // draw loading screen
    GameScreens.drawLoading(gfx);
   
    // leave every stacked screen down to the bottom one
    for (; stackTop > 0; stackTop--) {
      leaveScreen(frameTimes[stackTop]);
    }
    
    // the bottom entry is left and replaced by the new screen
    leaveScreen(frameTimes[0]);
    frameTimes[0] = i;
    
    curScreen = i;
    navMode = 0;
  }

  
  public static final void leaveScreen(int i) {
    switch (i) {
      case 4:
        if (bossX == 4) {
          GameScreens.saveGame();
        }
        
        clearDeadline();
        break;
      case 5:
        adsEnabled = false;
        bossActor.detached = true;
        bossAlive = true;
        break;
      case 9:
        mapOffsetX = 1;
        break;
      case 11:
        cameraAngle = 0;
        mapOffsetX = 10;
        spawnIndex = 750;
        endingReached = false;
        break;
      case 12:
        deathFlag = false;
        fadeDone = false;
        break;
      case 13:
        deathFlag = false;
        fadeDone = false;
        break;
      case 14:
        questStep = 131072;
        dropping = false;
        playSideSound();
        break;
      case 16:
        statIndex = progress[3];
        
        if (statIndex >= gravity)
          break;
        
        // bonusPending is reset only when progress[3] is below gravity; otherwise it keeps its
        // value.
        bonusPending = 0;
        return;
      case 18:
        bgActor.update();
        adsEnabled = false;
        bossActor.detached = true;
        clearDeadline();
        bossAlive = true;
        break;
      case 19:
        clearDeadline();
        break;
      case 20:
        renderFrame();
        hasMessages = false;
        break;
      case 22:
        cursorSprite2.update();
        break;
      case 43:
        // helpLines is dropped here, so it must be set again before handleScroll runs for the next
        // message.
        helpLines = null;
        break;
      }
  }

  
  /**
   * Stores i in the current history slot and applies it.
   */
  private static final void pushHistory(int i) {
    // comboCount2 must stay within 0 to 7 to fit the eight cellCounts slots.
    cellCounts[comboCount2] = i;
    handleAction(i, 0);
  }



    private static final byte [] magics = {
            -119,80,78,71,13,10,26,10
    };


    public GameCanvas()
    {
        frameRects = new short[][] {
          {0, 0, 51, 60}, {0, 0, 49, 29}, {0, 0, 48, 29}, {0, 0, 48, 46},
          {0, 0, 46, 46}, {0, 0, 47, 30}, {0, 0, 48, 72}, {0, 0, 51, 60}
        };

            levelData = new byte[]
                  {
                      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
                      13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
                      33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33
                  };

            levelFlags = new short[][] {
                      {4, 4, 13, 80, 2, 2, 64, 89, 3, 3, 116, 88}, {4, 4, 13, 80, 2, 2, 64, 97, 3, 3, 116, 91},
                      {4, 4, 13, 92, 2, 2, 64, 106, 3, 3, 116, 100}, {4, 4, 13, 94, 2, 2, 64, 108, 3, 3, 116, 102},
                      {4, 4, 300, 300, 2, 2, 300, 300, 3, 3, 300, 300}, {8, 8, 62, 73}, {7, 7, 64, 80}, {1, 1, 62, 72},
                      {4, 4, 300, 300, 2, 2, 300, 300, 3, 3, 300, 300}, {8, 8, 62, 73}, {7, 7, 64, 80, 8, 8, 114, 73},
                      {1, 1, 62, 72, 7, 7, 116, 80}, {8, 8, 10, 73, 1, 1, 114, 72}, {7, 7, 11, 80, 8, 8, 62, 73},
                      {1, 1, 10, 72, 7, 7, 64, 80, 8, 8, 114, 73}, {1, 1, 62, 72, 7, 7, 116, 80},
                      {8, 8, 10, 73, 1, 1, 114, 72}, {7, 7, 11, 80, 8, 8, 62, 73},
                      {1, 1, 10, 72, 4, 4, 66, 94, 8, 8, 114, 73}, {4, 4, 66, 92, 7, 7, 116, 80},
                      {8, 8, 10, 73, 4, 4, 66, 83, 1, 1, 114, 72}, {7, 7, 11, 80, 4, 4, 66, 79},
                      {1, 1, 10, 72, 4, 4, 66, 75, 8, 8, 114, 73}, {4, 4, 66, 76, 7, 7, 116, 80},
                      {6, 6, 12, 103, 4, 4, 66, 80, 1, 1, 114, 72}, {6, 6, 12, 101, 4, 4, 66, 80},
                      {6, 6, 12, 92, 4, 4, 66, 80, 8, 8, 114, 73}, {6, 6, 12, 88, 4, 4, 66, 80, 7, 7, 116, 80},
                      {6, 6, 12, 84, 4, 4, 66, 80, 1, 1, 114, 72}, {6, 6, 12, 83, 4, 4, 66, 80},
                      {6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 102}, {6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 100},
                      {6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 91}, {6, 6, 12, 83, 4, 4, 66, 80, 5, 5, 118, 84}
                  };

        active = true;
        lastInput = 0;
        // Both hold -1 until hideNotify saves a screen.
        offsetX = 0xffffffff;
        offsetY = 0xffffffff;

        setFullScreenMode(true);
        startGame();

        random = new Random();
        initDone = 1;
    }


    public final void startGame()
    {
        // Only the first call resets the screens and loads music and the first logo, but every
        // call starts a new run thread.
        if (!initialized)
        {
            GameScreens.loadTitleMusic();
            loadLogoStep(1);
            stackTop  = 0;
            frameTimes[0]   = 0;
            currentScreen = 0;
            pendingSpawns     = 0;
            curScreen          = 0;
            navMode       = 0;
        }
        GameMidlet.isSuspended = false;
        initialized        = true;
        new Thread(this).start();
        repaint();
    }


    public final void run()
    {
        while (running && GameMidlet.instance != null)
        {
            // A tick runs only while no paint is in progress and GameMidlet.isSuspended is false, and
            // startGame clears that flag.
            if (!painting && !GameMidlet.isSuspended)
            {
                long l = System.currentTimeMillis();
                shiftKeys();
                dispatchState();
                repaint();

                Thread.yield();
                l = System.currentTimeMillis() - l;

                try
                {
                    // Each tick is padded to 50 ms. A tick that took 50 ms or longer still sleeps
                    // 1 ms so other threads get to run.
                    if (l < 50L)
                        Thread.sleep(50L - l);
                    else
                        Thread.sleep(1L);
                }
                catch (Exception exception1)
                {
                    // An interrupted sleep is only logged, and the loop goes on.
                    System.out.println((new StringBuffer("run ex1: ")).append(exception1).toString());
                }
            }
        }
        // The loop also ends when instance becomes null, so this check keeps destroyApp from being
        // called through null.
        if (GameMidlet.instance != null)
            GameMidlet.instance.destroyApp(true);
    }


    public final void waitFrame()
    {
        try
        {
            elapsedTime  = startTime;
            startTime = System.currentTimeMillis();
            elapsedMs   = (int)(startTime - elapsedTime);

            // This spins until 66 ms have passed since the previous call's start. For example, a
            // previous start at 1000 and a call at 1040 wait until 1066. The first call measures
            // from class load, when startTime was set. skipFrameWait ends the wait early.
            while (elapsedMs < 66)
            {
                if (abortRequested)
                    break;

                Thread.yield();

                startTime = System.currentTimeMillis();
                elapsedMs   = (int)(startTime - elapsedTime);
            }
        }
        catch (Exception exception2)
        {
             System.out.println((new StringBuffer("ac error: ")).append(exception2).toString());
        }
    }


    public final void hideNotify()
    {
        // All four entries are cleared so no key still reads as held when the canvas comes back.
        keyBuffer[3] = 0;
        keyBuffer[1] = 0;
        keyBuffer[2] = 0;
        keyBuffer[0] = 0;

        // remember the interrupted screen and switch to screen 53
        if (currentScreen != 53)
        {
            // This is skipped when already on screen 53, so a second hide keeps the first saved
            // screen instead of storing 53.
            offsetX    = currentScreen;
            offsetY = pendingSpawns;
            currentScreen  = 53;
            curScreen           = 53;
            pendingSpawns      = 0;
            navMode        = 0;
        }

        if (bgMusic != null)
            GameScreens.stopBgm();
        if (sfxPlayer != null)
            GameScreens.stopTitleMusic(true);
    }


    // resources are PNG files stored without their signature, with four bytes XORed by the file length
    public static final Image loadImage(String name)
    {
       try
       {
           // The stream starts with a four-byte total length that counts the eight signature
           // bytes, which are not stored, so the rest is read into the array from offset 8.
           DataInputStream ds = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/" + name + ".bin"));

           byte []png = new byte[ds.readInt()];
           ds.readFully(png, 8, png.length - 8);
           ds.close();
           System.gc();

           {
               // Four bytes at offset length/4 are XORed with the length, most significant byte
               // first. For example, length 1000 gives offset 250 and XOR values 0, 0, 3, 232. XOR
               // is its own inverse, so the same step both encodes and decodes.
               int k = png.length;
                   int l = k >> 2;
                   png[l] = (byte) (png[l] ^ k >>> 24);
                   png[l + 1] = (byte) (png[l + 1] ^ k >>> 16);
                   png[l + 2] = (byte) (png[l + 2] ^ k >>> 8);
                   png[l + 3] = (byte) (png[l + 3] ^ k);
           }
           // This copy comes after the XOR, so bytes 0 to 7 always end up as the signature, even
           // when a short file puts the XOR offset below 8.
           System.arraycopy(magics, 0, png, 0, 8);

           return Image.createImage(png, 0, png.length);
       }
       catch(IOException ioexception)
       {
           // Only IOException is caught here, and the caller then gets null.
           System.out.println((new StringBuffer("create image error ex = ")).append(ioexception).toString());
       }
        return null;
   }
}
