package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	public static int fadeAlpha;
	public static int curScreen;
	public static int navMode;
	public static int mode = 0;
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

	public static Image imgBackground;
	public static Image bgImage;
	public static Image fontImage;
	public static Image backImage2;
	public static Image enemyImage;
	public static Image bulletImage;
	public static Image buttonImage2;
	public static Image cursorImage2;
	public static Image arrowImage;
	public static Image badgeImage;
	public static Image[] imgPieces = new Image[6];
	public static Image[] effectImages = new Image[3];

	public static int[] handCounts;
	public static int[] boardCells;

	public static Actor actorList = null;
	public static int spawnCounter;
	public static int moveDelay;
	public static int dropCount;
	public static int bulletCount;
	public static int flags;
	public static int killCount;
	public static int deadMask;

	public static boolean confirmed;
	public static int[] buttonMask = new int[8];
	public static int[] comboCount = new int[2];
	public static int activeMask;
	public static int cursorPos;
	public static Actor[] currentPair;

	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int altKeyIndex;
	public static int[] cellCounts = new int[8];
	public static int comboCount2;
	public static int menuSize;
	public static Image buttonPressedImage;

	public static Image imgLogoSingle;
	public static Image[] iconImages = new Image[14];

	public static Player sfxPlayer;

	public static byte bossState;
	public static int bossHp;
	public static int bossX;
	public static int gameMode;
	public static boolean cpuMode;
	public static boolean adsEnabled;
	public static byte activeSide;
	public static byte attackType;
	public static boolean needsRedraw;
	public static boolean dropping;
	public static boolean dirty2;
	public static int[] aimVector = newVector(0, 0);
	public static boolean shopOpen;
	public static boolean inventoryOpen;
	public static int aimPower;
	public static int cameraAngle;
	public static boolean firstRun = true;
	public static int[] cursorVector = newVector(0, 0);
	public static int questStep;
	public static Actor bgActor;
	public static int mapOffsetX;
	public static Actor anchorSprite;
	public static byte[] keyRepeatCount = new byte[2];
	public static Actor[][] cellGrid = new Actor[75][2];
	public static int gridWidth;
	public static int gridHeight;
	public static int currentLevel;
	public static int menuSubStep;
	public static int lifeCount;
	public static int ammoMax;
	public static boolean hasTarget;
	public static int maxLevel = 7;
	public static int[] cellStates = new int[2];
	public static String[] levelNames = new String[2];
	public static int activeIndex;
	public static boolean animating2;
	public static boolean hasKey;
	public static boolean needsRefresh;
	public static boolean autoFire;
	public static boolean invincible;
	public static int fixedHalfRange = 16384;
	public static int bonusPending;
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
	public static int searchPasses;
	public static int logoTick;
	public static int recordCount;
	public static int beatCount;
	public static int barCount;
	public static Actor[] actors = new Actor[16];
	public static int cameraY;
	public static int activeTurn;
	public static int baseY;
	public static boolean pendingRoll;
	public static boolean[] sideTriggered = new boolean[2];
	public static int[] progress = new int[6];
	public static long deadlineMillis;
	public static int[] frameTimes = new int[10];
	public static int stackTop;
	public static boolean needsCleanup;
	public static long startTime = System.currentTimeMillis();
	public static int[] cameraOffset = new int[2];
	public static int totalFrames;
	private final short[][] frameRects;
	private int levelPointer;
	private final byte[] levelData;
	private final short[][] levelFlags;

	public static final void resetRound() {
		gridWidth = 0;
		questStep = 131072;
		mapOffsetX = 1;
		bgActor.reset();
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
				if (!actors[idx].hidden && (buttonMask[(activeIndex << 2) + 0] & (1 << actors[idx].slot)) != 0) {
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
			currentPair = null;
			return;
		}
		cameraTargetX = cellGrid[gridHeight][1].type;
		cameraTargetY = cellGrid[gridHeight][0].slot;
		altKeyIndex = cellGrid[gridHeight][1].slot;
		currentPair = cellGrid[gridHeight++];
	}

	public static final void toggleSide() {
		// activeIndex is always 0 or 1.
		activeIndex = 1 - activeIndex;
	}

	public static final void handleCollision(Actor c1, Actor c2) {
		addCollisionPair(c1, c2);
		if (c1.body != null) {
			switch (c2.type) {
				case 1: {
					int slot1 = c1.slot;
					int slot2 = c2.slot;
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
					int slot = c1.slot;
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
					int slot = c1.slot;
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
	public static final void addCollisionPair(Actor c1, Actor c2) {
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
		for (Actor actor = actorList; actor != null; actor = actor.next) {
			actor.reset();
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
		Actor.clearTargets();
		animateActors();
		questStep = 131072;
		setVectorXY(cursorVector, 0, 16384);
		setAim(0);
		setVectorXY(aimVector, 0, 0);
		mapOffsetX = 0;
		bgActor.reset();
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
		for (Actor actor = actorList; actor != null; actor = actor.next) {
			actor.reset();
		}
		activeIndex = 0;
		cellStates[0] = -1;
		prepareMatch();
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
		searchPasses = 0;
		logoTick = 66;

		do {
			logoTick = Actor.findNext(Actor.searchTable, logoTick, false);
			if (logoTick >= 0) {
				if (Actor.lastHit != null && Actor.lastHit.type == 1) {
					break;
				}
			} else {
				logoTick = 66;
				searchPasses++;
			}
		} while (anchorSprite.body.step());

		if (Actor.lastHit != null && Actor.lastHit.type != 1) {
			searchPasses = -1;
		}
	}

	// Stores the positions of the leading actors as one 32-entry frame of the trail buffer
	public static final void recordState() {
		int base = beatCount++ << 5;
		byte idx = 0;
		for (Actor actor = anchorSprite; actor != null && actor.slot <= 15; actor = actor.next) {
			trailBuffer[base + (idx << 1)] = (short) (actor.body.x >> 14);
			trailBuffer[base + (idx << 1) + 1] = (short) (-(actor.body.y >> 14));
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
		for (Actor actor = anchorSprite; actor != null && actor.slot <= 15; actor = actor.next) {
			actor.sprite.posX = trailBuffer[base + (idx << 1)] + (baseY);
			actor.sprite.posY = trailBuffer[base + (idx << 1) + 1];
			idx++;
		}
		barCount++;
	}

	public static final void initSlots() {
		for (int idx = 1; idx <= 7; idx++) {
			actors[idx].sprite = new SpriteAnimation(0, 3, 4);
			actors[idx].reset();
		}
		for (int idx = 9; idx <= 15; idx++) {
			actors[idx].sprite = new SpriteAnimation(0, 3, 6);
			actors[idx].reset();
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
		for (Actor actor = anchorSprite.next; actor != null && actor.slot <= 15; actor = actor.next) {
			if (actor.slot <= min && !actor.dead) {
				min = (byte) actor.slot;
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
		(vec = Actor.stack[++Actor.stackSize])[0] = anchorSprite.x - 589824;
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
		Actor.stackSize--;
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
			anchorSprite.nudge(fixedHalfRange, 0);
			if (cpuMode && gameMode == 1) {
				keepInsideBounds();
			} else if (anchorSprite.x > 1028096) {
				anchorSprite.x = 1028096;
			}
		}
		if (keyBuffer[1] == -3) {
			moved = true;
			anchorSprite.nudge(-fixedHalfRange, 0);
			if (cpuMode && gameMode == 1) {
				keepInsideBounds();
			} else if (anchorSprite.x < 184320) {
				anchorSprite.x = 184320;
			}
		}
		if (keyBuffer[1] == -1) {
			moved = true;
			anchorSprite.nudge(0, fixedHalfRange);
			if (cpuMode) {
				if (anchorSprite.y > -1490944) {
					anchorSprite.y = -1490944;
				}
			} else if (anchorSprite.y > -184320) {
				anchorSprite.y = -184320;
			}
		} else if (keyBuffer[1] == -2) {
			moved = true;
			anchorSprite.nudge(0, -fixedHalfRange);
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
			actors[idx].hitFlags = 0;
			setVectorXY(actors[idx].velocity, 0, 0);
			setVectorXY(actors[idx].acceleration, 0, 0);
			actors[idx].moveX = 0;
			actors[idx].moveY = 0;
			actors[idx].moveZ = 0;
		}
	}

	public static final void enterPlayState() {
		mapOffsetX = 9;
		cameraY = aimPower * 90 / 3 + 49152;
		Actor.clearTargets();
		gridWidth = 0;
		setupShot(anchorSprite.body, false);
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
		totalFrames++;
		// The logo plays for levelData.length - 1 frames, then switches screens on the next call.
		if (totalFrames <= levelData.length - 1) {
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
				GameScreens.stopMusic(true);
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

					if (iconImages[iconIndex] != null) {
						drawSpriteFrame(graphics, frame[0], frame[1], frame[2], frame[3],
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
}
