/*
 * Runs a pool game on a MIDP Canvas: a thread started by startGame calls dispatchState about every
 * 50 ms to advance one phase of the screen on top of screenStack, while paint draws that same
 * screen and phase and spaces frames at least 66 ms apart. Nearly all state is static and shared
 * by both threads, and the painting flag stops a tick from running during a paint. Ball contacts
 * are recorded in contactPairs. When the balls stop, evaluateShotRules feeds those pairs through
 * the runRuleState state machine to build shotFlags, and applyShotOutcome turns the flags into
 * turns, fouls and rack results. The CPU player builds a tree of pocket, ball and cushion nodes in
 * searchNodes over several ticks through stepCpuPlanner, and scores each route by running its
 * contacts through the same rule machine. Positions and factors use 14 fraction bits, so 16384 is
 * 1.0, and angle values repeat every 256 << 14.
 */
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

/**
 * Implements Runnable so that startGame can run the tick loop in run() on a thread of its own,
 * separate from the paint calls.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * currentScreen and screenPhase pick both the logic branch in dispatchState and the drawing
	 * branch in paint. Phase 0 sets a screen up, phase 1 runs it, and phase 2 leaves it.
	 */
	public static int currentScreen;
	public static int screenPhase;
	/**
	 * Requested screen and phase. Handlers write these, and dispatchState copies them into
	 * currentScreen and screenPhase at the start of its next call.
	 */
	public static int nextScreen;
	public static int nextPhase;
	/**
	 * Target of a phase-2 exit. A handler sets it together with nextPhase 2. The screen's phase 2
	 * then writes it over screenStack[stackTop], moves there at phase 0, and resets it to 0.
	 */
	public static int exitScreen 						= 0;
	/**
	 * Cursor for the hand-built menus. handleMainMenu wraps it over 0..6, handleHelpMenu over 0..2
	 * and screen 37 over 0..3, always through decrementOrReset and stepUpOrWrap.
	 */
	public static int menuCursor 					= 0;
	public static int menuSwayFrame;
	/**
	 * Banner x position for screen 20. Phase 0 sets it to -33 and slideSpeed to 0. Each paint then
	 * adds a step that grows by 6 per frame, until x reaches 140.
	 */
	public static int niceBannerX;
	/**
	 * Reset to -19 by the setup phase of screen 38.
	 */
	public static int vsLogoY 					= -19;
	public static int slideSpeed;
	/**
	 * Kept true while panelSide is 0 and false while it is 1, by setupMatch, setupQuickMatch,
	 * setupLessonTable and screen 24.
	 */
	public static boolean playerPanelShown 				= false;
	public static int lineOffsetX 				= -71;
	/**
	 * Key bytes. [0] is the key pressed since the last tick, [1] is the key being held, and [2]
	 * and [3] are the copies written by the event thread before shiftKeys moves them.
	 */
	public static byte keyBuffer[] = new byte[4];
	/**
	 * Fixed 240 by 320 size used for clears, clips and centring; the real canvas size is never
	 * queried.
	 */
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static Image slotFrameImage;
	public static Image rollPortraitImage;
	public static Image lockedSlotImage;
	public static Image niceBannerImage;
	public static Image titleBarImage;
	public static Image bgTileImage;
	public static Image powerBarImage;
	public static Image hitPointImage;
	public static Image menuTitleImage;
	public static Image softKeyImage;
	public static Image figureImage;
	public static Image[] menuPartImages = new Image[6];
	public static Image vsImages[] = new Image[3];
	/**
	 * Lookup tables read by sinFixed (cosTable indices 0..64) and sqrtFixed (sqrtTable indices up
	 * to 255). Both must be filled before the first vector call.
	 */
	public static int cosTable[];
	public static int sqrtTable[];
	/**
	 * Head of the list of every Ball made by loadTableObjects, linked through next in resource
	 * order. loadLayout, resetRack and the per-frame updates walk this list.
	 */
	public static Ball tableObjectList;
	/**
	 * Counters used by loadTableObjects. cushionSegmentCount counts every segment.
	 * fourthSegmentCount and otherSegmentCount are the next free slots in the two parts of
	 * Ball.cushionSegments. cushionVertexCount is the next slot in Ball.cushionCorners.
	 */
	public static int cushionSegmentCount;
	public static int fourthSegmentCount;
	public static int otherSegmentCount;
	public static int cushionVertexCount;
	/**
	 * Bit set of FLAG_ constants for the shot being judged. runRuleState builds it up, and
	 * applyShotOutcome and scoreCandidateShot act on it.
	 */
	public static int shotFlags;
	/**
	 * Cushion contacts of the cue ball, counted by rule state 22 during a lag.
	 */
	public static int lagCushionHits;
	/**
	 * One bit per tableBalls slot that is waiting to go back on the table. updateMatchTurn respots
	 * one set bit per call, from 15 down.
	 */
	public static int respotMask;
	/**
	 * True while 8-ball groups are not yet assigned. clearBallGroups and setupUkBalls set it, and
	 * assignBallGroups clears it.
	 */
	public static boolean tableOpen;
	/**
	 * Four ints per side, starting at side * 4. Word 0 holds the balls that count as the side's
	 * own when potted. Word 1 holds the balls the side may hit first, which buildTargetList
	 * offers. Only words 0 and 1 are read or written here.
	 */
	public static int legalBallMasks[] = new int[8];
	/**
	 * Fouls in a row for each side. Only 9-ball increases the count, and any shot without
	 * FLAG_BALL_IN_HAND sets it back to 0.
	 */
	public static int consecutiveFouls[] = new int[2];
	/**
	 * Cushion contacts seen by the rule states. It holds one bit per ball kind in most states, or
	 * a run of low bits under UK rules during the break.
	 */
	public static int cushionContactMask;
	/**
	 * Kinds potted during the current rule pass, one bit each. Kept by states 11 and 12.
	 */
	public static int pottedBallMask;
	/**
	 * Current contact handed out by nextPair: the pair itself, the type of its second Ball, and
	 * the kind of each Ball. A null pair means the list is used up.
	 */
	public static Ball collisionPair[];
	public static int collisionType;
	public static int collisionBall;
	public static int collisionOtherBall;
	/**
	 * Current rule state. evaluateShotRules sets ruleStateIndex to 0 and nothing here moves it, so
	 * ruleStates[0] is the live entry.
	 */
	public static int ruleStates[] = new int[8];
	public static int ruleStateIndex;
	/**
	 * Set to 1 by planner state 3, the fallback pass that aims straight at legal balls. State 5
	 * reads it to decide whether a retry is allowed.
	 */
	public static int fallbackPass;
	/**
	 * searchStage picks the step that runShotSearch runs next. expandCursor is the offset of the
	 * parent node that expandLevel expands on its next call.
	 */
	public static int searchStage;
	public static int expandCursor;
	/**
	 * Per-character tuning filled by loadCpuSkills: 9 characters of 14 ints each, read as
	 * character * 14 + offset.
	 */
	public static int cpuSkills[];
	/**
	 * First and last searchNodes index for each search level. Level 0 holds the roots, which are
	 * pockets or points around a ball. Levels 1 to 4 hold expanded ball, bank and combo nodes, and
	 * for those levels a first index of 0 means the level is empty.
	 */
	public static int levelNodeRanges[][] = new int[5][2];
	/**
	 * Whether runShotSearch runs its cushion (bank) stages and its combo stages in this pass.
	 */
	public static boolean bankShotsAllowed;
	public static boolean comboShotsAllowed;
	/**
	 * Ball under consideration in the search and planner loops, which walk Ball.firstBall through
	 * nextInList with it.
	 */
	public static Ball searchBall;
	/**
	 * Best score from scoreCandidateShot in this pass, and the routeRecords record that earned it.
	 * bestRoute -1 means no route was kept.
	 */
	public static int bestRouteScore;
	public static int bestRoute;
	/**
	 * Search tree storage: 60 nodes of five slots each, reused from pass to pass. See enqueueNode
	 * for what each slot holds.
	 */
	public static Object searchNodes[][] = new Object[60][5];
	public static int searchNodeCount;
	/**
	 * Candidate routes, three ints each. routeCount is the number in use, and chosenRoute is the
	 * record handed to aimCpuShot.
	 */
	public static int routeRecords[] = new int[24];
	public static int routeCount;
	public static int chosenRoute;
	/**
	 * Planner retries after a pass that found no route. State 1 widens the bank and combo
	 * permissions on retries 1 and 2.
	 */
	public static byte searchRetries;
	/**
	 * When true, expandLevel treats every ball as eligible and skips its detached, excluded and
	 * cue-ball tests.
	 */
	public static boolean allBallsEligible;
	/**
	 * Offset into level 1 used by placeCueBallForCpu. -1 means the walk is over.
	 */
	public static int placementCursor;
	/**
	 * Balls rejected while the current level is expanded. Bits are counted by position in the
	 * Ball.firstBall list, starting at bit 2.
	 */
	public static int excludedBallMask 					= 0;
	/**
	 * State that stepCpuPlanner runs on the next event 1. -1 means the plan is finished.
	 */
	public static int cpuSearchState;
	/**
	 * Row of GameScreens.messages shown by screen 27. textPages holds the text split into pages,
	 * and textPage is the page on show.
	 */
	public static int textMessageId;
	public static String textPages[];
	public static int textPage;
	/**
	 * Graphics from the most recent paint. Helpers called from the tick thread, such as
	 * goToScreen, handleScroll and handleUnlockScreen, draw through it.
	 */
	public static Graphics gfx;
	public static Image portraitImage;
	public static Image spriteSheets[] = new Image[19];
	public static Image digitsImage;
	public static Image tableImage;
	public static Image cueImage;
	public static Image spinCueImage;
	public static Image panelFrameImage;
	public static Image titleImage;
	public static Image menuLabelsImage;
	public static Image triangleImage;
	public static Image imgLogoSingle;
	public static Image logoImages[] = new Image[14];
	/**
	 * Selected character on screen 36, 0..8, wrapping at both ends.
	 */
	public static int characterCursor;
	/**
	 * Rules chosen on screen 37. The values 0, 1 and 2 match gameMode's RULES_ constants;
	 * rulesTextId is the message shown for them.
	 */
	public static int chosenRules;
	public static int rulesTextId;
	/**
	 * unlockedCharacters with the newly won character's bit added. handleUnlockScreen compares the
	 * two to tell whether there is anything to offer.
	 */
	public static int unlockMask;
	/**
	 * Set when handleSpinInput opens screen 43, so that handleScroll skips its panel slide for
	 * that speech.
	 */
	public static boolean speechOverSpin;
	public static Player bgMusic;
	public static Player titleMusic;
	/**
	 * Speech screen state: speechPages is the split text, speechPage is the page on show, and
	 * speechSpeaker is the speaker value taken from the queue.
	 */
	public static int speechPage;
	public static String speechPages[];
	public static int speechSpeaker;
	/**
	 * Three-slot ring used by queueSpeech and popSpeech. Both counters only grow, and the queue is
	 * empty when they are equal.
	 */
	public static int speechTextIds[] 				= new int[3];
	public static int speechSpeakers[] 				= new int[3];
	public static int speechPushCount 				= 0;
	public static int speechPopCount 					= 0;
	/**
	 * Characters used by setupQuickMatch for sides 0 and 1.
	 */
	public static int side0Character;
	public static int side1Character;
	/**
	 * Rules and match type for a quick match. Type 3 gives the first turn to side 1.
	 */
	public static int quickMatchRules;
	public static int quickMatchType;
	/**
	 * Per side, set when that side has no group balls left and must play the black. Screen 14 then
	 * queues speech 36 once and clears the flag.
	 */
	public static boolean blackNoticePending[] 			= new boolean[2];
	/**
	 * Set by screen 11 when aimPower is 13108 or more, and cleared when that screen is left.
	 */
	public static boolean powerStrike;
	/**
	 * Cue ball position kept by screen 18 before it moves the ball to the planner's start point.
	 */
	public static int savedCueBallPos[] = newVector(0, 0);
	/**
	 * True once the cue ball has been placed for the current ball in hand. False makes
	 * updateMatchTurn open a placement screen.
	 */
	public static boolean cueBallPlaced;
	/**
	 * Set when the cue ball was potted or left the table. The UK replace offer on screen 14 and
	 * planner states 0 and 5 test it.
	 */
	public static boolean bossEngaged;
	/**
	 * 1 during the lag, 2 during a rack, and 21 during a lesson.
	 */
	public static byte matchStage;
	/**
	 * 0 for a single match, 1 for career, 2 and 3 for quick matches, and 5 for lessons.
	 */
	public static int matchType;
	/**
	 * Which menu path is active. The values set here are 4, 5, 7, 9 and 11.
	 */
	public static int menuContext;
	/**
	 * Rules in play: RULES_US_8BALL, RULES_UK_8BALL or RULES_9BALL. setupLesson sets 21, which
	 * matches none of them.
	 */
	public static int gameMode;
	/**
	 * Message id for screen 15. It is copied into GameScreens.noticeMenu[2] and selects the branch
	 * taken in handleNoticeAnswer.
	 */
	public static int noticeId;
	/**
	 * Top three scores. Each rankingEntries row holds the character, the money and the percent of
	 * stages done, at indexes 0, 1 and 2.
	 */
	public static String rankingNames[] = new String[3];
	public static int rankingEntries[][] = new int[3][3];
	/**
	 * Shots left in the current side's visit; applyShotOutcome counts it down.
	 */
	public static byte visitsLeft;
	public static boolean baulkOnly;
	public static boolean isJumpShot;
	/**
	 * Lets updateMatchTurn and handleAimInput open cue ball placement before the break.
	 */
	public static boolean handPlacementOpen;
	/**
	 * Ball the current side must hit. Under 9-ball it is the lowest ball; under 8-ball it is the
	 * side's only remaining own ball. 0 means no such ball.
	 */
	public static byte forcedBall;
	/**
	 * 0 while the rack goes on, 1 for a tied lag, and 2 or 3 for the two rack outcomes that screen
	 * 3 tells apart.
	 */
	public static byte rackResult;
	public static boolean ballInHand;
	public static boolean respotPending;
	public static boolean strikePending;
	public static boolean cueRaised;
	/**
	 * Cue tip offset from the ball centre, kept within 9.0 of the origin by moveHitPoint.
	 * setupShot turns it into spin.
	 */
	public static int hitPoint[] = newVector(0, 0);
	/**
	 * Lesson locks on the spin key and the cue-raise key, set by setupLesson.
	 */
	public static boolean spinKeyLocked;
	public static boolean cueRaiseLocked;
	/**
	 * Shot power from 0 to 16384, copied from powerGauge or set by the planner.
	 */
	public static int aimPower;
	/**
	 * Swinging power meter in 0..16384. sweepPowerBar moves it, and powerRising gives its
	 * direction.
	 */
	public static int powerGauge;
	public static boolean powerRising 				= true;
	/**
	 * Aim vector of the cue ball, normalized by setupShot.
	 */
	public static int aimDirection[] = newVector(0, 0);
	/**
	 * Cue tip gap used by the cue stick actor. 131072 is 8.0, and screen 11 waits for it to fall
	 * to 36864 (2.25).
	 */
	public static int cueGap;
	public static Ball cueStick;
	/**
	 * Mode handed to the cue stick actor; the values 0, 1, 4, 5, 8, 9, 10 and 11 are set in this
	 * class.
	 */
	public static int cueStickMode;
	public static int cueTipX;
	public static int cueTipY;
	public static Ball cueBall;
	public static Ball eightBall;
	/**
	 * Ball moved by the placing hand on screen 22.
	 */
	public static Ball carriedBall;
	/**
	 * Ball shown as each side's target. It becomes 8 once the side is on the black.
	 */
	public static byte sideTargetBalls[] = new byte[2];
	/**
	 * Speech ids queued by applyShotOutcome when FLAG_QUEUE_FIRST_SPEECH or
	 * FLAG_QUEUE_SECOND_SPEECH is set.
	 */
	public static int ruleSpeechId;
  public static int followSpeechId;
  public static int pulseTarget;
  public static int pulseColor;
  public static int pulseColorA;
  public static int pulseColorB;
  /**
   * Contacts of the last shot or of a simulated route, stored as [ball, other] pairs. contactCount
   * is the number stored, and contactCursor is the read position used by nextPair.
   */
  public static Ball contactPairs[][] = new Ball[75][2];
  public static int contactCount;
  public static int contactCursor;
  /**
   * Lesson number and progress. lessonStep moves 0, 1, 3 on screen 21, lessonHintCount counts
   * hints shown, and lessonHintBall is the ball being hinted at.
   */
  public static int currentLesson;
  public static int lessonStep;
  public static int lessonHintCount;
  public static int lessonHintBall;
  /**
   * True when the current aim reaches the lesson hint ball.
   */
  public static boolean hintBallAimed;
  /**
   * Pending once-only prompt. Each screen that reads it clears it and saves before queueing speech
   * 3.
   */
  public static boolean tutorialPending;
  /**
   * One bit per character 0..8. The start value 7 unlocks characters 0, 1 and 2.
   */
  public static int unlockedCharacters = 7;
  /**
   * Per side, -1 sends turns to the key-driven screens 5, 6 and 8. Any other value sends them to
   * screens 18 and 19, which run stepCpuPlanner.
   */
  public static int sideControllers[] = new int[2];
  public static String playerNames[] = new String[2];
  /**
   * Side to play, 0 or 1.
   */
  public static int currentSide;
  /**
   * breakDone is false until a legal break. lagDone is false while the lag is being played.
   */
  public static boolean breakDone;
  public static boolean wrongBallFirst;
  public static boolean objectBallHit;
  public static boolean lagDone;
  public static boolean secondLagPlaced;
  /**
   * 9-ball push-out flags: an offer to the shooter, a pending reply, a push-out in progress, and a
   * refusal chosen by the planner.
   */
  public static boolean pushOutOfferPending;
  public static boolean pushOutReplyPending;
  public static boolean pushOutActive;
  public static boolean pushOutRefused;
  /**
   * UK colour choice and cue ball replace offers, handled on screen 14.
   */
  public static boolean colourChoicePending;
  public static boolean replaceOfferPending;
  /**
   * Aim rotation per tick. handleAimInput grows it while keys are held. One cosTable step is 1 <<
   * 14, so 4096 is a quarter step.
   */
  public static int aimTurnStep = 4096;
  /**
   * Cue ball move per tick while placing it in hand; 16384 is 1.0.
   */
  public static int cueMoveStep = 16384;
  /**
   * Career stake. minBet and maxBet come from GameScreens.stageBets for the current stage.
   */
  public static int betAmount;
  public static int maxBet;
  public static int minBet;
  /**
   * Bonuses for the rack: row 0 holds counts and row 1 money. Columns are 0 bank, 1 combo, 2
   * streak and 3 chain, as applyShotOutcome fills them.
   */
  public static int[][] bonusTable = new int[2][4];
  public static int firstHitBall;
  /**
   * Shot bonus trackers filled by handleCollision: bank and combo pots, plus per-kind masks of
   * balls that touched a cushion or another object ball.
   */
  public static boolean bankPotMade;
  public static boolean comboPotMade;
  public static int comboBallMask;
  public static int bankedBallMask;
  /**
   * potStreak counts shots in a row without FLAG_TURN_PASSES. potsThisShot counts the pots
   * handleCollision accepted during this shot.
   */
  public static int potStreak;
  public static int potsThisShot;
  /**
   * Character index for each side.
   */
  public static int[] sideCharacters = new int[2];
  /**
   * Break replay frames: 32 shorts per frame hold x and y for up to 16 balls, so there is room for
   * four frames.
   */
  public static short[] trailBuffer = new short[128];
  /**
   * fastForwardSteps is the number of whole 66 ms steps before the first ball contact, or -1.
   * stepTimeLeft is the time left in the current step.
   */
  public static int fastForwardSteps;
  public static int stepTimeLeft;
  /**
   * recordCount counts break steps taken on screen 10. replayFramesRecorded and replayFramesShown
   * count the frames stored and the frames replayed.
   */
  public static int recordCount;
  public static int replayFramesRecorded;
  public static int replayFramesShown;
  /**
   * contactCount kept when screen 10 ends, and put back after the replay on screen 12.
   */
  public static int savedPairCount;
  public static Ball handActor;
  /**
   * Pockets by slot 0..5 and balls by kind 0..15, filled by loadTableObjects.
   */
  public static Ball[] pockets = new Ball[6];
  public static Ball[] tableBalls = new Ball[16];
  /**
   * Selectable targets as [angle, tableBalls index] pairs, sorted by angle in buildTargetList.
   */
  public static int[][] aimTargets = new int[15][2];
  public static int aimTargetCount;
  public static int aimTargetIndex;
  /**
   * Cue draw-back length for the strike, equal to aimPower * 30 + 49152. Full power gives 540672.
   */
  public static int backswingLength;
  public static boolean aimLineEnabled = true;
  /**
   * True once the spin screen has been opened for this shot.
   */
  public static boolean spinScreenUsed;
  public static int[] ballColors;
  /**
   * Set to 750 when screen 11 is left.
   */
  public static int cueHoldTimer;
  public static boolean championTextShown;
  /**
   * fadeDone and deathFlag are set on entering screens 12 and 13, and cleared on leaving them.
   */
  public static boolean fadeDone;
  public static boolean deathFlag;
  /**
   * Side whose panel is shown. Screen 24 slides the table toward it.
   */
  public static int panelSide;
  /**
   * Table x offset. Every path in this class sets it to 56.
   */
  public static int tableOffsetX;
  /**
   * Banner time left in ms, counted down by elapsedMs on screen 20.
   */
  public static int niceBannerTimer;
  /**
   * 0 when applyShotOutcome found a bonus, -1 otherwise.
   */
  public static int bonusFound;
  public static boolean bonusBannerPending;
  /**
   * Bonus lines for the banner, filled from index 0.
   */
  public static String[] bonusTexts = new String[5];
  public static int winnerSide;
  public static boolean handArrived;
  /**
   * Screen pushed after screen 22's hand animation or opened after screen 43's speech. -1 means
   * return to the screen below instead.
   */
  public static int followUpScreen;
  public static boolean targetBallShown;
  /**
   * Per side, set when groups are assigned. announceGroup queues the group speech once and clears
   * it.
   */
  public static boolean groupCallPending[] = new boolean[2];
  /**
   * Career save: [0] career state 1 to 4, [1] character, [2] rules, [3] money, [4] stage index,
   * and [5] a counter that beginMatch lowers and a stage win sets back to 3.
   */
  public static int[] progress = new int[6];
  public static int moneyAtBet;
  /**
   * Absolute time in ms tested by isTimedOut. 0 means cleared.
   */
  public static long deadlineMillis;
  /**
   * Screen history of 10 entries. stackTop is the index of the screen on top.
   */
  public static int[] screenStack = new int[10];
  public static int stackTop;
  /**
   * True while the planner searches. waitFrame stops spinning while it is set.
   */
  public static boolean cpuThinking;
  /**
   * The tick loop in run() keeps going while this is true.
   */
  public static boolean running = true;
  /**
   * Set once startGame has run. A later startGame keeps the current screen instead of returning to
   * the splash.
   */
  public static boolean initialized;
  public static boolean musicEnabled;

	/**
	 * True while paint runs. run() skips ticks and a second paint returns at once while it is set.
	 */
	public volatile boolean painting;

	/**
	 * Start of the current paint frame, set by waitFrame. Deadlines are measured against it.
	 */
	public static long frameStartMs 				= System.currentTimeMillis();
	public static long lastFrameStartMs;
	public static int elapsedMs;
	public static int blinkPhase;
	/**
	 * Font.getFont(32, 0, 8) asks for FACE_MONOSPACE, STYLE_PLAIN, SIZE_SMALL.
	 */
	public static Font defaultFont 				= Font.getFont(32, 0, 8);
	/**
	 * When true, handleAimInput ignores the aim keys.
	 */
	public static boolean soundDisabled 		= false;
	public static Random random;
	/**
	 * Counters stepped by handleMainMenu over GameScreens.angleOffsets and speedSteps.
	 */
	public static byte angleStep;
	public static byte speedStep;
	/**
	 * Set by a confirm key on the main menu and consumed in the same call.
	 */
	public static boolean menuConfirmed 				= false;
	public static boolean careerFinished 				= false;
	public static int[] portraitFrames = new int[2];
	/**
	 * Frame counter of the logo roll on screen 56.
	 */
	public static int logoRollFrame;
	/**
	 * Logo roll data: rollFrameRects holds source rectangles, rollSequence gives the layout used
	 * on each frame, and rollLayouts holds groups of four shorts per piece.
	 */
	private final short rollFrameRects[][];
	private int rollPointer;
	private final byte rollSequence[];
	private final short rollLayouts[][];
	/**
	 * Picks the second layout in drawQuitOrMore and is set by the constructor.
	 */
	public boolean moreGamesEnabled;
	/**
	 * Tick counter for the splash timers on screen 0.
	 */
	public int splashTicks;

	/**
	 * Gates the left and right keys in handleCharacterSelect.
	 */
	public static boolean portraitRollIdle = true;
	/**
	 * Screen and phase to resume when screen 53 is left. -1 means none.
	 */
	public int savedScreen;
	public int savedPhase;

	/**
	 * Reads four bytes at offset as a big-endian int, e.g. 00 00 01 02 gives 258; offset + 3 must
	 * be inside the array.
	 */
	public static final int readIntBE(byte data[], int offset)
	{
		// Each byte is masked with 0xff, so a negative byte adds its unsigned value. Bytes FF FF
		// FF FE give -2 once the top shift wraps into the sign bit.
		return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8) + ((data[offset + 3] & 0xff) << 0);
	}

	/**
	 * For i > 0 the result lies in 0..i-1. nextInt() % i keeps the sign of the random value, so a
	 * negative remainder is negated: -7 % 5 is -2 and becomes 2. For i <= 0 the raw value is
	 * returned with its sign removed. random must be set first, which the constructor does.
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
	 * Counts set bits by shifting right, for example 7 gives 3. i must not be negative, because
	 * the arithmetic shift keeps a negative value negative.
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
	 * Only the first "%i" is replaced, with the decimal value of i. "Won %i!" with 150 gives "Won
	 * 150!". Text without "%i" is returned unchanged.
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
		// A zero input returns 1 rather than 0, and skips the sign step at the end.
		if ((abs = Math.abs(num)) == 0) {
		  return 1;
		}
		// For 65536 and above, each branch shifts abs down to a table index below 256 and scales
		// the entry back up, as a first guess i at the integer root. One Newton step, (i + 1 + abs
		// / i) / 2, refines it. The result then steps down once if its square exceeds abs, and <<
		// 7 moves it into 14-bit scale, because sqrt(v << 14) equals sqrt(v) << 7.
		if (abs >= 65536) {
		  if (abs >= 16777216) {
		    if (abs >= 268435456) {
		      if (abs >= 1073741824) {
		        // abs equal to Integer.MAX_VALUE returns 1023 straight away, with no << 7 and no
		        // sign step.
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
		  x = abs / i;
		  x = (i + 1 + x) / 2;
		  x = x * x > abs ? x - 1 : x;
		  x = x << 7;
		} else {
		  // Below 65536 there is no division. The shifted table entry plus one is the guess, and
		  // it steps down once if its square is larger than abs.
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
			// Below 256 the root comes straight from sqrtTable[abs] >> 4.
			x = sqrtTable[abs] >> 4 << 7;
	      }
	    }
	
		// num is not zero here, so the root takes num's sign: sqrtFixed(-x) equals -sqrtFixed(x).
		if (num > 0) {
		  return x;
		} else {
		  return -x;
		}
	  }
	
	public static final int sinFixed(int angle)
	{
		// Only the low 8 bits of angle count, so 256 reads the same entry as 0. Each quarter reads
		// cosTable indices 0..64 forward or backward, and the middle two quarters are negated.
		// Angle 10 reads cosTable[54], 70 gives -cosTable[6], 130 gives -cosTable[62], and 200
		// gives cosTable[8].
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
		// 0x100000 is 64 << 14, a quarter of sinInterp's 256 << 14 period, so angle 0 reads
		// sinFixed(64).
		return sinInterp(0x100000 - angle);
	}

	public static final int sinInterp(int angle)
	{
		// The low 14 bits of angle are the fraction between two sinFixed steps. Angle 0x6000 gives
		// index 1 and frac 8192, so the result is the midpoint of sinFixed(1) and sinFixed(2).
		// index2 can be 256, which sinFixed masks back to 0.
		int frac = angle & 0x3fff;
		
		int index1 = (angle >> 14) & 0xff;  // 第一个索引
		int index2 = index1 + 1;    // 第二个索引（下一个角度）
		
		int y1 = sinFixed(index1);      // 下界sin值
		int y2 = sinFixed(index2);      // 上界sin值
		
		return y1 + (int)(((long)frac * (y2 - y1)) >> 14);
	}

	public static final int atanFixed(int sinVal)
	{
		// Ratios above 1.0 (0x4000) use the reciprocal. 4398046511104 is 2^42, so (2^42 / sinVal)
		// >> 14 equals 16384 * 16384 / sinVal, the 14-bit value of 1/x. The answer is taken from
		// 64, or from 192 below -1.0, so the polynomial only ever sees inputs of magnitude 1.0 or
		// less.
		if(sinVal > 0x4000)
			return 64 - atanFixed((int) (4398046511104L / sinVal >> 14));
		if(sinVal < -0x4000)
			return 192 - atanFixed((int) (4398046511104L / sinVal >> 14));
		// sinVal is moved to 16 fraction bits and sq is its square on the same scale. The Horner
		// chain below then evaluates an odd polynomial in sinVal, and the final 0xff wraps
		// negative results into 128..255.
		long sq = (long) (sinVal <<= 2) * (long) sinVal;
		sq >>= 16;
		long tmp = 1365L * sq >> 16;
		tmp = (tmp - 5579L) * sq >> 16;
		tmp = (tmp + 11805L) * sq >> 16;
		tmp = (tmp - 21646L) * sq >> 16;
		tmp = ((tmp + 65527L) * (long) sinVal >> 16 << 8) / 411775L;
		return 0xff & (int) tmp;
	}

	public static final int angleOf(int x, int y)
	{
		// Angle of the direction whose ratio is x / y, on sinFixed's 256-step scale. y == 0 gives
		// 64 for x >= 0 and 192 otherwise. A negative y mirrors the answer around 128, so (0, 5)
		// gives 0 and (0, -5) gives 128. buildTargetList and cycleTarget both pass (dy, dx), so
		// the two agree.
		if(y == 0)
			if(x >= 0)
				return 64;
			else
				return 192;
		if(y < 0)
			return 128 - atanFixed((int) ((((long) x << 28) / (long) (-y)) >> 14)) & 0xff;
		else
			return atanFixed((int) ((((long) x << 28) / (long) y) >> 14)) & 0xff;
	}

	public static final int[] newVector(int x, int y)
	{
		// Vectors are two-int arrays [x, y]. Positions and directions stored in them use 14
		// fraction bits.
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

	public static final int vectorLength(int vector[])
	{
		// An axis-aligned vector skips the root. Otherwise each square is taken in long and
		// shifted down by 14, so the sum stays in 14-bit scale. (3.0, 4.0) = (49152, 65536) sums
		// to 147456 + 262144 = 409600, which is 25.0, and sqrtFixed returns the length on the same
		// scale. The int cast holds for lengths up to about 362.0.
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
		// The same sum as vectorLength without the root. setupShot compares it with 262144, which
		// is 16.0, meaning a length of 4.0.
		return (int) ((Math.abs((long) vector[0] * (long) vector[0]) >> 14) + (Math
				.abs((long) vector[1] * (long) vector[1]) >> 14));
	}

	public static final void normalizeVector(int vector[])
	{
		int length;
		// Each component is divided by the length with 14 fraction bits kept. (49152, 65536) with
		// length 81920 becomes (9830, 13107), about (0.6, 0.8). A zero-length vector is set to (0,
		// 0).
		if((length = vectorLength(vector)) != 0)
		{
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

	public static final void scaleVector(int vector[], int scale)
	{
		// Multiplies by a 14-bit factor. 16384 keeps the vector, 8192 halves it, and -73728
		// reverses it and scales it by 4.5.
		vector[0] = (int) (((long) vector[0] * (long) scale) >> 14);
		vector[1] = (int) (((long) vector[1] * (long) scale) >> 14);
	}

	public static final void divideVector(int vector[], int divisor)
	{
		// Divides by a 14-bit divisor. moveHitPoint uses it after scaleVector to set an exact
		// length.
		vector[0] = (int) (((long) vector[0] << 28) / (long) divisor >> 14);
		vector[1] = (int) (((long) vector[1] << 28) / (long) divisor >> 14);
	}

	public static final int dotVector(int vector[], int v1[])
	{
		// Dot product on the 14-bit scale. For two unit vectors it is 16384 when they are parallel
		// and 0 when they are at right angles.
		return (int) (((long) vector[0] * (long) v1[0] >> 14) + ((long) vector[1] * (long) v1[1] >> 14));
	}

	public static final void perpendicularVector(int vector[])
	{
		// (x, y) becomes (-y, x), so (1, 0) becomes (0, 1).
		int x = vector[0];
		vector[0] = -vector[1];
		vector[1] = x;
	}

	public static final void rotateVector(int vector[], int angle)
	{
		// A 2x2 rotation whose diagonal terms come from sinInterp(angle) and whose cross terms
		// come from cosFixed(angle). angle uses the 256 << 14 period, so rotateAim(0x200000) turns
		// by half of it.
		int cosVal = sinInterp(angle);
		int sinVal = cosFixed(angle);
		int old = vector[0];
		vector[0] = (int) (((long) old * (long) cosVal >> 14) - ((long) vector[1] * (long) sinVal >> 14));
		vector[1] = (int) (((long) old * (long) sinVal >> 14) + ((long) vector[1] * (long) cosVal >> 14));
	}

	public static final void loadTableObjects(int level)
	{
		// Resource layout: byte 0 is the entity count n, followed by seven columns of n bytes
		// each. Column 0 holds the count of extra bytes, column 1 the frame, column 2 the type,
		// columns 3-4 x low/high and columns 5-6 y low/high. The extra bytes follow in entity
		// order, starting at 1 + 7n.
		byte data[] = GameScreens.readResourceBytes(2, level);
		Ball prevBall = null;
		int lastVector[] = null;
		byte dataBytes[] = null;
		int idx = 0;
		int nEntities = data[idx++] & 0xff;
		int bytesUsed = 1 + nEntities * 7;
		for(int n = 0; n < nEntities; n++)
		{
			// idx starts at 1 and grows by one per entity, so data[idx + k * n] is this entity's
			// byte in column k. Only the low 4 bits of column 1 are used.
			int frame = (data[idx + 1 * nEntities] & 0xf) - 0;
			byte entityType = data[idx + 2 * nEntities];
			int posX = (data[idx + 3 * nEntities] & 0xff) | ((data[idx + 4 * nEntities] & 0xff) << 8);
			int posY = (data[idx + 5 * nEntities] & 0xff) | ((data[idx + 6 * nEntities] & 0xff) << 8);
			int byteCount;
			if((byteCount = data[idx + 0 * nEntities] & 0xff) > 0)
			{
				dataBytes = new byte[byteCount];
				for(int i = 0; i < byteCount; i++)
					dataBytes[i] = data[bytesUsed++];

			}
			++idx;
			SpriteAnimation sprite = null;
			// Types 25 and 26 get no sprite. Every other type gets sprite set 3, frame 3 + type,
			// in the style chosen by ballAnimationType.
			if(entityType != 25 && entityType != 26)
			{
				sprite = new SpriteAnimation(ballAnimationType(entityType), 3, 3 + entityType);
				sprite.sequence = frame;
			}
			Ball piece = null;
			// Resource y grows downward and is negated here, so table positions have negative y.
			// << 14 turns whole units into fixed point: (20, 30) becomes (327680, -491520). Balls
			// go into tableBalls by kind.
			if(entityType >= 0 && entityType <= 15)
			{
				(piece = new Ball(1, null)).setPosition(posX << 14, -posY << 14);
				setVectorXY(piece.pos, posX << 14, -posY << 14);
				tableBalls[entityType] = piece;
			} else
			if(entityType == 25)
			{
				// The signed offsets shift only pos; byte 2 picks the pockets slot, 0..5.
				int spBoundX = dataBytes[0];
				int spBoundY = dataBytes[1];
				int spType = dataBytes[2];
				(piece = new Ball(2, null)).setPosition(posX << 14, -posY << 14);
				setVectorXY(piece.pos, posX + spBoundX << 14, -(posY + spBoundY) << 14);
				pockets[spType] = piece;
			} else
			if(entityType == 26)
			{
				// lastVector is the previous vertex of the current cushion chain. Each vertex
				// after the first adds a type-8 segment from lastVector to this point, with a unit
				// direction and a normal turned a quarter from it.
				if(lastVector != null)
				{
					setVector((piece = new Ball(8, null)).pos, lastVector);
					setVectorXY(piece.segmentEnd, posX << 14, -posY << 14);
					// Every fourth segment goes to cushionSegments from index 18 upward, the rest from
					// 0; these static counters are not reset here.
					if(cushionSegmentCount++ % 4 == 0)
						Ball.cushionSegments[18 + fourthSegmentCount++] = piece;
					else
						Ball.cushionSegments[otherSegmentCount++] = piece;
					setVector(piece.segmentDirection, piece.segmentEnd);
					subtractVector(piece.segmentDirection, lastVector);
					normalizeVector(piece.segmentDirection);
					setVector(piece.normal, piece.segmentDirection);
					perpendicularVector(piece.normal);
				}
				// Bit value 2 clear in the first extra byte also places a type-16 Ball here in
				// cushionCorners.
				if((dataBytes[0] & 2) == 0)
				{
					(piece = new Ball(16, null)).setPosition(posX << 14, -posY << 14);
					Ball.cushionCorners[cushionVertexCount++] = piece;
				}
				// Bit value 1 in the first extra byte ends the chain here, so the next vertex
				// starts a new chain instead of joining this one.
				if((dataBytes[0] & 1) != 0)
					lastVector = null;
				else
					lastVector = newVector(posX << 14, -posY << 14);
				piece.kind = entityType;
			}
			// For type 26 only the last Ball made above gets the sprite and is linked; an earlier
			// segment stays reachable only through cushionSegments.
			piece.sprite = sprite;
			piece.kind = entityType;
			piece.refresh();
			// The list keeps file order, so the balls follow cueBall in kind order only if the
			// resource lists them that way. jitterRack, animateActors and the replay code all rely
			// on this.
			if(prevBall == null)
			{
				tableObjectList = piece;
				prevBall = tableObjectList;
				piece.next = null;
			} else
			{
				prevBall.next = piece;
				piece.next = null;
				prevBall = piece;
			}
			// Kind 0 becomes cueBall and kind 8 becomes eightBall, and later code reaches them
			// through these names.
			switch(entityType)
			{
			case 0:
				cueBall = piece;
				break;
			case 8:
				eightBall = piece;
				break;
			}
		}

	}

	/**
	 * Detaches every actor, then re-attaches only those listed, hidden and on layer 3; listed
	 * types must be 0..15 and already created by loadTableObjects.
	 */
	public static final void loadLayout(int layout)
	{
		for(Ball piece = tableObjectList; piece != null; piece = piece.next)
		{
			piece.detached = true;
			piece.notInLayout = true;
		}
		byte data[] = null;
		int idx = 0;
		// idx starts at 1 to skip the count byte. Columns 0 and 1, and any extra bytes, are not
		// read here.
		++idx;
		data = GameScreens.readResourceBytes(2, layout);
		int nEntities = data[0] & 0xff;
		for(int n = 0; n < nEntities; n++)
		{
			// The type indexes tableBalls, so it must be 0..15. The existing Ball is reused with a
			// new sprite and position.
			int entityType = data[idx + 2 * nEntities];
			int posX = (data[idx + 3 * nEntities] & 0xff) | ((data[idx + 4 * nEntities] & 0xff) << 8);
			int posY = (data[idx + 5 * nEntities] & 0xff) | ((data[idx + 6 * nEntities] & 0xff) << 8);
			++idx;
			Ball ball;
			(ball = tableBalls[entityType]).kind = entityType;
			ball.notInLayout = false;
			ball.placementState = 3;
			ball.sprite = new SpriteAnimation(ballAnimationType(entityType), 3, 3 + entityType);
			ball.setPosition(posX << 14, -posY << 14);
			setVectorXY(ball.pos, posX << 14, -posY << 14);
			ball.detached = false;
			ball.refresh();
		}

	}

	public static final boolean isTargetable(Ball ball)
	{
		// Type 1 is the Ball type loadTableObjects gives to kinds 0..15. So this accepts any ball
		// still on the table, except the cue ball.
		if(ball.type == 1 && !ball.detached && ball != cueBall)
			return true;
		return false;
	}

	/**
	 * Scans slots 15 down to 0, marks each live, unowned actor outside the play area in respotMask,
	 * and reports whether any was marked.
	 */
	public static final boolean markBallsOffTable()
	{
		boolean marked = false;
		for(int slot = 15; slot >= 0; slot--)
		{
			Ball ball;
			// In table units the test is x + 2.25 < 9.0, x - 2.25 > 65.0, -y + 2.25 < 9.0 or -y -
			// 2.25 > 118.0. A ball at x = 6.0 (98304) fails the first, since 8.25 < 9.0. Balls
			// already in respotMask, or held by a pocket, are skipped.
			if((respotMask >> slot & 1) == 0 && tableBalls[slot].pottedIn == null && ((ball = tableBalls[slot]).x + 36864 < 147456 || ball.x - 36864 > 1064960 || -ball.y + 36864 < 147456 || -ball.y - 36864 > 1933312))
			{
				if(slot == 0)
				{
					ballInHand = true;
					cueBallPlaced = false;
					// With FLAG_CUE_OFF_TABLE set, the cue ball still goes in hand but is not marked
					// in respotMask.
					if((shotFlags & FLAG_CUE_OFF_TABLE) != 0)
					{
						continue;
					}
				}
				respotMask |= 1 << slot;
				respotPending = true;
				marked = true;
			}
		}
		return marked;
	}

    
    /**
     * Turns the shotFlags from evaluateShotRules into game state in a fixed order: off-table
     * balls, the 9-ball foul count, rack results, re-racks, ball in hand, groups, the black for
     * empty groups, turn passing, the lag, the 9-ball target, bonuses, the break state and the
     * speech queue. Several blocks read breakDone and lagDone before later blocks reassign them,
     * so the order matters.
     */
    public static final void applyShotOutcome()
    {
    	// Captured once, so consecutiveFouls and sideControllers are indexed by the side that was active on
    	// entry.
    	int prevIndex = currentSide;
        // visitsLeft counts down once per shot. When it reaches 0 or below it is reset to 1, or to
        // 2, which gives the incoming side one extra visit.
        visitsLeft--;
        // lagDone still holds the value set by the previous update; it is reassigned further down.
        if ((shotFlags & FLAG_RERACK) == 0 && lagDone && markBallsOffTable())
        {
            // 0x4202 is FLAG_BALL_IN_HAND | FLAG_QUEUE_FIRST_SPEECH | FLAG_TURN_PASSES. Setting
            // wave-cleared here lets the story block below run in this same update.
            shotFlags |= 0x4202;
            ruleSpeechId = 31;
        }
        // Under 9-ball each FLAG_BALL_IN_HAND foul adds to the side's count. With a count of 2,
        // one more foul makes 3 and queues speeches 32 and 38. A foul that is not the third and
        // has no FLAG_CUE_POTTED queues speech 31.
        if ((shotFlags & FLAG_BALL_IN_HAND) != 0 && gameMode == RULES_9BALL)
        {
            ballInHand = true;
            cueBallPlaced = false;
            if (++consecutiveFouls[prevIndex] == 3)
            {
                ruleSpeechId = 32;
                followSpeechId = 38;
                // 0x608 is FLAG_QUEUE_SECOND_SPEECH | FLAG_QUEUE_FIRST_SPEECH | FLAG_RACK_WON. The item bit
                // makes rackResult 2 below and suppresses the strike hints.
                shotFlags |= 0x608;
                shotFlags |= FLAG_QUEUE_FIRST_SPEECH;
                shotFlags |= FLAG_QUEUE_SECOND_SPEECH;
            }
            else
            {
                if ((shotFlags & FLAG_CUE_POTTED) == 0)
                {
                    ruleSpeechId = 31;
                    shotFlags |= FLAG_QUEUE_FIRST_SPEECH;
                }
            }
        }
        else
        {
            consecutiveFouls[prevIndex] = 0;
        }
        if ((shotFlags & FLAG_JUMP_FOUL) != 0)
        {
            isJumpShot = false;
        }
        // These tests run in order, so when several flags are set the last one wins. FLAG_LAG_TIED
        // overrides both rack results, and FLAG_RACK_LOST overrides FLAG_RACK_WON.
        if ((shotFlags & FLAG_RACK_WON) != 0)
        {
            rackResult = 2;
        }
        if ((shotFlags & FLAG_RACK_LOST) != 0)
        {
            rackResult = 3;
        }
        if ((shotFlags & FLAG_LAG_TIED) != 0)
        {
            rackResult = 1;
        }
        // Re-racks when the black went in on the break, or after a jump foul while breakDone is
        // false. The incoming side gets ball in hand with placement open.
        if ((shotFlags & FLAG_BLACK_BREAK_RERACK) != 0 || (!breakDone && (shotFlags & FLAG_JUMP_FOUL) != 0))
        {
            breakDone = false;
            if (gameMode == RULES_UK_8BALL)
            {
                baulkOnly = true;
            }
            ballInHand = true;
            cueBallPlaced = false;
            handPlacementOpen = true;
            // The anchor position is pushed onto Ball.vectorPool because the layout and actor steps
            // may move it. It is restored and popped afterwards, so vectorPoolTop must come back to
            // its entry value.
            int[] pos = Ball.vectorPool[++Ball.vectorPoolTop]; 
            pos[0] = cueBall.x;
            pos[1] = cueBall.y;
            if (gameMode == RULES_US_8BALL)
            {
            	loadLayout(0);
                clearBallGroups();
            }
            else if (gameMode == RULES_UK_8BALL)
            {
            	loadLayout(0);
                setupUkBalls();
            }
            else if (gameMode == RULES_9BALL)
            {
            	loadLayout(1);
                clearBallGroups();
            }
            // The rack is reloaded, jittered and given new sprite sequences. The cue ball then
            // goes back to the saved spot, so only the object balls are re-racked.
            jitterRack();
            animateActors();
            cueBall.setPosition(pos[0], pos[1]);
            Ball.vectorPoolTop--;
        }
        // A potted or off-table cue ball, or any FLAG_BALL_IN_HAND foul, gives ball in hand. UK
        // rules also confine it with baulkOnly, and either cue-ball flag sets bossEngaged.
        if ((shotFlags & FLAG_CUE_POTTED) != 0 || (shotFlags & FLAG_BALL_IN_HAND) != 0)
        {
            if (gameMode == RULES_UK_8BALL)
            {
                baulkOnly = true;
            }
            ballInHand = true;
            cueBallPlaced = false;
            if ((shotFlags & FLAG_CUE_OFF_TABLE) != 0)
            {
                bossEngaged = true;
            }
            if ((shotFlags & FLAG_CUE_POTTED) != 0)
            {
                bossEngaged = true;
            }
        }
        // With FLAG_STRIPE_POTTED and currentSide 0, the call is assignBallGroups(1, 0). That
        // gives side 1 bits 1..7 (254) and side 0 bits 9..15 (65024).
        if ((shotFlags & FLAG_ASSIGN_GROUPS) != 0)
        {
            int from;
            int to;
            if ((shotFlags & FLAG_STRIPE_POTTED) != 0)
            {
                from = 1 - currentSide;
                to = currentSide;
            }
            else
            {
                from = currentSide;
                to = 1 - currentSide;
            }
            assignBallGroups(from, to);
        }
        // After the break in either 8-ball mode, freeA and freeB stay 1 only if no ball still on
        // the table matches that side's word 0. Such a side is moved onto the black, unless the
        // rack ended on this shot.
        if (lagDone && breakDone && (gameMode == RULES_US_8BALL || gameMode == RULES_UK_8BALL))
        {
            int freeA = 1;
            int freeB = 1;
            for (Ball ball = tableObjectList; ball != null; ball = ball.next)
            {
            	boolean isDead = ball.type == 1;
                if (isDead && !ball.detached)
                {
                    // legalBallMasks holds 4 ints per side, so side << 2 picks that side's block.
                    // Shift binds looser than minus, so "1 - currentSide << 2" is (1 -
                    // currentSide) * 4. ball.slot must be 0..31 for the bit test.
                    if ((legalBallMasks[(currentSide << 2) + 0] & 1 << ball.kind) != 0)
                    {
                        freeA = 0;
                    }
                    if ((legalBallMasks[(1 - currentSide << 2) + 0] & 1 << ball.kind) != 0)
                    {
                        freeB = 0;
                    }
                }
            }
            if (freeA != 0 && (shotFlags & FLAG_RACK_WON) == 0 && (shotFlags & FLAG_RACK_LOST) == 0)
            {
                blackNoticePending[currentSide] = true;
                legalBallMasks[(currentSide << 2) + 1] = BLACK_BALL_BIT;
                legalBallMasks[(currentSide << 2) + 0] = BLACK_BALL_BIT;
                sideTargetBalls[currentSide] = 8;
            }
            if (freeB != 0 && (shotFlags & FLAG_RACK_LOST) == 0 && (shotFlags & FLAG_RACK_WON) == 0)
            {
                blackNoticePending[1 - currentSide] = true;
                legalBallMasks[(1 - currentSide << 2) + 1] = BLACK_BALL_BIT;
                legalBallMasks[(1 - currentSide << 2) + 0] = BLACK_BALL_BIT;
                sideTargetBalls[1 - currentSide] = 8;
            }
        }
        if ((shotFlags & FLAG_TURN_PASSES) != 0)
        {
            potStreak = 0;
            // The side changes only when visitsLeft has run out. Under UK rules with lagDone and
            // FLAG_FOUL, visitsLeft becomes 2: the incoming side gets two visits.
            if (visitsLeft <= 0)
            {
                toggleSide();
                if (gameMode == RULES_UK_8BALL && lagDone && (shotFlags & FLAG_FOUL) != 0)
                {
                    visitsLeft = 2;
                }
                else
                {
                    visitsLeft = 1;
                }
            }
        }
        else
        {
            potStreak++;
            if (visitsLeft <= 0)
            {
                visitsLeft = 1;
            }
        }
        // FLAG_LAG_PENDING keeps the lag going for another shot; any other outcome ends it.
        if ((shotFlags & FLAG_LAG_PENDING) != 0)
        {
            lagDone = false;
        }
        else
        {
            lagDone = true;
        }
        // Under 9-ball the lowest ball left becomes the target for both sides. If balls 1 and 2
        // are gone and 3 is lowest, forcedBall becomes 3 and both word 1 entries become 1 << 3 =
        // 8. The masks are rewritten only when the target changed, or when it is 1.
        if ((shotFlags & FLAG_NEW_TARGET_BALL) != 0 && gameMode == RULES_9BALL)
        {
            targetBallShown = true;
            byte prevSide = forcedBall;
            // forcedBall is used as a shift count, so it must be 0..31.
            forcedBall = lowestBallOnTable();
            sideTargetBalls[currentSide] = forcedBall;
            sideTargetBalls[1 - currentSide] = forcedBall;
            if (breakDone)
            {
                if (prevSide != forcedBall || forcedBall == 1)
                {
                    legalBallMasks[(currentSide << 2) + 1] = 1 << forcedBall;
                    legalBallMasks[(1 - currentSide << 2) + 1] = 1 << forcedBall;
                }
            }
            else
            {
                if (prevSide != forcedBall || forcedBall == 1)
                {
                    legalBallMasks[(currentSide << 2) + 1] = 1 << forcedBall;
                    legalBallMasks[(1 - currentSide << 2) + 1] = 1 << forcedBall;
                }
            }
        }
        // Bonuses go only to a side whose sideControllers entry is -1 and that kept the table
        // after a pot: any pot under 9-ball, or an own ball otherwise. The break must be done, the
        // rack not lost, and the shot must not be in the lag (matchStage 1) or a lesson (21).
        if (sideControllers[prevIndex] == -1 && (gameMode == RULES_9BALL || (shotFlags & FLAG_OWN_BALL_POTTED) != 0) && (shotFlags & FLAG_TURN_PASSES) == 0
                && potsThisShot > 0 && breakDone && (shotFlags & FLAG_RACK_LOST) == 0 && matchStage != 1 && matchStage != 21)
        {
            int bonus = 0;
            bonusFound = -1;
            int hintCount = 0;
            if (potsThisShot > 1)
            {
                // Each chain step past the first is worth 500. For example, potsThisShot 4 adds 3
                // to the count and 1500 to the score.
                bonusTable[0][3] += potsThisShot - 1;
                bonusTable[1][3] += (potsThisShot - 1) * 500;
                bonus += potsThisShot - 1;
                hintCount++;
                bonusTexts[0] = GameScreens.messages[7][89] + " X" + potsThisShot;
                bonusBannerPending = true;
            }
            if (potStreak > 1)
            {
                // A dash timer of exactly 2 scores 2 / 200. Longer dashes score 1 / 100, yet still
                // add potStreak - 1 to bonus.
                if (potStreak == 2)
                {
                    bonusTable[0][2] += 2;
                    bonusTable[1][2] += 200;
                }
                else
                {
                    bonusTable[0][2]++;
                    bonusTable[1][2] += 100;
                }
                bonus += potStreak - 1;
                bonusTexts[hintCount++] = GameScreens.messages[7][88] + " x" + potStreak;
                bonusBannerPending = true;
            }
            if (bankPotMade)
            {
                bonusTable[0][0]++;
                bonusTable[1][0] += 100;
                bonus++;
                bonusTexts[hintCount++] = GameScreens.messages[7][86] + "!";
                bonusBannerPending = true;
            }
            if (comboPotMade)
            {
                bonusTable[0][1]++;
                bonusTable[1][1] += 200;
                bonus += 2;
                bonusTexts[hintCount] = GameScreens.messages[7][87] + "!";
                bonusBannerPending = true;
            }
            switch (bonus)
            {
            case 0:
                break;
            default:
                bonusFound = 0;
                break;
            }
            // Whatever the blocks above set, bonusBannerPending ends up true exactly when bonus is
            // non-zero, because bonusFound is 0 only then.
            bonusBannerPending = false;
            if (bonusFound != -1)
            {
                bonusBannerPending = true;
            }
        }
        // Per-shot bonus trackers are cleared here, so the next shot starts from zero whatever the
        // break logic below decides.
        clearHitState();
        // breakDone here is still last update's value. The false-to-true transitions below depend
        // on reading it before it is reassigned.
        if ((shotFlags & FLAG_BREAK_AGAIN) == 0 && (shotFlags & FLAG_RERACK) == 0 && (breakDone || (shotFlags & FLAG_FOUL) == 0))
        {
            if (!breakDone && lagDone && gameMode == RULES_9BALL)
            {
                pushOutOfferPending = true;
            }
            if (!breakDone && lagDone && gameMode == RULES_UK_8BALL)
            {
                colourChoicePending = true;
            }
            breakDone = true;
            if (gameMode == RULES_US_8BALL || gameMode == RULES_9BALL)
            {
                baulkOnly = false;
            }
            if (pushOutActive && gameMode == RULES_9BALL)
            {
                pushOutActive = false;
                pushOutOfferPending = false;
                if ((shotFlags & FLAG_CUE_POTTED) != 0)
                {
                    pushOutReplyPending = false;
                }
                else
                {
                    pushOutReplyPending = true;
                }
            }
        }
        else
        {
            // A failed break leaves breakDone false and gives ball in hand, so the next shot is
            // treated as a break again.
            breakDone = false;
            if (gameMode == RULES_UK_8BALL)
            {
                baulkOnly = true;
            }
            ballInHand = true;
            cueBallPlaced = false;
        }
        if ((shotFlags & FLAG_QUEUE_FIRST_SPEECH) != 0)
        {
            // Pushed last, so ruleSpeechId and followSpeechId hold the final values chosen in this update.
            queueSpeech(ruleSpeechId, 0);
        }
        if ((shotFlags & FLAG_QUEUE_SECOND_SPEECH) != 0)
        {
            queueSpeech(followSpeechId, 0);
        }
    }

    /**
     * Bits of shotFlags. Combined values used elsewhere in this class, such as 0x4202 or 279040,
     * are ORs of these.
     */
    private static final int FLAG_QUEUE_SECOND_SPEECH = 0x400;

	private static final int FLAG_QUEUE_FIRST_SPEECH = 0x200;

	/**
	 * gameMode values; setupLesson's 21 matches none of them.
	 */
	private static final int RULES_UK_8BALL = 1;

	private static final int RULES_9BALL = 2;

	private static final int FLAG_RERACK = 1;

	private static final int FLAG_BREAK_AGAIN = 0x8000;

	private static final int FLAG_ASSIGN_GROUPS = 0x80;

	private static final int FLAG_STRIPE_POTTED = 0x100;

	private static final int FLAG_TURN_PASSES = 2;

	private static final int FLAG_JUMP_FOUL = 0x10000;

	private static final int FLAG_OWN_BALL_POTTED = 0x2000;

	private static final int FLAG_RACK_WON = 8;

	private static final int FLAG_RACK_LOST = 0x10;

	private static final int FLAG_LAG_TIED = 0x20;

	private static final int FLAG_BALL_IN_HAND = 0x4000;

    private static final int RULES_US_8BALL = 0;

    private static final int FLAG_CUE_POTTED = 0x40;

    private static final int FLAG_CUE_OFF_TABLE = 0x1000;

    private static final int FLAG_NEW_TARGET_BALL = 0x20000;

    private static final int FLAG_LAG_PENDING = 0x800;

    /**
     * This is the same bit as FLAG_RERACK. While it is set, update skips its first block.
     */
    private static final int FLAG_BLACK_BREAK_RERACK = 0x01;

    /**
     * Bit 8, the black's kind. A side whose words 0 and 1 hold only this bit is playing for the
     * black.
     */
    private static final int BLACK_BALL_BIT = 0x100;

    private static final int FLAG_FOUL = 0x40000;


    // Counts set bits of cushionContactMask, or under UK rules the balls not below the third pocket
    public static final int countBreakBalls()
    {
        int count = 0;
        // 17 iterations. Bit 16 is counted only from cushionContactMask outside UK rules, and the bit <
        // 16 guard keeps tableBalls, which has 16 entries, in range.
        for (int bit = 0; bit <= 16; bit++)
        {
            // Outside UK rules this counts distinct kinds that touched a cushion; after
            // cushionContactMask |= 1048575, every bit 0..16 is set and the count is 17. Under UK
            // rules it counts balls whose world y is at most pockets[2].y, that is, whose resource
            // y is at least the pocket's.
            if ((cushionContactMask >> bit & 1) != 0 && gameMode != RULES_UK_8BALL)
            {
                count++;
            }
            else if (bit < 16 && gameMode == RULES_UK_8BALL && tableBalls[bit].y <= pockets[2].y)
            {
                count++;
            }
        }
        return count;
    }


    /**
     * The black went down on the break: a re-rack and speech 30. Outside UK rules it also queues
     * speech 37 and sets FLAG_TURN_PASSES, so applyShotOutcome counts visitsLeft down.
     */
    public static final void blackPottedOnBreak()
    {
        // enterRuleState(-1) ends the rule pass, so no later contacts of this shot are judged.
        shotFlags |= FLAG_BLACK_BREAK_RERACK;
        shotFlags |= FLAG_QUEUE_FIRST_SPEECH;
        ruleSpeechId = 30;
        if (gameMode != RULES_UK_8BALL)
        {
            shotFlags |= FLAG_QUEUE_SECOND_SPEECH;
            followSpeechId = 37;
            shotFlags |= FLAG_TURN_PASSES;
        }
        enterRuleState(-1);
    }


    public static final void checkJumpFoul()
    {
        // Under UK rules a jump shot is a foul. Along with the flags, speech 31 is queued through
        // FLAG_QUEUE_FIRST_SPEECH.
        if (gameMode == RULES_UK_8BALL && isJumpShot)
        {
            // This takes back a pending extra visit, so the side changes one shot sooner.
            if (visitsLeft == 2)
            {
                visitsLeft--;
            }
            // 0x50242 is FLAG_FOUL | FLAG_JUMP_FOUL | FLAG_QUEUE_FIRST_SPEECH | FLAG_CUE_POTTED |
            // FLAG_TURN_PASSES.
            shotFlags |= 0x50242;
            ruleSpeechId = 31;
        }
    }



    /**
     * Runs one step of the given input state: {@code pressed == 1} processes the
     * current input, {@code pressed == 0} resets the state's counters and flags.
     */
    public static final void runRuleState(int action, int pressed) {
        // Each case label is one input state. The values passed to enterRuleState here (1 to 25) are
        // themselves labels of this switch; -1 is not. Arrow cases never fall through, while the
        // older inner switches rely on their break statements.
        switch (action) {
            // Entering state 0 (pressed 0) rewinds the contact list and clears shotFlags, so every
            // judging pass starts from the first recorded contact.
            case 0: {
                if (pressed == 1) {
                    // This state only picks the next state. matchStage 1 gives 22, 21 gives 21, and
                    // 2 depends on gameMode. Any other value pushes nothing.
                    switch (matchStage) {
                        case 1:
                            enterRuleState(22);
                            break;
                        case 2:
                            switch (gameMode) {
                                case 0:
                                    // gameModes 0 and 1 choose the same way: 1 while breakDone is
                                    // off, then 6 if tableOpen, else 11.
                                    if (!breakDone) {
                                        enterRuleState(1);
                                        break;
                                    }
                                    if (tableOpen) {
                                        enterRuleState(6);
                                        break;
                                    }
                                    enterRuleState(11);
                                    break;
                                case 1:
                                    if (!breakDone) {
                                        enterRuleState(1);
                                        break;
                                    }
                                    if (tableOpen) {
                                        enterRuleState(6);
                                        break;
                                    }
                                    enterRuleState(11);
                                    break;
                                case 2:
                                    enterRuleState(23);
                                    break;
                                default:
                                    enterRuleState(22);
                                    break;
                            }
                            break;
                        case 21:
                            enterRuleState(21);
                            break;
                        default:
                            break;
                    }
                }
                if (pressed == 0) {
                    contactCursor = 0;
                    shotFlags = 0;
                }
                break;
            }
            // Break state. It counts cushion contacts and notes whether an object ball was hit. A
            // pot moves on to state 2 (object ball) or 3 (cue ball), or calls blackPottedOnBreak,
            // and a type-128 contact moves to state 4.
            case 1: {
                if (pressed == 1) {
                    if (gameMode == RULES_UK_8BALL && isJumpShot) {
                        if (visitsLeft == 2) {
                            visitsLeft--;
                        }
                        // 329218 is 0x50602: FLAG_FOUL, FLAG_JUMP_FOUL, both speech bits and
                        // FLAG_TURN_PASSES.
                        shotFlags |= 329218;
                        ruleSpeechId = 31;
                        followSpeechId = 35;
                    }
                    // The list is used up. A break that sent fewer than 2 balls (UK) or 4 balls
                    // (other rules) to a cushion is a foul break. With an object ball hit it
                    // re-racks (FLAG_RERACK); without one, FLAG_BREAK_AGAIN keeps breakDone false.
                    if (collisionPair == null) {
                        int count = GameCanvas.countBreakBalls();
                        if (gameMode == RULES_UK_8BALL) {
                            if (count < 2) {
                                if (objectBallHit) {
                                    shotFlags |= 1;
                                } else {
                                    shotFlags |= FLAG_BREAK_AGAIN;
                                }
                                // 263680 is 0x40600, which is FLAG_FOUL plus both speech bits. The
                                // 1536 below is 0x600, the speech bits alone.
                                shotFlags |= 263680;
                                ruleSpeechId = 29;
                                followSpeechId = 35;
                                if (visitsLeft == 2) {
                                    visitsLeft--;
                                }
                            }
                        } else if (count < 4) {
                            if (objectBallHit) {
                                shotFlags |= 1;
                            } else {
                                shotFlags |= FLAG_BREAK_AGAIN;
                            }
                            shotFlags |= 1536;
                            ruleSpeechId = 29;
                            followSpeechId = 35;
                        }
                        // FLAG_TURN_PASSES is set whatever the count, so the turn passes after any
                        // break that ends in this state.
                        shotFlags |= FLAG_TURN_PASSES;
                        enterRuleState(-1);
                    } else {
                        // 0x78 covers bits 8, 16, 32 and 64. Any collisionType containing one of
                        // them counts as a hit before the specific values 1, 2 and 128 are tested.
                        if ((collisionType & 0x78) != 0) {
                            if (gameMode == RULES_UK_8BALL) {
                                // In gameMode 1 the mask fills from bit 0 as a run regardless of
                                // collisionBall, so three hits leave 0b111. Other modes set the
                                // bit at collisionBall instead.
                                cushionContactMask <<= 1;
                                cushionContactMask |= 1;
                            } else {
                                // Java masks shift counts to five bits, so a collisionBall of 32
                                // sets bit 0 again.
                                cushionContactMask |= 1 << collisionBall;
                            }
                        }
                        // Type 2 is a pocket contact, because loadTableObjects makes pockets as
                        // type-2 Balls. The cue ball (kind 0) goes to state 3, and the black
                        // outside 9-ball calls blackPottedOnBreak. Any other ball fills bits 0..19
                        // of cushionContactMask, which makes the break count pass, and moves to
                        // state 2.
                        if (collisionType == 2) {
                            if (collisionBall == 0) {
                                if (visitsLeft == 2) {
                                    visitsLeft--;
                                }
                                enterRuleState(3);
                            } else if (gameMode != RULES_9BALL && collisionBall == 8) {
                                GameCanvas.blackPottedOnBreak();
                            } else {
                                cushionContactMask |= 1048575;
                                enterRuleState(2);
                            }
                        } else if (collisionType == 128) {
                            if (visitsLeft == 2) {
                                visitsLeft--;
                            }
                            enterRuleState(4);
                        } else if (collisionType == 1) {
                            if (gameMode == RULES_9BALL) {
                                if (!objectBallHit) {
                                    objectBallHit = true;
                                    firstHitBall = collisionBall;
                                    // An index of 0 stands for collisionOtherBall. States 6, 11 and 23
                                    // substitute it the same way.
                                    if (firstHitBall == 0) {
                                        firstHitBall = collisionOtherBall;
                                    }
                                    // wrongBallFirst is true only when the chosen index equals
                                    // forcedBall. The objectBallHit guard means only the first press
                                    // while objectBallHit is false picks the index.
                                    wrongBallFirst = firstHitBall == forcedBall;
                                }
                            } else {
                                objectBallHit = true;
                            }
                        }
                    }
                }
                // Entry presets FLAG_OWN_BALL_POTTED and clears the hit flag and the cushion
                // record for the break.
                if (pressed == 0) {
                    shotFlags |= FLAG_OWN_BALL_POTTED;
                    objectBallHit = false;
                    cushionContactMask = 0;
                }
                break;
            }
            // An object ball went down on the break. 1539 is 0x603: both speech bits,
            // FLAG_TURN_PASSES and FLAG_RERACK. Under 9-ball a valid break instead asks for a new
            // target through FLAG_NEW_TARGET_BALL.
            case 2: {
                if (pressed == 1) {
                    if (collisionPair == null) {
                        if (countBreakBalls() < 4 && gameMode != RULES_UK_8BALL) {
                            shotFlags |= 1539;
                            ruleSpeechId = 29;
                            followSpeechId = 35;
                        } else if (gameMode == RULES_9BALL) {
                            shotFlags |= FLAG_NEW_TARGET_BALL;
                        }
                        enterRuleState(-1);
                    } else {
                        if ((collisionType & 0x78) != 0) {
                            if (gameMode == RULES_UK_8BALL) {
                                cushionContactMask <<= 1;
                                cushionContactMask |= 1;
                            } else {
                                cushionContactMask |= 1 << collisionBall;
                            }
                        }
                        if (collisionType == 2) {
                            if (collisionBall == 0) {
                                if (visitsLeft == 2) {
                                    visitsLeft--;
                                }
                                enterRuleState(3);
                            } else if (gameMode != RULES_9BALL && collisionBall == 8) {
                                GameCanvas.blackPottedOnBreak();
                            } else {
                                cushionContactMask |= 1048575;
                            }
                        }
                    }
                }
                break;
            }
            // The cue ball went down on the break. 263747 is 0x40643 (FLAG_FOUL, speech bits,
            // FLAG_CUE_POTTED, FLAG_TURN_PASSES, FLAG_RERACK), 1603 is 0x643, and 66 is 0x42,
            // FLAG_CUE_POTTED with FLAG_TURN_PASSES.
            case 3: {
                if (pressed == 1) {
                    if (collisionPair == null) {
                        int count = GameCanvas.countBreakBalls();
                        if (gameMode == RULES_UK_8BALL) {
                            if (count < 2) {
                                shotFlags |= 263747;
                                ruleSpeechId = 29;
                                followSpeechId = 35;
                            } else {
                                shotFlags |= 66;
                            }
                        } else if (count < 4) {
                            ruleSpeechId = 29;
                            followSpeechId = 35;
                            shotFlags |= 1603;
                        } else {
                            shotFlags |= 66;
                        }
                        enterRuleState(-1);
                    } else {
                        if ((collisionType & 0x78) != 0) {
                            if (gameMode == RULES_UK_8BALL) {
                                cushionContactMask <<= 1;
                                cushionContactMask |= 1;
                            } else {
                                cushionContactMask |= 1 << collisionBall;
                            }
                        }
                        if (collisionType == 2) {
                            if (collisionBall == 8) {
                                GameCanvas.blackPottedOnBreak();
                            } else if (collisionBall != 0) {
                                cushionContactMask |= 1048575;
                            }
                        }
                    }
                }
                break;
            }
            // 5699 is 0x1643: FLAG_CUE_OFF_TABLE, both speech bits, FLAG_CUE_POTTED,
            // FLAG_TURN_PASSES and FLAG_RERACK, with speeches 28 and 33. Before the list ends,
            // only the black going into a pocket can end this state.
            case 4: {
                if (pressed == 1) {
                    if (collisionPair == null) {
                        shotFlags |= 5699;
                        ruleSpeechId = 28;
                        followSpeechId = 33;
                        enterRuleState(-1);
                    } else if (collisionType == 2 && collisionBall == 8) {
                        GameCanvas.blackPottedOnBreak();
                    }
                }
                break;
            }
            // Open table after the break. The first ball potted decides the groups through
            // FLAG_ASSIGN_GROUPS and FLAG_STRIPE_POTTED, the black loses the rack, and the cue
            // ball moves the state to 8 (pocketed) or 9 (type 128).
            case 6: {
                if (pressed == 1) {
                    GameCanvas.checkJumpFoul();
                    if (collisionPair == null) {
                        // 278528 is 0x44000 (FLAG_FOUL | FLAG_BALL_IN_HAND). 279040 is 0x44200,
                        // the same plus FLAG_QUEUE_FIRST_SPEECH, used when cushionContactMask is
                        // still 0 on the last shot of a visit.
                        if (gameMode == RULES_UK_8BALL && (shotFlags & FLAG_FOUL) != 0) {
                            shotFlags |= 278528;
                        }
                        if (cushionContactMask == 0 && visitsLeft == 1) {
                            shotFlags |= 279040;
                            ruleSpeechId = 31;
                        }
                        shotFlags |= FLAG_TURN_PASSES;
                        enterRuleState(-1);
                    } else {
                        if ((collisionType & 0x78) != 0) {
                            cushionContactMask |= 1 << collisionBall;
                        }
                        if (collisionType == 2) {
                            if (collisionBall == 0) {
                                if (visitsLeft == 2) {
                                    visitsLeft--;
                                }
                                enterRuleState(8);
                            } else if (collisionBall == 8) {
                                shotFlags |= FLAG_RACK_LOST;
                                enterRuleState(-1);
                            } else {
                                if (gameMode == RULES_US_8BALL) {
                                    // 65024 is 0xFE00, bits 9 to 15. Only a collisionBall in that
                                    // range adds flag 256.
                                    if (((1 << collisionBall) & 65024) != 0) {
                                        shotFlags |= FLAG_STRIPE_POTTED;
                                    }
                                } else if (((1 << collisionBall) & 65024) != 0) {
                                    shotFlags |= FLAG_STRIPE_POTTED;
                                }
                                shotFlags |= FLAG_ASSIGN_GROUPS;
                                enterRuleState(7);
                            }
                        } else if (collisionType == 128 && collisionBall == 0) {
                            if (visitsLeft == 2) {
                                visitsLeft--;
                            }
                            enterRuleState(9);
                        } else if (collisionType == 1) {
                            // A target of 0 with collisionOtherBall 8, or a target of 8 with collisionOtherBall
                            // 0, takes this path instead of choosing an index. It pushes 7 only in
                            // gameModes 0 and 1.
                            if ((collisionBall == 0 && collisionOtherBall == 8) || (collisionBall == 8 && collisionOtherBall == 0)) {
                                if (!objectBallHit) {
                                    objectBallHit = true;
                                    if (gameMode == RULES_US_8BALL || gameMode == RULES_UK_8BALL) {
                                        wrongBallFirst = true;
                                        shotFlags |= FLAG_BALL_IN_HAND;
                                        enterRuleState(7);
                                    }
                                }
                            } else if (!objectBallHit) {
                                cushionContactMask = 0;
                                objectBallHit = true;
                                firstHitBall = collisionBall;
                                if (firstHitBall == 0) {
                                    firstHitBall = collisionOtherBall;
                                }
                            }
                        }
                    }
                }
                if (pressed == 0) {
                    cushionContactMask = 0;
                    shotFlags |= FLAG_OWN_BALL_POTTED;
                    objectBallHit = false;
                    // 65278 is 0xFEFE, which sets every bit from 1 to 15 except 8. Bits 0 and 8
                    // stay clear, and state 11 handles collisionBall 0 and 8 on their own before
                    // it reads this word.
                    legalBallMasks[(currentSide * 4) + 0] = 65278;
                }
                break;
            }
            // Groups were just chosen by a pot. -129 is ~0x80 and drops FLAG_ASSIGN_GROUPS again
            // when the shot turns into a foul. 279042 is 0x44202.
            case 7: {
                if (pressed == 1) {
                    GameCanvas.checkJumpFoul();
                    if (collisionPair == null) {
                        if (wrongBallFirst && visitsLeft == 1) {
                            shotFlags &= -129;
                            shotFlags |= 279042;
                            ruleSpeechId = 31;
                        }
                        enterRuleState(-1);
                    } else if (collisionType == 2) {
                        if (collisionBall == 0) {
                            shotFlags &= -129;
                            shotFlags |= FLAG_TURN_PASSES;
                            if (visitsLeft == 2) {
                                visitsLeft--;
                            }
                            enterRuleState(8);
                        } else if (collisionBall == 8) {
                            shotFlags |= FLAG_RACK_LOST;
                            enterRuleState(-1);
                        }
                    }
                }
                break;
            }
            // Cue ball potted on an open table. 262210 is 0x40042 (FLAG_FOUL, FLAG_CUE_POTTED,
            // FLAG_TURN_PASSES). Only the black going in can change the result first.
            case 8: {
                if (pressed == 1) {
                    if (collisionPair == null) {
                        shotFlags |= 262210;
                        enterRuleState(-1);
                    } else if (collisionType == 2 && collisionBall == 8) {
                        shotFlags |= FLAG_RACK_LOST;
                        enterRuleState(-1);
                    }
                }
                break;
            }
            // 267842 is 0x41642: FLAG_FOUL, FLAG_CUE_OFF_TABLE, both speech bits, FLAG_CUE_POTTED
            // and FLAG_TURN_PASSES.
            case 9: {
                if (pressed == 1) {
                    if (collisionPair == null) {
                        shotFlags |= 267842;
                        ruleSpeechId = 28;
                        followSpeechId = 33;
                        enterRuleState(-1);
                    } else if (collisionType == 2 && collisionBall == 8) {
                        shotFlags |= FLAG_RACK_LOST;
                        enterRuleState(-1);
                    }
                }
                break;
            }
            // Groups are assigned. Each pot is sorted into cue ball (state 14), black (13), own
            // ball (12) or other ball (17), and the first ball contact is checked against word 1.
            case 11: {
                if (pressed == 1) {
                    GameCanvas.checkJumpFoul();
                    if (collisionPair == null) {
                        if (gameMode == RULES_UK_8BALL && (shotFlags & FLAG_FOUL) != 0) {
                            shotFlags |= 278528;
                        }
                        // On the last shot of a visit, hitting no ball, or hitting one with no
                        // cushion contact and no pot, is a foul (279040) that queues speech 31.
                        if (visitsLeft == 1) {
                            if (!objectBallHit) {
                                shotFlags |= 279040;
                                ruleSpeechId = 31;
                            } else if (cushionContactMask == 0 && pottedBallMask == 0) {
                                shotFlags |= 279040;
                                ruleSpeechId = 31;
                            }
                        }
                        shotFlags |= FLAG_TURN_PASSES;
                        enterRuleState(-1);
                    } else {
                        if ((collisionType & 0x78) != 0) {
                            cushionContactMask |= 1 << collisionBall;
                        }
                        if (collisionType == 2) {
                            pottedBallMask |= 1 << collisionBall;
                            if (collisionBall == 0) {
                                if (visitsLeft == 2) {
                                    visitsLeft--;
                                }
                                enterRuleState(14);
                            } else if (collisionBall == 8) {
                                enterRuleState(13);
                            } else if ((legalBallMasks[(currentSide * 4) + 0] & (1 << collisionBall)) != 0) {
                                shotFlags |= FLAG_OWN_BALL_POTTED;
                                enterRuleState(12);
                            } else {
                                enterRuleState(17);
                            }
                        } else if (collisionType == 128 && collisionBall == 0) {
                            if (visitsLeft == 2) {
                                visitsLeft--;
                            }
                            enterRuleState(15);
                        } else if (collisionType == 1 && !objectBallHit) {
                            cushionContactMask = 0;
                            objectBallHit = true;
                            firstHitBall = collisionBall;
                            if (firstHitBall == 0) {
                                firstHitBall = collisionOtherBall;
                            }
                            // slotFree is true when firstHitBall's bit is clear in the second word
                            // of this side's legalBallMasks row.
                            boolean slotFree = (legalBallMasks[(currentSide * 4) + 1] & (1 << firstHitBall)) == 0;
                            wrongBallFirst = slotFree;
                            if (slotFree && (visitsLeft == 1 || gameMode == RULES_US_8BALL)) {
                                shotFlags |= 279040;
                                ruleSpeechId = 31;
                                shotFlags |= FLAG_TURN_PASSES;
                            }
                        }
                    }
                }
                if (pressed == 0) {
                    cushionContactMask = 0;
                    pottedBallMask = 0;
                    objectBallHit = false;
                }
                break;
            }
            // An own ball went down. A wrong first contact still makes it a foul on the last shot
            // of the visit, and the cue ball or the black can follow.
            case 12: {
                if (pressed == 1) {
                    GameCanvas.checkJumpFoul();
                    if (collisionPair == null) {
                        if (wrongBallFirst) {
                            if (visitsLeft == 1) {
                                shotFlags |= 279040;
                                ruleSpeechId = 31;
                            }
                            shotFlags |= FLAG_TURN_PASSES;
                        }
                        enterRuleState(-1);
                    } else {
                        if ((collisionType & 0x78) != 0) {
                            cushionContactMask |= 1 << collisionBall;
                        }
                        if (collisionType == 2) {
                            pottedBallMask |= 1 << collisionBall;
                            if (collisionBall == 0) {
                                if (visitsLeft == 2) {
                                    visitsLeft--;
                                }
                                enterRuleState(14);
                            } else if (collisionBall == 8) {
                                shotFlags |= FLAG_RACK_LOST;
                                enterRuleState(-1);
                            }
                        }
                    }
                }
                break;
            }
            // Entry replaces every flag with FLAG_OWN_BALL_POTTED (8192), so whatever states 11
            // and 12 set is dropped once the black goes in.
            case 13: {
                if (pressed == 1) {
                    if (collisionPair == null) {
                        for (Ball sprite = tableObjectList; sprite != null; sprite = sprite.next) {
                            // The first actor that passes ends the call with flag 16. The cursor
                            // sprite itself never qualifies. With wrongBallFirst set, any targetable
                            // actor passes regardless of its slot bit. If no actor passes, flag 8
                            // is set instead.
                            if (GameCanvas.isTargetable(sprite) && sprite != eightBall && (((legalBallMasks[(currentSide * 4) + 0] & (1 << sprite.kind)) != 0) || wrongBallFirst)) {
                                shotFlags |= FLAG_RACK_LOST;
                                enterRuleState(-1);
                                return;
                            }
                        }
                        shotFlags |= FLAG_RACK_WON;
                        enterRuleState(-1);
                    } else if (collisionType == 2 && collisionBall == 0) {
                        shotFlags |= FLAG_RACK_LOST;
                        enterRuleState(-1);
                    }
                }
                if (pressed == 0) {
                    shotFlags = 8192;
                }
                break;
            }
            // Cue ball potted with groups set. If the black follows, -513, -1025 and -3 clear
            // FLAG_QUEUE_FIRST_SPEECH, FLAG_QUEUE_SECOND_SPEECH and FLAG_TURN_PASSES, leaving a
            // plain rack loss.
            case 14: {
                if (pressed == 1) {
                    if (collisionPair == null) {
                        shotFlags |= 262210;
                        enterRuleState(-1);
                    } else if (collisionType == 2) {
                        if (collisionBall == 8) {
                            shotFlags |= FLAG_RACK_LOST;
                            shotFlags &= -513;
                            shotFlags &= -1025;
                            shotFlags &= -3;
                            enterRuleState(-1);
                        } else if ((legalBallMasks[(currentSide * 4) + 0] & (1 << collisionBall)) != 0) {
                            shotFlags |= FLAG_OWN_BALL_POTTED;
                        }
                    }
                }
                break;
            }
            // The cue ball had a type-128 contact with groups set. An own ball potted afterwards
            // adds FLAG_OWN_BALL_POTTED, and the black loses the rack.
            case 15: {
                if (pressed == 1) {
                    if (collisionPair == null) {
                        shotFlags |= 267842;
                        ruleSpeechId = 28;
                        followSpeechId = 33;
                        enterRuleState(-1);
                    } else if (collisionType == 2 && (legalBallMasks[(currentSide * 4) + 0] & (1 << collisionBall)) != 0) {
                        shotFlags |= FLAG_OWN_BALL_POTTED;
                    } else if (collisionType == 2 && collisionBall == 8) {
                        shotFlags |= FLAG_RACK_LOST;
                        enterRuleState(-1);
                    }
                }
                break;
            }
            // A ball outside word 0 went in first. If the black follows, the rack is won only if
            // word 0 holds BLACK_BALL_BIT, meaning the side was already on the black.
            case 17: {
                if (pressed == 1) {
                    if (collisionPair == null) {
                        shotFlags |= FLAG_TURN_PASSES;
                        enterRuleState(-1);
                    } else {
                        if ((collisionType & 0x78) != 0) {
                            cushionContactMask |= 1 << collisionBall;
                        }
                        if (collisionType == 2) {
                            if (collisionBall == 0) {
                                if (visitsLeft == 2) {
                                    visitsLeft--;
                                }
                                enterRuleState(14);
                            } else if (collisionBall == 8) {
                                if ((legalBallMasks[(currentSide * 4) + 0] & (1 << collisionBall)) != 0) {
                                    shotFlags |= FLAG_RACK_WON;
                                } else {
                                    shotFlags |= FLAG_RACK_LOST;
                                }
                                enterRuleState(-1);
                            } else {
                                shotFlags |= FLAG_OWN_BALL_POTTED;
                                if ((legalBallMasks[(currentSide * 4) + 0] & (1 << collisionBall)) != 0 && gameMode == RULES_UK_8BALL) {
                                    enterRuleState(12);
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Lessons. A contact that breaks the lesson's pattern loses (FLAG_RACK_LOST, which
            // becomes rackResult 3). Reaching the end wins if ball 3, and in lesson 1 also ball 1,
            // is detached.
            case 21: {
                if (pressed == 1) {
                    if (collisionPair == null) {
                        // tableBalls[3], and in level 1 also tableBalls[1], must already be filled,
                        // because the array starts as 16 nulls.
                        if (!tableBalls[3].detached || (currentLesson == 1 && !tableBalls[1].detached)) {
                            shotFlags |= FLAG_RACK_LOST;
                        } else {
                            shotFlags |= FLAG_RACK_WON;
                        }
                        enterRuleState(-1);
                    } else {
                        // Contact type 256 loses outside lesson 2. A first ball contact other than
                        // ball 3 (or ball 1 in lesson 1) loses in every lesson but 2. Lesson 2
                        // loses on any contact while isJumpShot is false.
                        if (currentLesson != 2 && collisionType == 256) {
                            shotFlags |= FLAG_RACK_LOST;
                            enterRuleState(-1);
                        } else {
                            if (((currentLesson == 1 && collisionBall != 1) || (currentLesson != 2 && currentLesson != 1)) && collisionType == 1 && collisionBall != 3 && !objectBallHit) {
                                shotFlags |= FLAG_RACK_LOST;
                                enterRuleState(-1);
                            } else if (currentLesson == 2 && !isJumpShot) {
                                isJumpShot = false;
                                shotFlags |= FLAG_RACK_LOST;
                                enterRuleState(-1);
                            } else if (collisionType == 2 && collisionBall == 0) {
                                shotFlags |= FLAG_RACK_LOST;
                                enterRuleState(-1);
                            } else if (collisionType == 128 && collisionBall == 0) {
                                shotFlags |= FLAG_RACK_LOST;
                                enterRuleState(-1);
                            } else if (collisionType == 1) {
                                objectBallHit = true;
                            }
                        }
                    }
                }
                if (pressed == 0) {
                    wrongBallFirst = false;
                    objectBallHit = false;
                    shotFlags = 0;
                    shotFlags |= FLAG_OWN_BALL_POTTED;
                }
                break;
            }
            // Lag. 1546 is 0x60A (speech bits, FLAG_RACK_WON, FLAG_TURN_PASSES), 1544 is 0x608
            // with no turn pass, and 3618 is 0xE22, a tie with FLAG_LAG_TIED and FLAG_LAG_PENDING.
            // -2049 clears FLAG_LAG_PENDING. A first lag sets 2050, FLAG_LAG_PENDING with
            // FLAG_TURN_PASSES, so the other side lags next.
            case 22: {
                if (pressed == 1) {
                    if (collisionPair == null) {
                        // Only a lagCushionHits of 1 to 3 reaches the directional branch; 0, or 4 and
                        // more, gets the fixed result. lagCushionHits grows by one per hit below and
                        // resets on pressed == 0.
                        if (lagCushionHits < 1 || lagCushionHits >= 4) {
                            shotFlags |= 1546;
                            ruleSpeechId = 41;
                            followSpeechId = 44;
                            shotFlags &= -2049;
                            enterRuleState(-1);
                        } else {
                            if (secondLagPlaced) {
                                shotFlags &= -2049;
                                // eightBall and cueBall must both be set whenever
                                // secondLagPlaced is true. Equal x positions use a frame range shifted
                                // by one, 40 to 43 instead of 39 to 42.
                                if (eightBall.x > cueBall.x) {
                                    shotFlags |= 1546;
                                    ruleSpeechId = 39;
                                    followSpeechId = 42;
                                } else if (eightBall.x < cueBall.x) {
                                    shotFlags |= 1544;
                                    ruleSpeechId = 39;
                                    followSpeechId = 42;
                                } else {
                                    shotFlags |= 3618;
                                    ruleSpeechId = 40;
                                    followSpeechId = 43;
                                }
                            } else {
                                shotFlags |= 2050;
                            }
                            enterRuleState(-1);
                        }
                    } else if ((collisionType & 0x78) != 0 && collisionBall == 0) {
                        lagCushionHits++;
                    }
                }
                if (pressed == 0) {
                    lagCushionHits = 0;
                    shotFlags |= FLAG_OWN_BALL_POTTED;
                }
                break;
            }
            // 9-ball. 16896 is 0x4200 (FLAG_BALL_IN_HAND with speech). 49666 (0xC202) and 33346
            // (0x8242) both carry FLAG_BREAK_AGAIN for a failed break. 4608 is 0x1200,
            // FLAG_CUE_OFF_TABLE with speech.
            case 23: {
                if (pressed == 1) {
                    if (breakDone) {
                        if (collisionPair == null) {
                            if (!pushOutActive) {
                                shotFlags |= 16896;
                                ruleSpeechId = 31;
                            }
                            shotFlags |= FLAG_TURN_PASSES;
                            enterRuleState(-1);
                            // These returns end state 23 early. The collisionType == 1 handling
                            // below runs only when activeSet is non-null and none of the earlier
                            // branches matched.
                            return;
                        } else if (collisionType == 2 && collisionBall == 0) {
                            shotFlags |= FLAG_CUE_POTTED;
                            enterRuleState(25);
                            return;
                        } else if (collisionType == 128 && collisionBall == 0) {
                            ruleSpeechId = 28;
                            shotFlags |= 4608;
                            enterRuleState(25);
                            return;
                        }
                    } else if (collisionPair == null) {
                        shotFlags |= 49666;
                        ruleSpeechId = 31;
                        enterRuleState(-1);
                        return;
                    } else if (collisionBall == 0 && (collisionType == 2 || collisionType == 128)) {
                        ruleSpeechId = 29;
                        shotFlags |= 33346;
                        enterRuleState(-1);
                        return;
                    }
                    if (collisionType == 1) {
                        if (collisionBall == 0) {
                            firstHitBall = collisionOtherBall;
                        } else {
                            firstHitBall = collisionBall;
                        }
                        // When pushOutActive this always pushes 24. Otherwise it pushes 24 only when
                        // the chosen index is forcedBall, and 25 for any other index.
                        if (pushOutActive || firstHitBall == forcedBall) {
                            enterRuleState(24);
                        } else {
                            enterRuleState(25);
                        }
                    } else if (collisionType == 2 && collisionBall == 9 && pushOutActive) {
                        respotMask |= 1 << collisionBall;
                        respotPending = true;
                    }
                }
                if (pressed == 0) {
                    respotMask = 0;
                }
                break;
            }
            // Legal first contact on the target. Entry presets a foul (16898, 0x4202). -17921 is
            // ~0x4600 and removes FLAG_BALL_IN_HAND and both speech bits once a cushion is touched
            // or a ball is potted, which undoes that preset.
            case 24: {
                if (pressed == 1) {
                    if (collisionPair == null) {
                        if (respotMask == 0) {
                            if (!breakDone) {
                                int bits = 0;
                                // This counts the set bits 0 to 16 of cushionContactMask, 17 positions in
                                // all. Higher bits are ignored, so after cushionContactMask |= 1048575 the
                                // count is 17. A mask of 0b1011 counts 3, which is below the
                                // threshold of 4.
                                for (int i = 0; i <= 16; i++) {
                                    bits += (cushionContactMask >> i) & 1;
                                }
                                if (bits < 4) {
                                    shotFlags |= 49666;
                                    ruleSpeechId = 31;
                                    enterRuleState(-1);
                                } else {
                                    shotFlags &= -17921;
                                    shotFlags |= FLAG_TURN_PASSES;
                                    enterRuleState(-1);
                                }
                            } else {
                                if (cushionContactMask == 0 && !pushOutActive) {
                                    shotFlags |= 16896;
                                    ruleSpeechId = 31;
                                } else {
                                    shotFlags &= -17921;
                                }
                                shotFlags |= FLAG_TURN_PASSES;
                                enterRuleState(-1);
                            }
                            return;
                        } else if (((respotMask >> 9) & 1) != 0) {
                            if (!pushOutActive) {
                                shotFlags |= FLAG_RACK_WON;
                                shotFlags &= -3;
                            } else {
                                respotPending = true;
                            }
                        } else {
                            if (((respotMask >> forcedBall) & 1) != 0) {
                                shotFlags |= FLAG_NEW_TARGET_BALL;
                            }
                            respotMask = 0;
                            if (!pushOutActive) {
                                shotFlags &= -3;
                            }
                        }
                        shotFlags &= -17921;
                        enterRuleState(-1);
                    } else if (collisionType == 2 && collisionBall == 0) {
                        shotFlags |= FLAG_CUE_POTTED;
                        enterRuleState(25);
                    } else if (collisionType == 2 && collisionBall != 0) {
                        respotMask |= 1 << collisionBall;
                    } else if ((collisionType & 0x78) != 0) {
                        cushionContactMask |= 1 << collisionBall;
                        shotFlags &= -17921;
                    }
                }
                if (pressed == 0) {
                    cushionContactMask = 0;
                    ruleSpeechId = 31;
                    // After the reset, ruleSpeechId is 31 and flags gain 16898, which is bits 16384,
                    // 512 and 2.
                    shotFlags |= 16898;
                }
                break;
            }
            // Foul first contact or cue ball potted under 9-ball. Entry presets FLAG_BALL_IN_HAND,
            // and pots are still tracked so that a 9 is respotted or a new target is chosen.
            case 25: {
                if (pressed == 1) {
                    if (collisionPair == null) {
                        if (respotMask == 0) {
                            if (!breakDone) {
                                shotFlags |= FLAG_BREAK_AGAIN;
                            }
                            shotFlags |= FLAG_TURN_PASSES;
                        } else if (((respotMask >> 9) & 1) != 0) {
                            respotPending = true;
                            shotFlags |= FLAG_TURN_PASSES;
                            shotFlags &= -1025;
                        } else {
                            // Here breakDone being off also sets 131072, even when the forcedBall
                            // bit is clear.
                            if (((respotMask >> forcedBall) & 1) != 0 || !breakDone) {
                                shotFlags |= FLAG_NEW_TARGET_BALL;
                            }
                            respotMask = 0;
                            shotFlags |= FLAG_TURN_PASSES;
                        }
                        enterRuleState(-1);
                    } else if (collisionType == 2 && collisionBall != 0) {
                        respotMask |= 1 << collisionBall;
                    }
                }
                if (pressed == 0) {
                    shotFlags |= FLAG_BALL_IN_HAND;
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
    public static final void loadCpuSkills() {
        byte[] data = GameScreens.readResourceBytes(1, 0);
        int pos = 0;
        cpuSkills = new int[126];
        int i = 0;
        for (int j = 0; j < 9; j++) {
            for (int k = 0; k < 14; k++) {
                // Offsets 0..6 and 11 are stored as percentages and become (v << 14) / 100, so 50
                // gives 8192. Offsets 7..10 are whole units moved to fixed point, and 12 and 13
                // are single unsigned bytes. A row takes 12 * 4 + 2 = 50 bytes, 450 bytes in all.
                if (k <= 6) {
                    cpuSkills[i] = ((GameCanvas.readIntBE(data, pos) << 14) / 100);
                    pos += 4;
                    i++;
                } else if (k == 11) {
                    cpuSkills[i] = ((GameCanvas.readIntBE(data, pos) << 14) / 100);
                    pos += 4;
                    i++;
                } else if (k <= 10) {
                    cpuSkills[i] = (GameCanvas.readIntBE(data, pos) << 14);
                    pos += 4;
                    i++;
                } else {
                    cpuSkills[i] = data[pos++] & 255;
                    i++;
                }
            }
        }
        // Seeds level 0 of the search with the pockets, so a search can start as soon as the table
        // is loaded.
        GameCanvas.addPocketNodes();
    }



    /**
     * A node slot holds: [0] actor, [1] position, [2] velocity, [3] parent node, [4] params or
     * memoized result. The int[2] arrays in slots [1] and [2] are created once and then reused by
     * later nodes in the same slot. There is no bounds check here, so callers keep searchNodeCount
     * below 60.
     */
    public static final int enqueueNode(Ball entity, int[] pos, int[] velocity, int[] params, Object[] parent) {
        Object[] nodeData;
        (nodeData = searchNodes[searchNodeCount])[0] = entity;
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
        // params null leaves the node unscored, and evaluateNode fills slot 4 on first use. Roots
        // pass their own params, which evaluateNode returns as they are.
        nodeData[4] = params;
        nodeData[3] = parent;
        return searchNodeCount++;
    }


    /**
     * Records take 3 ints each: node index, chain value and multiplier. The 24 slots allow 8
     * records, which is why callers require routeCount < 8.
     */
    public static final int addCandidateShot(int idx) {
        // Only the node index is stored here; scoreCandidateShot fills in the other two ints.
        routeRecords[routeCount * 3 + 0] = idx;
        return routeCount++;
    }


    /**
     * Value of travelling from node to its parent, worked out back to a root and memoized in
     * node[4] as {value, distance, speed, unused}. Roots carry {16384, 0, 1638, 16384}, so every
     * chain starts at value 1.0 and speed 0.1.
     */
    public static final int evaluateNode(Object[] node) {
        if (node[4] != null) {
            return ((int[]) node[4])[0];
        }
        int[] result = new int[4];
        node[4] = result;
        Object[] parent = (Object[]) node[3];
        result[0] = evaluateNode(parent);
        // A parent worth 0 makes every node below it worth 0.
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
        // dot stays 1.0 when the parent is not a ball, or when the parent has no velocity as roots
        // do. So only a ball-to-ball hop loses value with the angle of the cut.
        int dot = 16384;
        if (actor.type == 8) {
            // Through a type-8 parent (the cushion segment type) the required speed doubles,
            // because dividing by 8192 (0.5) on the 14-bit scale doubles a value.
            result[2] = (int) (((long) parentParams[2] << 28) / 8192L >> 14);
        } else if (actor.type == 1) {
            if (dir[0] != 0 || dir[1] != 0) {
                dot = dotVector(velocity, dir);
            }
            if (dot <= 0) {
                result[0] = 0;
                return 0;
            }
            // A ball hop divides the required speed by the cosine and multiplies the value by it.
            // A cut with dot 8192 halves the value and doubles the speed.
            result[2] = (int) (((long) result[2] << 28) / dot >> 14);
            result[0] = (int) ((long) parentParams[0] * dot >> 14);
        }
        // Ball.scaleByDistance adjusts the speed for this hop's length, and the distance adds up
        // along the chain.
        result[2] = Ball.scaleByDistance(result[2], result[1]);
        result[1] += parentParams[1];
        // A required speed above 2.0 (32768) rejects the route.
        if (result[2] > 32768) {
            result[0] = 0;
        }
        node[4] = result;
        return result[0];
    }


    /**
     * This scores the chain from the record's node back to the root. routeRecords[base + 1] holds
     * the chain value, and [base + 2] holds the multiplier derived from the flags. Returning 0
     * means the route is rejected.
     */
    public static final int scoreCandidateShot(int rec) {
        int base = rec * 3;
        Object[] node;
        // lastSprite starts at the parent's actor, so the first stored pair is the moving ball
        // with the first thing it meets.
        Ball lastSprite = (Ball) ((Object[]) (node = searchNodes[routeRecords[base + 0]])[3])[0];
        routeRecords[base + 1] = evaluateNode(node);
        if (routeRecords[base + 1] == 0) {
            routeRecords[base + 2] = 0;
            return 0;
        }
        // Routes whose value falls below the character's threshold at offset 6 are dropped before
        // any rule check.
        if (routeRecords[base + 1] < cpuSkills[sideCharacters[currentSide] * 14 + 6]) {
            routeRecords[base + 2] = 0;
            return 0;
        }
        int hasDouble = 0;
        int steps = -1;
        int totalCost = 0;
        Object[] currentNode = searchNodes[routeRecords[base + 0]];
        contactCount = 0;
        // Rebuilds a contact list for the route so that evaluateShotRules can judge it as if it
        // had been shot. A ball hop is stored as (ball, ball). A pocket or bounce node is stored
        // as (ball, node) and the ball is carried on. This overwrites contactPairs, shotFlags and
        // the rule state.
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
        evaluateShotRules();
        // The multiplier starts at 1.0. A rack win makes it 4.0. Otherwise a potted cue ball, a
        // missing own pot, a foul and a passed turn each halve it, a lag tie quarters it, and a
        // rack loss rejects the route.
        routeRecords[base + 2] = 16384;
        if ((shotFlags & FLAG_RACK_WON) != 0) {
            routeRecords[base + 2] <<= 2;
        } else {
            if ((shotFlags & FLAG_CUE_POTTED) != 0) {
                routeRecords[base + 2] >>= 1;
            }
            if ((shotFlags & FLAG_OWN_BALL_POTTED) == 0 && gameMode != RULES_9BALL) {
                routeRecords[base + 2] >>= 1;
            } else if ((shotFlags & FLAG_OWN_BALL_POTTED) == 0 && (shotFlags & FLAG_NEW_TARGET_BALL) == 0 && gameMode == RULES_9BALL) {
                routeRecords[base + 2] >>= 1;
            }
            if ((shotFlags & FLAG_FOUL) != 0 || (shotFlags & FLAG_BALL_IN_HAND) != 0) {
                routeRecords[base + 2] >>= 1;
            }
            if ((shotFlags & FLAG_TURN_PASSES) != 0) {
                routeRecords[base + 2] >>= 1;
            }
            if ((shotFlags & FLAG_LAG_TIED) != 0) {
                routeRecords[base + 2] >>= 2;
            } else if ((shotFlags & FLAG_RACK_LOST) != 0) {
                routeRecords[base + 2] = 0;
                return 0;
            }
        }
        if (hasDouble != 0) {
            routeRecords[base + 1] = (int) (routeRecords[base + 1] * 8192L >> 14);
        }
        if (totalCost > 0) {
            // Distance penalty: the value is scaled by 1 - totalCost / 1024 in fixed point. A path
            // of 256.0 (4194304) subtracts 4096 and leaves 0.75 of the value.
            routeRecords[base + 1] = (int) ((long) routeRecords[base + 1] * (16384 - (int) (((long) totalCost << 28) / 16777216L >> 14)) >> 14);
        }
        // 2^42 / ((steps - 1) << 14) >> 14 is 16384 / (steps - 1). A chain of four nodes (steps 3)
        // halves the value, and three nodes leave it as it is.
        if (steps > 1) {
            routeRecords[base + 1] = (int) ((long) routeRecords[base + 1] * (int) (4398046511104L / (steps - 1 << 14) >> 14) >> 14);
        }
        // Returns value times multiplier. The loop body runs once, for index 2.
        int product = routeRecords[base + 1];
        for (int i = 2; i < 3; i++) {
            product = (int) ((long) product * routeRecords[base + i] >> 14);
        }
        return product;
    }


    /**
     * Sets aimDirection, aimPower and a centred hit point from the chosen record. With ball in
     * hand the cue ball already sits where the search placed it, so the aim goes from there toward
     * the parent node's actor.
     */
    public static final void aimCpuShot(int rec) {
        Object[] node;
        int[] params = (int[]) (node = searchNodes[routeRecords[rec * 3 + 0]])[4];
        if (ballInHand) {
            Object[] parentNode;
            if ((parentNode = (Object[]) node[3]) != null) {
                Ball ps = (Ball) parentNode[0];
                setVectorXY(aimDirection, ps.x - cueBall.x, ps.y - cueBall.y);
            } else {
                setVector(aimDirection, (int[]) node[2]);
            }
        } else {
            setVector(aimDirection, (int[]) node[2]);
        }
        int lvl = sideCharacters[currentSide];
        int angle;
        if ((angle = cpuSkills[lvl * 14 + 11]) != 0) {
            // r is a non-negative 24-bit random value, so r % (2a - 1) lies in 0..2a-2 and the
            // offset in -a+2..a. With a = 4096 the aim turns by up to a quarter of one table step
            // either way.
            int offset = angle - (random.nextInt() & 0xFFFFFF) % ((angle << 1) - 1);
            rotateVector(aimDirection, offset);
        }
        // params[2] is the speed that evaluateNode worked out for the whole route.
        aimPower = cpuShotPower(params[2]);
        setVectorXY(hitPoint, 0, 0);
        cueRaised = false;
    }


    /**
     * Tests ghost.delta from the ghost's position with Ball.testCollision; a result of 1016 or
     * more counts as clear. A move of more than 108.0 in y (1769472) is tested in two halves, the
     * second starting from the midpoint.
     */
    public static final boolean isPathClear(Ball sprite) {
        sprite.ghost.testing = 1;
        int result;
        if (Math.abs(sprite.ghost.delta[1]) > 1769472) {
            setVectorXY(sprite.ghost.delta, sprite.ghost.delta[0] >> 1, sprite.ghost.delta[1] >> 1);
            if ((result = Ball.testCollision(Ball.ghosts, 1024, false, true, false)) >= 1016) {
                sprite.ghost.setPosition(sprite.ghost.x + sprite.ghost.delta[0], sprite.ghost.y + sprite.ghost.delta[1]);
                result = Ball.testCollision(Ball.ghosts, 1024, false, true, false);
                // This returns the probe to the unit's position. Callers must therefore set the
                // probe position again after every isPathClear call.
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


    /**
     * Adds routes that reach source's point after one cushion, off the lines x = 11.25 (side 0), y
     * = -11.25 (1), x = 62.75 (2) and y = -115.75 (3). Each route takes two nodes, and the loop
     * stops near the 60-node limit.
     */
    public static final void addBankRoutes(Ball sprite, Object[] source) {
        sprite.ghost.x = sprite.x;
        sprite.ghost.y = sprite.y;
        sprite.ghost.delta[0] = 0;
        sprite.ghost.delta[1] = 0;
        int[] target;
        // A target outside the box 11.25..62.75 by -115.75..-11.25 gets no bank routes.
        if ((target = (int[]) source[1])[0] < 184320 || target[0] > 1028096) {
            return;
        }
        if (target[1] < -1896448 || target[1] > -184320) {
            return;
        }
        int[] candidate = new int[2];
        // Try a route via each of the four boundaries
        for (int side = 0; side < 4; side++) {
            if (searchNodeCount >= 58) {
                sprite.ghost.delta[0] = 0;
                sprite.ghost.delta[1] = 0;
                return;
            }
            sprite.ghost.setPosition(sprite.x, sprite.y);
            switch (side) {
                case 0:
                    int dy = target[1] - sprite.ghost.y;
                    int dx;
                    // Mirror construction: the bounce point splits the path in the ratio of the
                    // two distances to the rail. For side 0, a ball at x = 30 and a target at x =
                    // 20 are 18.75 and 8.75 from x = 11.25, so the bounce y lies 18.75 / 27.5 of
                    // the way from the ball's y to the target's.
                    int sum = (dx = 184320 - sprite.ghost.x) + 184320 - target[0];
                    candidate[0] = 184320;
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
            // The x-rails keep the bounce y at or below -24.0, outside -92.0..-75.0 and not below
            // -125.0. The y-rails keep the bounce x within 24.0..85.0.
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

            // Both legs must be clear: first the ball to the bounce point, then the bounce point
            // to the target.
            if (!isPathClear(sprite)) {
                continue;
            }
            sprite.ghost.setPosition(candidate[0], candidate[1]);
            setVectorXY(sprite.ghost.delta, target[0] - candidate[0], target[1] - candidate[1]);
            if (!isPathClear(sprite)) {
                continue;
            }
            // isPathClear may have moved the probe back to the unit and halved and doubled the
            // delta, which drops the low bit of odd values. So both the probe position and the
            // delta are set again before enqueueing.
            sprite.ghost.setPosition(candidate[0], candidate[1]);
            setVectorXY(sprite.ghost.delta, target[0] - candidate[0], target[1] - candidate[1]);
            // Each route uses two slots: a bounce node whose parent is source, then the unit's
            // node whose parent is that bounce node. This is why the loop stops at 58 rather than
            // 60. It is also why a rejected route rolls searchNodeCount back by 2.
            int correctDir = enqueueNode(Ball.bouncePoint, candidate, sprite.ghost.delta, null, source);
            sprite.ghost.setPosition(sprite.x, sprite.y);
            setVectorXY(sprite.ghost.delta, candidate[0] - sprite.ghost.x, candidate[1] - sprite.ghost.y);
            int startingNode = enqueueNode(sprite, null, sprite.ghost.delta, null, searchNodes[correctDir]);
            if (sprite == cueBall && routeCount < 8) {
                int record;
                int score;
                // A route from the anchor with score 0 is undone, removing both its record and its
                // two nodes. The best score seen is kept in bestRouteScore, and its record index in
                // bestRoute.
                if ((score = scoreCandidateShot(record = addCandidateShot(startingNode))) == 0) {
                    routeCount--;
                    searchNodeCount -= 2;
                } else if (bestRouteScore < score) {
                    bestRouteScore = score;
                    bestRoute = record;
                }
            } else {
                // For an object ball, the node's position becomes the point 4.5 behind the ball,
                // opposite its travel toward the bounce point. Both nodes are dropped if that
                // point leaves the box. Cue-ball routes later aim at this point.
                int[] vector;
                setVectorXY(sprite.ghost.delta, candidate[0] - sprite.ghost.x, candidate[1] - sprite.ghost.y);
                sprite.ghost.x = sprite.x;
                sprite.ghost.y = sprite.y;
                setVector(vector = (int[]) searchNodes[startingNode][1], sprite.ghost.delta);
                normalizeVector(vector);
                scaleVector(vector, -73728);
                setVectorXY(vector, sprite.ghost.x + vector[0], sprite.ghost.y + vector[1]);
                if (vector[0] < 184320 || vector[0] > 1028096) {
                    searchNodeCount -= 2;
                } else if (vector[1] < -1896448 || vector[1] > -184320) {
                    searchNodeCount -= 2;
                }
            }
        }
        sprite.ghost.x = sprite.x;
        sprite.ghost.y = sprite.y;
        setVectorXY(sprite.ghost.delta, 0, 0);
    }


    /**
     * Adds one node for sprite going straight to source's point if the way is clear. A cue-ball
     * route is scored at once and dropped when it scores 0. For an object ball the node's position
     * becomes the point 4.5 behind it, and the node is dropped when that point leaves the
     * 11.25..62.75 by -115.75..-11.25 box.
     */
    public static final void addDirectRoute(Ball sprite, Object[] source) {
        sprite.ghost.x = sprite.x;
        sprite.ghost.y = sprite.y;
        sprite.ghost.delta[0] = 0;
        sprite.ghost.delta[1] = 0;
        int[] target = (int[]) source[1];
        setVectorXY(sprite.ghost.delta, target[0] - sprite.ghost.x, target[1] - sprite.ghost.y);
        if (isPathClear(sprite)) {
            int startingNode = enqueueNode(sprite, null, sprite.ghost.delta, null, source);
            if (sprite == cueBall) {
                int record;
                int score;
                if ((score = scoreCandidateShot(record = addCandidateShot(startingNode))) == 0) {
                    routeCount--;
                    searchNodeCount--;
                } else if (bestRouteScore < score) {
                    bestRouteScore = score;
                    bestRoute = record;
                }
            } else {
                int[] vector;
                (vector = (int[]) searchNodes[startingNode][1])[0] = sprite.ghost.delta[0];
                vector[1] = sprite.ghost.delta[1];
                normalizeVector(vector);
                scaleVector(vector, -73728);
                vector[0] = sprite.ghost.x + vector[0];
                vector[1] = sprite.ghost.y + vector[1];
                if (vector[0] < 184320 || vector[0] > 1028096) {
                    searchNodeCount--;
                } else if (vector[1] < -1896448 || vector[1] > -184320) {
                    searchNodeCount--;
                }
            }
        }
        sprite.ghost.delta[0] = 0;
        sprite.ghost.delta[1] = 0;
    }


    /**
     * Power is speed times skill offset 2, plus skill offset 5 times a random fraction below 1.0
     * (10 random bits moved to the 14-bit scale). A negative sum gives 819 (0.05) and anything
     * above 1.0 is capped. Speed 8192 with offset 2 at 16384 and offset 5 at 0 gives 8192.
     */
    public static final int cpuShotPower(int speed) {
        int result;
        if ((result = (int) ((long) speed * cpuSkills[sideCharacters[currentSide] * 14 + 2] >> 14)
                + (int) ((long) cpuSkills[sideCharacters[currentSide] * 14 + 5]
                        * (((random.nextInt() & 0x3FF) << 14 >> 10)) >> 14)) < 0)
            result = 819;
        else if (result > 16384) {
            result = 16384;
        }
        return result;
    }


    /**
     * Makes every pocket on the Ball.firstPocket list a root node at its pos with params {1.0, 0,
     * 0.1, 1.0}, and records them as level 0. The count restarts at 0, so any earlier nodes are
     * dropped.
     */
    public static final void addPocketNodes() {
        int lastIndex = 0;
        int[] defaults = new int[4];
        defaults[0] = 16384;
        defaults[2] = 1638;
        defaults[3] = 16384;
        int[] params = defaults;
        searchNodeCount = 0;
        Ball sprite = Ball.firstPocket;
        while (sprite != null) {
            lastIndex = enqueueNode(sprite, sprite.pos, null, params, null);
            sprite = sprite.nextInList;
        }
        levelNodeRanges[0][0] = 0;
        levelNodeRanges[0][1] = lastIndex;
    }


    /**
     * Roots for a 9-ball retry: five points on the first ball whose kind is group, at its centre
     * and 2.25 (36864) away along each axis. Only that first ball is used. If no ball has that
     * kind, level 0 becomes 0..0 with no node added.
     */
    public static final void addNodesAroundBall(int group) {
        int lastIndex = 0;
        int[] defaults = new int[4];
        defaults[0] = 16384;
        defaults[2] = 1638;
        defaults[3] = 16384;
        int[] params = defaults;
        searchNodeCount = 0;
        searchBall = Ball.firstBall;
        while (true) {
            if (searchBall == null)
                break;
            if (searchBall.kind != group) {
                searchBall = searchBall.nextInList;
            } else {
                int[] pos;
                enqueueNode(searchBall, pos = newVector(searchBall.x, searchBall.y), null, params, null);
                pos[0] = searchBall.x + 36864;
                pos[1] = searchBall.y;
                enqueueNode(searchBall, pos, null, params, null);
                pos[0] = searchBall.x - 36864;
                pos[1] = searchBall.y;
                enqueueNode(searchBall, pos, null, params, null);
                pos[0] = searchBall.x;
                pos[1] = searchBall.y + 36864;
                enqueueNode(searchBall, pos, null, params, null);
                pos[0] = searchBall.x;
                pos[1] = searchBall.y - 36864;
                lastIndex = enqueueNode(searchBall, pos, null, params, null);

                break;
            }
        }
        levelNodeRanges[0][0] = 0;
        levelNodeRanges[0][1] = lastIndex;
    }


    /**
     * Tries the cue ball against every node of level idx, directly or off a cushion, until the
     * node or route limits are reached. Ball nodes whose kind is not in the side's word 1 are
     * skipped, and bounce nodes are never targets. An empty level is passed over, and the stage
     * moves on either way.
     */
    public static final void addCueBallRoutes(int idx, boolean searchPath) {
        if (levelNodeRanges[idx][0] != 0) {
            for (int i = levelNodeRanges[idx][0]; i <= levelNodeRanges[idx][1]
                    && searchNodeCount < 60 && routeCount < 8; i++) {
                Object[] node;
                Ball sprite;
                if ((sprite = (Ball) (node = searchNodes[i])[0]).type == 1) {
                    int squad;
                    if ((legalBallMasks[(currentSide << 2) + 1] & 1 << (squad = sprite.kind)) == 0)
                        continue;
                }

                if ((Ball) node[0] != Ball.bouncePoint) {
                    if (searchPath) {
                        addBankRoutes(cueBall, node);
                    } else {
                        addDirectRoute(cueBall, node);
                    }
                }
            }
        }
        searchStage++;
        expandCursor = 0;
    }


    /**
     * Adds level 'level' from the nodes of level 'parent'. Each eligible ball gets a route toward
     * the parent node's point, one parent per call. The first call records where the level starts,
     * and the last closes the range or marks the level empty.
     */
    public static final void expandLevel(int level, int parent, boolean searchPath) {
        if (expandCursor == 0) {
            levelNodeRanges[level][0] = searchNodeCount;
        }
        // The variable expandCursor is a cursor carried across calls. Each call expands only the
        // single parent node at that offset, so the work is spread over many runShotSearch steps.
        int dIndex = expandCursor + levelNodeRanges[parent][0];
        if (levelNodeRanges[parent][0] != 0 || parent == 0) {
            Object[] nodeData = searchNodes[dIndex];
            int bit = 1;
            searchBall = Ball.firstBall;
            outer: while (searchBall != null) {
                // The bit is shifted before use, so the first actor gets bit 2. A set bit in excludedBallMask
                // excludes that actor until the whole level finishes.
                bit <<= 1;
                int squad = searchBall.kind;
                skip: {
                    // && binds tighter than ||, so allBallsEligible alone admits every ball,
                    // detached ones included. Without it, the cue ball is never expanded from the
                    // roots.
                    if (!searchBall.detached && (bit & excludedBallMask) == 0 && searchBall != nodeData[0]
                            && (parent != 0 || squad != 0) || allBallsEligible) {
                        switch (gameMode) {
                            case 0:
                            case 1:
                                {
                                    Ball sourceSprite;
                                    if ((sourceSprite = (Ball) nodeData[0]).type == 1) {
                                        int sourceSquad = sourceSprite.kind;
                                        // Under 8-ball, the cue ball may not continue a chain from
                                        // a ball in word 1, and from the roots only balls in word
                                        // 0 are expanded. Both rejections last for the rest of the
                                        // level through excludedBallMask.
                                        if (squad == 0 && (legalBallMasks[(currentSide << 2) + 1] & 1 << sourceSquad) != 0) {
                                            excludedBallMask |= bit;
                                            break skip;
                                        }
                                    }
                                    if (parent == 0 && (legalBallMasks[(currentSide << 2) + 0] & 1 << squad) == 0) {
                                        excludedBallMask |= bit;
                                        break skip;
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    Ball sourceSprite;
                                    if ((sourceSprite = (Ball) nodeData[0]).type == 1) {
                                        int sourceSquad = sourceSprite.kind;
                                        if (squad == 0 && sourceSquad != forcedBall) {
                                            break skip;
                                        }
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        if (searchNodeCount >= 60 || routeCount >= 8) {
                            break outer;
                        }
                        if (searchPath) {
                            addBankRoutes(searchBall, nodeData);
                        } else {
                            addDirectRoute(searchBall, nodeData);
                        }
                    }
                }
                searchBall = searchBall.nextInList;
            }
        }

        if (dIndex >= levelNodeRanges[parent][1]) {
            if (levelNodeRanges[level][0] == searchNodeCount) {
                levelNodeRanges[level][0] = 0;
                levelNodeRanges[level][1] = 0;
            } else {
                levelNodeRanges[level][1] = searchNodeCount - 1;
            }
            searchStage++;
            expandCursor = 0;
            excludedBallMask = 0;
        } else {
            expandCursor++;
        }
    }


    /**
     * This is a staged search. Each stage does one unit of work per step. Stages whose bankShotsAllowed or
     * comboShotsAllowed conditions are off are skipped by advancing the counter without consuming a step.
     */
    public static final void runShotSearch(int steps) {
        // Stage plan: 0 balls to roots, 1 cue ball direct, 2 cue ball off a cushion, 3 balls to
        // roots off a cushion, 4 cue ball to those, 5 balls to level-1 points (combos), 6 and 7
        // cue ball to those directly or off a cushion, 8 bank combos, 9 cue ball to them.
        int done = 0;
        while (done < steps) {
            int increments = 0;

            switch (searchStage) {
                case 0:
                    expandLevel(1, 0, false);
                    increments++;
                    break;
                case 1:
                    addCueBallRoutes(1, false);
                    increments++;
                    break;

                case 2:
                    if (bankShotsAllowed) {
                        addCueBallRoutes(1, true);
                        increments++;
                    }
                    break;
                case 3:
                    if (bankShotsAllowed) {
                        expandLevel(2, 0, true);
                        increments++;
                    }
                    break;
                case 4:
                    if (bankShotsAllowed) {
                        addCueBallRoutes(2, false);
                        increments++;
                    }
                    break;
                case 5:
                    if (comboShotsAllowed) {
                        expandLevel(3, 1, false);
                        increments++;
                    }
                    break;
                case 6:
                    if (comboShotsAllowed) {
                        addCueBallRoutes(3, false);
                        increments++;
                    }
                    break;
                case 7:
                    if (comboShotsAllowed && bankShotsAllowed) {
                        addCueBallRoutes(3, true);
                        increments++;
                    }
                    break;
                case 8:
                    if (comboShotsAllowed && bankShotsAllowed) {
                        expandLevel(4, 1, true);
                        increments++;
                    }
                    break;
                case 9:
                    if (comboShotsAllowed && bankShotsAllowed) {
                        addCueBallRoutes(4, false);
                        increments++;
                    }
                    break;
            }

            done += increments;
            // Passing stage 9 ends the call, and the counter is pushed further.
            if (searchStage > 9) {
                done = steps;
                searchStage++;
            }
            if (increments == 0) {
                searchStage++;
            }
        }
    }



    /**
     * Walks the queued entries in searchNodes from levelNodeRanges[1][0] to levelNodeRanges[1][1], using placementCursor as
     * the offset. It sets placementCursor to -1 once the queue is exhausted or empty, and callers test
     * for that value.
     */
    public static final void placeCueBallForCpu() {
        int first;
        if ((first = levelNodeRanges[1][0]) != 0) {
            int j;
            Ball actor;
            Object[] entry;
            if (gameMode == RULES_9BALL) {
                j = first + placementCursor;
                if (j > levelNodeRanges[1][1]) {
                    placementCursor = -1;
                    return;
                }
                actor = (Ball) (entry = searchNodes[j])[0];
                if (actor == null || actor.kind != forcedBall || placementCursor == -1) {
                    return;
                }
            } else if ((j = first + placementCursor) > levelNodeRanges[1][1]) {
                placementCursor = -1;
                return;
            } else {
                actor = (Ball) (entry = searchNodes[j])[0];
            }
            int[] step;
            // Starts at the object ball and steps the cue ball back 9.0 (147456) per pass, against
            // the node's travel vector, until it is no longer blocked by another ball.
            normalizeVector(step = copyVector((int[]) entry[2]));
            scaleVector(step, -147456);
            cueBall.setPosition(actor.x, actor.y);
            do {
                if (step == null) {
                    break;
                }
                if (placementCursor == -1) {
                    return;
                }
                cueBall.x += step[0];
                cueBall.y += step[1];
                // Left the playfield: continue with the next queued entry
                if (-cueBall.y <= 184320
                        || -cueBall.y >= 1896448
                        || cueBall.x <= 184320
                        || cueBall.x >= 1028096) {
                    placementCursor++;
                    step = (int[]) null;
                    // Leaving the play area moves on to the next level-1 entry by calling itself,
                    // so the walk can go deep when many entries lead off the table.
                    placeCueBallForCpu();
                }
                if (!Ball.isBlocked(cueBall)) {
                    break;
                }
            } while (true);
            return;
        } else {
            placementCursor = -1;
            return;
        }
    }


    /**
     * State machine. Event 0 enters a state and event 1 updates it. Every transition calls
     * stepCpuPlanner(n, 0) and then mirrors n into cpuSearchState. State -1 has no case and does nothing.
     */
    public static final void stepCpuPlanner(int state, int event) {
        switch(state) {
        case 0:
            // Event 1 goes to the search only after the lag and the break. Both of those use the
            // aim set on entry, with no search.
            if (event == 1) {
                if (lagDone && breakDone) {
                    stepCpuPlanner(1, 0);
                    cpuSearchState = 1;
                    break;
                } else {
                    stepCpuPlanner(-1, 0);
                    cpuSearchState = -1;
                    break;
                }
            }
            if (event == 0) {
                // Lag aim is straight along (0, 1.0) with random power from offsets 3 and 4.
                // Stored values 60 and 80 load as 9830 and 13107, and * 100 >> 14 turns them into
                // 59 and 79, so the power is 16384 * (59 + 0..19) / 100.
                if (!lagDone) {
                    setVectorXY(aimDirection, 0, 16384);
                    // Random power between the level's minimum and maximum percentage
                    aimPower = 16384
                            * (randomBelow(
                                    (cpuSkills[sideCharacters[currentSide] * 14 + 4] * 100 >> 14)
                                            - (cpuSkills[sideCharacters[currentSide] * 14 + 3] * 100 >> 14))
                                    + (cpuSkills[sideCharacters[currentSide] * 14 + 3] * 100 >> 14))
                            / 100;
                } else if (!breakDone) {
                    if (gameMode == RULES_UK_8BALL) {
                        int[] start;
                        randomBreakSpot(start = newVector(0, 0));
                        cueBall.setPosition(start[0], start[1]);
                    } else {
                        // Each level takes 14 ints in cpuSkills. Offsets 9 and 10 give the start
                        // position, 1 the move cost, 3 and 4 the power range, and 12 and 13 the
                        // left and right permissions.
                        cueBall.x = cpuSkills[sideCharacters[currentSide] * 14 + 9];
                        cueBall.y = cpuSkills[sideCharacters[currentSide] * 14 + 10];
                    }
                    // The break aims at (38.0, -36.0), the same point where updateMatchTurn
                    // respots balls.
                    int[] toGoal = newVector(622592 - cueBall.x, -589824 - cueBall.y);
                    setVectorXY(aimDirection, toGoal[0], toGoal[1]);
                    aimPower = cpuShotPower(cpuSkills[sideCharacters[currentSide] * 14 + 1]);
                } else if (breakDone && ballInHand && gameMode == RULES_UK_8BALL && bossEngaged) {
                    int[] start;
                    randomBreakSpot(start = newVector(0, 0));
                    cueBall.setPosition(start[0], start[1]);
                }
                addPocketNodes();
                searchRetries = 0;
                allBallsEligible = false;
                placementCursor = 0;
                pushOutRefused = false;
                break;
            }

            break;

        case 1:
            // Two search steps run per tick, so a full search takes many ticks while paint keeps
            // drawing.
            if (event == 1) {
                runShotSearch(2);
                if (gameMode != RULES_UK_8BALL && ballInHand) {
                    // The turn ends after enough combos (2 with ball in hand outside UK rules, 10
                    // otherwise), when bestRouteScore reaches 0.5, when all 60 searchNodes slots are used,
                    // or when routeCount reaches 8.
                    if (searchStage >= 2 || bestRouteScore >= 8192 || searchNodeCount >= 60 || routeCount >= 8) {
                        // With ball in hand, the turn only finishes once the queue walk has
                        // started (placementCursor is not 0) and has either ended or bestRouteScore is full.
                        // Otherwise the next queued entry is processed.
                        if ((placementCursor == -1 || bestRouteScore >= 8192) && placementCursor != 0) {
                            cpuThinking = false;
                            stepCpuPlanner(5, 0);
                            cpuSearchState = 5;
                            break;
                        }
                        placeCueBallForCpu();
                        if (placementCursor != -1) {
                            placementCursor++;
                            addCueBallRoutes(1, false);
                        }
                    }
                } else if (searchStage >= 10 || bestRouteScore >= 8192 || searchNodeCount >= 60 || routeCount >= 8) {
                    cpuThinking = false;
                    stepCpuPlanner(5, 0);
                    cpuSearchState = 5;
                    break;
                }
            }
            // Entry resets the pass. Retries 1 and 2 each force one of the two permissions on, and
            // new nodes are placed after the level-0 roots, which are kept.
            if (event == 0) {
                cpuThinking = true;
                fallbackPass = 0;
                if (searchRetries == 1) {
                    bankShotsAllowed = cpuSkills[sideCharacters[currentSide] * 14 + 12] != 0;
                    comboShotsAllowed = true;
                } else if (searchRetries == 2) {
                    bankShotsAllowed = true;
                    comboShotsAllowed = cpuSkills[sideCharacters[currentSide] * 14 + 13] != 0;
                } else {
                    bankShotsAllowed = cpuSkills[sideCharacters[currentSide] * 14 + 12] != 0;
                    comboShotsAllowed = cpuSkills[sideCharacters[currentSide] * 14 + 13] != 0;
                }
                routeCount = 0;
                // New queue entries are appended after the range kept in levelNodeRanges[0]. That range is
                // never cleared here, while levelNodeRanges[1] to levelNodeRanges[4] are.
                searchNodeCount = levelNodeRanges[0][1] + 1;
                searchStage = 0;
                expandCursor = 0;
                bestRoute = -1;
                bestRouteScore = 0;
                for (int k = 1; k < 5; k++) {
                    levelNodeRanges[k][0] = 0;
                    levelNodeRanges[k][1] = 0;
                }
                Ball.resetGhosts();
                searchBall = Ball.firstBall;
            }
            break;

        // Fallback pass with no routes: one node per ball in word 0, at the point 4.5 behind it as
        // seen from the cue ball, with speed weight 3276 (0.2). Event 1 scores the cue ball
        // against them. Ball in hand starts from (36.0, -91.0).
        case 3:
            if (event == 1) {
                addCueBallRoutes(1, false);
                stepCpuPlanner(5, 0);
                cpuSearchState = 5;
                break;
            }
            if (event != 0) {
                break;
            }
            fallbackPass = 1;
            routeCount = 0;
            searchNodeCount = levelNodeRanges[0][1] + 1;
            // levelNodeRanges[1] records where this pass starts. Because searchNodeCount is at least levelNodeRanges[0][1]
            // + 1, a start of 0 can only mean an empty queue.
            levelNodeRanges[1][0] = searchNodeCount;
            Ball.resetGhosts();
            searchBall = Ball.firstBall;
            if (ballInHand) {
                cueBall.x = 589824;
                cueBall.y = -1490944;
            }
            while (searchBall != null) {
                if (!searchBall.detached) {
                    int type = searchBall.kind;
                    if ((legalBallMasks[(currentSide << 2) + 0] & 1 << type) != 0) {
                        int[] offset;
                        normalizeVector(offset = newVector(searchBall.x - cueBall.x, searchBall.y - cueBall.y));
                        scaleVector(offset, -73728);
                        offset[0] = searchBall.x + offset[0];
                        offset[1] = searchBall.y + offset[1];
                        int[] weights = new int[4];
                        weights[0] = 16384;
                        weights[2] = 3276;
                        weights[3] = 16384;

                        enqueueNode(searchBall, offset, null, weights, null);
                    }
                }
                searchBall = searchBall.nextInList;
            }

            // If no actor was enqueued, levelNodeRanges[1] is reset to 0, 0 so that placeCueBallForCpu treats the
            // queue as empty.
            if (levelNodeRanges[1][0] == searchNodeCount) {
                levelNodeRanges[1][0] = 0;
                levelNodeRanges[1][1] = 0;
            } else {
                levelNodeRanges[1][1] = searchNodeCount - 1;
            }
            bestRouteScore = 0;
            break;

        // Chooses the next step. After a fallback pass with no route it retries, up to three
        // times. After a normal pass with no route it tries the UK replace from the break area, or
        // falls back. A pending push-out reply with no route is refused. Otherwise it shoots.
        case 5:
            if (event == 1) {
                chosenRoute = bestRoute;
                // With no planned move, the turn is retried at most three times, counted by
                // searchRetries, before falling through.
                if (chosenRoute < 0 && searchRetries < 3 && fallbackPass == 1) {
                    if (gameMode == RULES_9BALL) {
                        addNodesAroundBall(forcedBall);
                        allBallsEligible = forcedBall != 9;
                    }
                    searchRetries++;
                    stepCpuPlanner(1, 0);
                    cpuSearchState = 1;
                } else if (chosenRoute < 0 && fallbackPass != 1) {
                    if (gameMode == RULES_UK_8BALL && !bossEngaged && breakDone && ballInHand && gameMode == RULES_UK_8BALL) {
                        bossEngaged = true;
                        int[] start;
                        randomBreakSpot(start = newVector(0, 0));
                        cueBall.setPosition(start[0], start[1]);
                        addPocketNodes();
                        stepCpuPlanner(1, 0);
                        cpuSearchState = 1;
                    } else {
                        allBallsEligible = false;
                        stepCpuPlanner(3, 0);
                        cpuSearchState = 3;
                    }
                } else if (pushOutReplyPending && chosenRoute < 0) {
                    pushOutRefused = true;
                    stepCpuPlanner(-1, 0);
                    cpuSearchState = -1;
                } else {
                    stepCpuPlanner(6, 0);
                    cpuSearchState = 6;
                }
            }

            break;

        // Entry aims. With no route it aims at the first legal ball in list order with power 12288
        // (0.75); otherwise it calls aimCpuShot. Event 1 ends the plan.
        case 6:
            if (event == 1) {
                stepCpuPlanner(-1, 0);
                cpuSearchState = -1;
            } else if (event == 0) {
                if (chosenRoute < 0) {
                    searchBall = Ball.firstBall;
                    while (searchBall != null) {
                        if (!searchBall.detached) {
                            int type = searchBall.kind;
                            if (gameMode != RULES_9BALL
                                    ? (legalBallMasks[(currentSide << 2) + 0] & 1 << type) != 0
                                    : (legalBallMasks[(currentSide << 2) + 1] & 1 << type) != 0) {
                                int[] toTarget = newVector(searchBall.x - cueBall.x, searchBall.y - cueBall.y);
                                setVectorXY(aimDirection, toTarget[0], toTarget[1]);
                                break;
                            }
                        }
                        searchBall = searchBall.nextInList;
                    }
                    aimPower = 12288;
                } else {
                    aimCpuShot(chosenRoute);
                }
            }
            break;
        }
    }


    public static final void resetMenuCursor(byte[] buf) {
        // The last byte of a menu buffer is its cursor. This puts it on the first item.
        buf[buf.length - 1] = 0;
    }


    // Moves the cursor kept in the last byte over the entries and returns the selected action, or -1
    public static final byte readMenuChoice(byte[] buf) {
        // Buffer layout: n item codes, then three more bytes, the last being the cursor, so n =
        // length - 4. Byte n + 1 answers key -7 and byte n + 2 key -6, and -1 in either disables
        // that key. Byte n is not read here. Fire (-5) or 53 (KEY_NUM5) returns the item under the
        // cursor, and up/down (-1, -2) wrap it.
        byte last = buf[buf.length - 1];
        byte itemCount = (byte) (buf.length - 4);
        if (itemCount > 0) {
            if (keyBuffer[0] == -5 || keyBuffer[0] == 53) {
                return buf[last];
            } else if (keyBuffer[0] == -1) {
                last--;
                if (last < 0) {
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
                    // Key -6 with the code -10 or '>' acts as fire and returns the item under the
                    // cursor.
                    if (res == -10 || res == '>') {
                        return buf[last];
                    }
                }
                return res;
            }
        }
        return -1;
    }


    public static final int countLines(String s) {
        // Counts lines split by '|' or by "\r\n"; empty text has 0 lines. The last character is
        // never tested, so "a|b|" gives 2 and "a|b|c" gives 3.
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


    public static final int ballAnimationType(int i) {
        // Sprite style per ball kind: 2 for kind 0, 0 for 1..8, and 1 for 9 and up.
        if (i == 0) {
            return 2;
        }
        return i <= 8 ? 0 : 1;
    }


    /**
     * Only the first '%' is expanded. "%p" inserts otherName and "%a" inserts sideName. Any other
     * letter, or a '%' at the very end, returns text unchanged.
     */
    public static final String formatMessage(String text, String sideName, String otherName) {
        int i;
        if ((i = text.indexOf('%')) != -1 && i < text.length() - 1) {
            if (text.charAt(i + 1) == 'p') {
                return (new StringBuffer(text.substring(0, i))).append(otherName).append(text.substring(i + 2)).toString();
            } else if (text.charAt(i + 1) == 'a') {
                return new StringBuffer(String.valueOf(text.substring(0, i))).append(sideName).append(text.substring(i + 2)).toString();
            } else {
                return text;
            }
        } else {
            return text;
        }
    }


    public static final void drawTableAndBalls() {
        GameScreens.drawTableScene(gfx);
        drawBallsAnimated();
    }


    public static final void drawPowerBar() {
        // Maps the gauge's 0..16384 to 0..45 for SpriteAnimation.drawPowerBar, so full power draws
        // 45.
        SpriteAnimation.drawPowerBar(powerGauge * 45 >> 14, 3, 121, gfx);
    }


    public static final void drawPlacingHand() {
        handActor.sprite.draw();
    }


    /**
     * Draws the balls where their sprites stand, without advancing them; slot 0 goes last.
     */
    public static final void drawBalls() {
        // Draws each attached ball without moving its sprite on. Slot 0 is drawn last, so the cue
        // ball appears over any ball it overlaps.
        for (int i = 1; i < 16; i++) {
            if (!tableBalls[i].detached) {
                tableBalls[i].sprite.draw();
            }
        }
        if (!tableBalls[0].detached) {
            tableBalls[0].sprite.draw();
        }
    }


    /**
     * Same drawing order as drawBalls, but each sprite advances one frame before it is drawn.
     */
    public static final void drawBallsAnimated() {
        for (int i = 1; i < 16; i++) {
            if (!tableBalls[i].detached) {
                tableBalls[i].sprite.advance();
                tableBalls[i].sprite.draw();
            }
        }

        if (!tableBalls[0].detached) {
            tableBalls[0].sprite.advance();
            tableBalls[0].sprite.draw();
        }
    }


    public final void shiftKeys() {
        // Runs once per tick before dispatchState. A press is therefore seen in keyBuffer[0] for
        // exactly one tick, while keyBuffer[1] follows the held key until keyReleased clears [3].
        keyBuffer[0] = keyBuffer[2];
        keyBuffer[1] = keyBuffer[3];
        keyBuffer[2] = 0;
    }


    public final void keyPressed(int i) {
        // The byte cast keeps negative game codes like -5 and digit codes like 53 unchanged.
        keyBuffer[2] = keyBuffer[3] = (byte) i;
    }


    public final void keyReleased(int i) {
        keyBuffer[3] = 0;
    }


    public static final void queueSpeech(int i, int j) {
        // j is the speaker value that screen 43 reads; handleScroll treats 1 and 2 as panel sides.
        speechTextIds[speechPushCount % 3] = i;
        speechSpeakers[speechPushCount % 3] = j;
        speechPushCount++;
    }


    public static final int popSpeech() {
        // Returns the slot index, not the id. Screen 43 then reads speechTextIds and
        // speechSpeakers at that index.
        int i = speechPopCount % 3;
        speechPopCount++;
        return i;
    }


    public static final boolean isSpeechQueueEmpty() {
        if (speechPushCount == speechPopCount) {
            return true;
        }
        return false;
    }


    public static final String[] splitPages(String s, int height, int lineHeight) {
        // Splits s after every linesPerPage-th '|', into at most 5 pages. Speech uses 80 / 20 = 4
        // lines, so "1|2|3|4|5" gives "1|2|3|4" and "5". Text that ends right at a page break
        // leaves its last entry null, and empty text gives one null page.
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


    /**
     * loadCharacter writes into currentSide's slot, so currentSide is set to 0 and then 1 before
     * each load. lagDone false makes the match open with a lag.
     */
    public static final void setupQuickMatch() {
        currentSide = 0;
        sideControllers[0] = -1;
        loadCharacter(side0Character);
        currentSide = 1;
        // Side 1 starts with cell state 0 only in level kind 3. That kind also gives the first
        // turn to side 1 and sets playerPanelShown.
        sideControllers[1] = quickMatchType != 3 ? -1 : 0;
        loadCharacter(side1Character);
        gameMode = quickMatchRules;
        matchType = quickMatchType;
        lagDone = false;
        if (quickMatchType == 3) {
            currentSide = 1;
            panelSide = 0;
            tableOffsetX = 56;
            playerPanelShown = true;
        } else {
            currentSide = 0;
            panelSide = 1;
            tableOffsetX = 56;
            playerPanelShown = false;
        }
    }


    public static final void sleepFrame() {
        // Spins for 100 ms, yielding on each pass. Callers use it just before a heavy setup step.
        long l = System.currentTimeMillis();
        while (System.currentTimeMillis() - l < 100L) {
            Thread.yield();
        }
    }


    public static final void loadCareerPlayer() {
        loadCharacter(progress[1]);
        gameMode = progress[2];
    }


    /**
     * Sets career state 1, money 150, stage 0 and counter 3, as setCareerProgress does for a new
     * career, and leaves character and rules alone.
     */
    public static final void resetCareerProgress() {
        progress[0] = 1;
        progress[3] = 150;
        progress[4] = 0;
        progress[5] = 3;
    }


    public static final void payMatchWinnings(int i) {
        // Only career (1) pays. The stake, the stage prize stageBets[stage][2] and every bonus in
        // bonusTable[1] are added, then the game is saved. A bet of 50, a prize of 200 and bonuses
        // of 100 and 200 add 550.
        switch (i) {

        case 0:
            break;

        case 1:
            int j = progress[4];
            progress[3] += betAmount;
            betAmount = 0;
            progress[3] += GameScreens.stageBets[j][2];

            for (int k = 0; k < 4; k++) {
                progress[3] += bonusTable[1][k];
            }

            GameScreens.saveGame();
            break;
        }
    }


    public static final void setCareerProgress(int mode, int arg1, int arg2, int score, int index, int flags) {
        // Arguments are stored as mode to [0], arg1 to [1], arg2 to [2], score to [3], index to
        // [4] and flags to [5].
        progress[1] = arg1;
        progress[2] = arg2;
        progress[0] = mode;
        progress[3] = score;
        progress[4] = index;
        progress[5] = flags;
    }


    public static final boolean recordRank() {
        int i;
        // Finds the first entry with a lower score. A tie stays below the existing entry: with
        // 500, 300, 100 and money 300, i stops at 2, and the old third entry is dropped.
        for (i = 0; i < 3 && progress[3] <= rankingEntries[i][1]; i++) {
            ;
        }

        if (i >= 3) {
            return false;
        }

        for (int j = 2; j > i; j--) {
            rankingNames[j] = rankingNames[j - 1];
            rankingEntries[j][1] = rankingEntries[j - 1][1];
            rankingEntries[j][0] = rankingEntries[j - 1][0];
            rankingEntries[j][2] = rankingEntries[j - 1][2];
        }

        // Percent of the eight stages done: stage 4 gives 50.
        int k = progress[4] * 100 / 8;
        rankingNames[i] = GameScreens.messages[7][101 + sideCharacters[0]];
        rankingEntries[i][1] = progress[3];
        rankingEntries[i][0] = sideCharacters[0];
        rankingEntries[i][2] = k;
        GameScreens.saveGame();
        return true;
    }


    public static final void jitterRack() {
        // Walks from cueBall along next while kind <= 15, so the balls must head the list starting
        // at cueBall. (random & 0x28) is 0, 8, 32 or 40, and times 163 that moves each ball by 0,
        // 1304, 5216 or 6520 in x and in y.
        for (Ball actor = cueBall; actor != null && actor.kind <= 15; actor = actor.next) {
            actor.moveBy(0, (int) (163L * ((random.nextInt() & 0x28) << 14) >> 14));
            actor.moveBy((int) (163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
        }
    }


    public static final void animateActors() {
        for (Ball actor = cueBall; actor != null && actor.kind <= 15; actor = actor.next) {
            // Sprites with header 8 or less get sequence 2; the others get a random sequence from
            // 2 to 5.
            actor.sprite.setSequence(actor.sprite.header <= 8 ? 2 : (random.nextInt() & 3) + 2);
        }
    }


    public static final void setupShot(Ball myActor, boolean flag) {
        // Loads myActor with the shot. Energy is power * 180 (2949120 >> 14). flag true uses full
        // power, which the aim preview in paint relies on. A jump at power 16384 gives a first hop
        // of 1500 * 4096 >> 14 = 375 and a second hop of 125.
        int i = !flag ? aimPower : 16384;
        int[] aim = hitPoint;
        normalizeVector(aimDirection);
        setVector(myActor.direction, aimDirection);
        myActor.energy = (int) (i * 2949120L >> 14);

        // A jump needs the cue raised, the tip within 4.0 of the centre, and power of at least
        // 0.75 (12288).
        if (cueRaised && vectorLengthSquared(aim) <= 262144 && i >= 12288) {
            int bounce = 1500 * ((i - 12288) * 1) >> 14;
            myActor.firstHop = bounce;
            myActor.secondHop = bounce / 3;
            isJumpShot = true;
        } else {
            // Divides by the aim limit from moveHitPoint, so an aim of 73728 gives 8192 (0.5).
            int lift = (int) (((long) -aim[1] << 28) / 147456L >> 14);
            int side = (int) (((long) aim[0] << 28) / 147456L >> 14);
            setVector(myActor.spinVector, aimDirection);
            // Top and back spin are applied along the aim at lift * 182, since 2981888 >> 14 is
            // 182. A raised cue adds sideways spin across the aim, while a level cue scales by
            // power and stores sideSpin.
            scaleVector(myActor.spinVector, (int) (lift * 2981888L >> 14));
            if (cueRaised) {
                int[] perp;
                setVector(perp = Ball.vectorPool[++Ball.vectorPoolTop], aimDirection);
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


    public static final void rotateAim(int i) {
        // Clearing aimTargetIndex makes the next cycleTarget pick its slot from the new cursor angle.
        rotateVector(aimDirection, i);
        aimTargetIndex = -1;
        checkLessonAim();
    }


    // Tests a full-power shot and, when it reaches the target, aims at it
    public static final void checkLessonAim() {
        // Runs only while a lesson hint ball is set. A hit snaps the aim onto the hint ball, or
        // onto ball 3 in lesson 2.
        if (lessonHintBall > 0) {
            Ball actor = tableBalls[lessonHintBall];
            // Simulates the shot with the anchor's target. This also normalizes aimDirection.
            setupShot(cueBall.ghost, true);
            hintBallAimed = Ball.distanceToHit(0x7fffffff, cueBall.ghost, actor) < 0x7fffffff;
            if (hintBallAimed) {
                actor = currentLesson != 2 ? actor : tableBalls[3];
                setVectorXY(aimDirection, actor.x - cueBall.x, actor.y - cueBall.y);
            }
        }
    }


    /**
     * Steps through aimTargets by angle. With no index chosen, the search finds the first target
     * whose angle is not below the current aim. With targets at 10, 50 and 200 and aim 60, the
     * search stops at index 2. step 1 then keeps 2, at angle 200, and step -1 gives 1, at angle
     * 50.
     */
    public static final void cycleTarget(int step) {
        int angle;
        if (aimTargetCount > 0) {

            if (aimTargetIndex < 0) {
                angle = angleOf(aimDirection[1], aimDirection[0]);
                for (aimTargetIndex = -1; ++aimTargetIndex < aimTargetCount && angle > aimTargets[aimTargetIndex][0]; ) {
                }

                aimTargetIndex += step;
                if (step > 0) {
                    aimTargetIndex--;
                }
            } else {
                aimTargetIndex += step;
            }
            // Adding aimTargetCount before the modulo keeps -1 in range. With 4 targets, -1 becomes 3.
            aimTargetIndex = (aimTargetIndex + aimTargetCount) % aimTargetCount;
            Ball actor = tableBalls[aimTargets[aimTargetIndex][1]];
            setVectorXY(aimDirection, actor.x - cueBall.x, actor.y - cueBall.y);
            if (lessonHintBall > 0) {
                hintBallAimed = tableBalls[currentLesson != 2 ? lessonHintBall : 3].kind == aimTargets[aimTargetIndex][1];
            }
        }
    }


    // Collects the selectable actors and sorts them by angle from the anchor
    public static final void buildTargetList() {
        Ball actor;
        aimTargetCount = 0;
        int i = 0;
        aimTargetIndex = -1;
        while (i < 16) {
            if (!(actor = tableBalls[i]).detached) {
                // legalBallMasks holds four masks per side at index side * 4 + k, with one bit per
                // actor type. Mask 1 selects targets, and the anchor is never included.
                if (actor != cueBall && (legalBallMasks[(currentSide << 2) + 1] & 1 << actor.kind) != 0) {
                    int j = angleOf(actor.y - cueBall.y, actor.x - cueBall.x);
                    aimTargets[aimTargetCount][1] = i;
                    aimTargets[aimTargetCount][0] = j;
                    aimTargetCount++;
                }
            }
            i++;
        }

        // Selection sort on angle, at most 15 entries, so the list runs from the lowest angle to
        // the highest.
        for (int k = 0; k < aimTargetCount; k++) {
            int l = k;
            for (int m = k + 1; m < aimTargetCount; m++) {
                if (aimTargets[m][0] < aimTargets[l][0]) {
                    l = m;
                }
            }

            int[] swap = aimTargets[k];
            aimTargets[k] = aimTargets[l];
            aimTargets[l] = swap;
        }
    }


    public static final void moveHitPoint(int dx, int dy) {
        hitPoint[0] += dx;
        hitPoint[1] += dy;
        int i;
        // Clamps the tip to radius 9.0. A point 12.0 from the centre is scaled by 9.0 and then
        // divided by 12.0, so it ends at 9.0 in the same direction.
        if ((i = vectorLength(hitPoint)) > 147456) {
            scaleVector(hitPoint, 147456);
            divideVector(hitPoint, i);
        }
    }



	/**
	 * Puts aim, spin and power back to neutral for a new shot. Before the break the aim is
	 * straight along (0, 1.0).
	 */
	public static final void resetShotSetup() {
		contactCount = 0;
		cueGap = 131072;
		cueStickMode = 1;
		cueStick.refresh();
		if (!breakDone) {
			setVectorXY(aimDirection, 0, 16384);
		}
		rotateAim(0);
		setVectorXY(hitPoint, 0, 0);
		cueRaised = false;
		aimPower = 0;
		powerGauge = 0;
		powerRising = true;
		byte count = 0;
		byte lastIndex = 0;
		// Under 8-ball after the lag, forcedBall becomes the side's only remaining own ball, or 0
		// when there are none or several. The loop stops early once a second match is found.
		if (lagDone && (gameMode == RULES_US_8BALL || gameMode == RULES_UK_8BALL)) {
			forcedBall = 0;
			// Pick the only visible actor that the active side may use, if there is exactly one
			for (int idx = 1; idx < 16 && count <= 1; idx += 1) {
				if (!tableBalls[idx].detached && (legalBallMasks[(currentSide << 2) + 0] & (1 << tableBalls[idx].kind)) != 0) {
					count += 1;
					lastIndex = (byte) idx;
				}
			}
			if (count == 1) {
				forcedBall = lastIndex;
			}
		}
	}


	public static final void changeBet(int amount) {
		// The step depends on the current stake: 10 below 100, 25 below 500, 50 below 1000, then
		// 100. 95 plus one step gives 105, and the next step adds 25.
		if (betAmount < 100) {
			betAmount += amount * 10;
		} else if (betAmount < 500) {
			betAmount += amount * 25;
		} else if (betAmount < 1000) {
			betAmount += amount * 50;
		} else betAmount += amount * 100;
	}


	/**
	 * contactCursor is a read cursor into the contactCount stored pairs. Once it catches up, the targets
	 * become -1/0 and currentPair becomes null.
	 */
	public static final void nextPair() {
		if (contactCursor >= contactCount) {
			collisionBall = -1;
			collisionOtherBall = -1;
			collisionType = 0;
			collisionPair = null;
			return;
		}
		collisionType = contactPairs[contactCursor][1].type;
		collisionBall = contactPairs[contactCursor][0].kind;
		collisionOtherBall = contactPairs[contactCursor][1].kind;
		collisionPair = contactPairs[contactCursor++];
	}


	public static final void toggleSide() {
		// currentSide is always 0 or 1.
		currentSide = 1 - currentSide;
	}


	public static final void handleCollision(Ball c1, Ball c2) {
		// Records the pair for the rules. For balls that have a ghost, it also updates the bonus
		// trackers according to the type of c2.
		addCollisionPair(c1, c2);
		if (c1.ghost != null) {
			switch (c2.type) {
				case 1: {
					int slot1 = c1.kind;
					int slot2 = c2.kind;
					// A set bankedBallMask bit spreads from one slot to the other, copying from slot1
					// first if both are checked.
					int bit;
					if ((bit = (bankedBallMask >> slot1) & 1) != 0) {
						bankedBallMask |= (bit << slot2);
					} else {
						int bit2;
						if ((bit2 = (bankedBallMask >> slot2) & 1) != 0) {
							bankedBallMask |= (bit2 << slot1);
						}
					}
					// Slot 0 never marks comboBallMask, so contacts involving it cannot set
					// comboPotMade.
					if (slot1 != 0 && slot2 != 0) {
						comboBallMask |= 1 << slot2;
						comboBallMask |= 1 << slot1;
					}
				}
				break;
				// Pockets: under 9-ball every pot counts, and under 8-ball only balls in word 0
				// count. A pot is a bank pot if the ball touched a cushion, or touched a ball that
				// had, and a combo pot if it touched another object ball.
				case 2: {
					int slot = c1.kind;
					if (gameMode == RULES_9BALL || (legalBallMasks[(currentSide << 2) + 0] & (1 << slot)) != 0) {
						potsThisShot++;
						if (slot != 0 && (bankedBallMask & 1 << slot) != 0) {
							bankPotMade = true;
						}
						if (slot != 0 && (comboBallMask & 1 << slot) != 0) {
							comboPotMade = true;
						}
					}
				}
				break;
				// Types 8, 16, 32 and 64 mark c1's kind as banked; loadTableObjects makes segments
				// as type 8 and corners as type 16.
				case 8:
				case 16:
				case 32:
				case 64: {
					int slot = c1.kind;
					bankedBallMask |= 1 << slot;
				}
				break;
				default:
					break;
			}
		}
	}


	/**
	 * Only a pair identical to the last stored one (same order) is skipped. Earlier duplicates are
	 * stored again. 75 is the row count of contactPairs.
	 */
	public static final void addCollisionPair(Ball c1, Ball c2) {
		if (contactCount >= 75) {
			System.err.println("WARNING: Cannot add to collision list: full.");
			return;
		}
		if (contactCount <= 0 || c1 != contactPairs[contactCount - 1][0] || c2 != contactPairs[contactCount - 1][1]) {
			contactPairs[contactCount][0] = c1;
			contactPairs[contactCount][1] = c2;
			contactCount += 1;
		}
	}


	public static final void clearHitState() {
		// Clears the per-shot bonus trackers. applyShotOutcome and resetRack both call it, so
		// bonuses never carry over into the next shot.
		firstHitBall = 0;
		bankPotMade = false;
		comboPotMade = false;
		comboBallMask = 0;
		bankedBallMask = 0;
		potsThisShot = 0;
	}


	public static final void resetRack() {
		// Restores every actor and clears per-rack rule state and bonuses, then returns the cue
		// stick and aim to their start.
		for (Ball actor = tableObjectList; actor != null; actor = actor.next) {
			actor.refresh();
		}
		groupCallPending[0] = false;
		groupCallPending[1] = false;
		targetBallShown = false;
		consecutiveFouls[0] = 0;
		consecutiveFouls[1] = 0;
		pushOutActive = false;
		pushOutOfferPending = false;
		pushOutReplyPending = false;
		// matchStage 21 is set by setupLesson. Skipping this block keeps the spinKeyLocked,
		// cueRaiseLocked and lessonHintBall values chosen there.
		if (matchStage != 21) {
			spinKeyLocked = false;
			cueRaiseLocked = false;
			hintBallAimed = false;
			lessonHintBall = 0;
			potStreak = 0;
		}
		for (int idx = 0; idx < 4; idx++) {
			bonusTable[0][idx] = 0;
			bonusTable[1][idx] = 0;
		}
		stopAllBalls();
		Ball.resetGhosts();
		animateActors();
		cueGap = 131072;
		setVectorXY(aimDirection, 0, 16384);
		rotateAim(0);
		setVectorXY(hitPoint, 0, 0);
		cueStickMode = 0;
		cueStick.refresh();
		rackResult = 0;
		clearHitState();
		handPlacementOpen = false;
	}


	public static final void setupLesson() {
		// Lesson 0 locks spin and cue raise, lesson 1 locks only cue raise, and later lessons lock
		// neither. The hint balls are 3, 9 or 2 by lesson. breakDone true skips the break rules,
		// and matchStage 21 makes state 0 route to rule state 21.
		spinKeyLocked = currentLesson < 1;
		cueRaiseLocked = currentLesson < 2;
		switch (currentLesson) {
			case 0:
			case 1:
				lessonHintBall = 3;
				break;
			case 2:
			case 3:
				lessonHintBall = 9;
				break;
			case 4:
				lessonHintBall = 2;
				break;
			default:
				break;
		}
		lessonStep = 0;
		lessonHintCount = 0;
		breakDone = true;
		gameMode = 21;
		matchType = 5;
		matchStage = 21;
		sideControllers[0] = -1;
		sideControllers[1] = 0;
		currentSide = 0;
		handPlacementOpen = false;
		targetBallShown = false;
		forcedBall = 0;
	}


	/**
	 * -1 for either argument picks a table at random; bitCount(unlockedCharacters) is the number of unlocked
	 * tables.
	 */
	public static final void setupMatch(int first, int second) {
		matchType = 0;
		gameMode = 0;
		lagDone = true;
		int count = bitCount(unlockedCharacters);
		if (first == -1) {
			sideControllers[0] = -1;
			if (count < 9) {
				// With fewer than nine unlocked, side 0 draws from 0..count-2 and side 1 takes
				// count - 1. With 3 unlocked, side 0 gets 0 or 1 and side 1 gets 2. With nine,
				// side 1 redraws until it differs from side 0.
				first = randomBelow(count - 1);
			} else {
				first = randomBelow(9);
			}
		}
		currentSide = 0;
		// loadCharacter writes into the slot named by currentSide, so currentSide has to be set before
		// each call.
		loadCharacter(first);
		if (second == -1) {
			sideControllers[1] = 0;
			if (count < 9) {
				second = count - 1;
			} else {
				while ((second = randomBelow(9)) == first) {
				}
			}
		}
		currentSide = 1;
		loadCharacter(second);
		currentSide = 0;
		panelSide = 0;
		tableOffsetX = 56;
		playerPanelShown = true;
		handPlacementOpen = false;
		targetBallShown = false;
	}


	public static final void setupCareerMatch() {
		// A career match opens with a lag against the opponent for the stage held in progress[4].
		lagDone = false;
		for (Ball actor = tableObjectList; actor != null; actor = actor.next) {
			actor.refresh();
		}
		currentSide = 0;
		sideControllers[0] = -1;
		loadCareerPlayer();
		int idx;
		loadCharacter(sideCharacters[0]);
		currentSide = 1;
		sideControllers[1] = 0;
		idx = progress[4];
		sideCharacters[1] = idx;
		// The opponent's table skips the one already taken by the first side
		if (idx >= sideCharacters[0]) {
			// With sideCharacters[0] = 3, a draw of 3 becomes 4 while a draw of 2 stays 2.
			sideCharacters[1]++;
		}
		loadCharacter(sideCharacters[1]);
		panelSide = 1;
		tableOffsetX = 56;
		playerPanelShown = false;
		matchType = 1;
		gameMode = progress[2];
		consecutiveFouls[0] = 0;
		consecutiveFouls[1] = 0;
		handPlacementOpen = false;
		targetBallShown = false;
	}


	public static final void simulateToFirstContact() {
		// Runs the cue ball's ghost in 66 ms steps until a ball contact, counting the whole steps
		// in fastForwardSteps. After the loop, a last contact that is not a ball sets -1. Screen
		// 12 later skips ahead by that many steps.
		fastForwardSteps = 0;
		stepTimeLeft = 66;

		do {
			stepTimeLeft = Ball.stepBalls(Ball.ghosts, stepTimeLeft, false);
			if (stepTimeLeft >= 0) {
				if (Ball.lastContact != null && Ball.lastContact.type == 1) {
					break;
				}
			} else {
				stepTimeLeft = 66;
				fastForwardSteps++;
			}
		} while (cueBall.ghost.update());

		if (Ball.lastContact != null && Ball.lastContact.type != 1) {
			fastForwardSteps = -1;
		}
	}


	// Stores the positions of the leading actors as one 32-entry frame of the trail buffer
	public static final void recordBreakFrame() {
		int base = replayFramesRecorded++ << 5;
		byte idx = 0;
		for (Ball actor = cueBall; actor != null && actor.kind <= 15; actor = actor.next) {
			// Positions are stored as whole units (>> 14), with y negated back to the resource
			// direction, so each fits a short.
			trailBuffer[base + (idx << 1)] = (short) (actor.ghost.x >> 14);
			trailBuffer[base + (idx << 1) + 1] = (short) (-(actor.ghost.y >> 14));
			idx++;
		}
		recordCount++;
	}


	/**
	 * Reads a frame written by recordBreakFrame. x is shifted right by tableOffsetX, and y is used as stored,
	 * already negated.
	 */
	public static final void replayBreakFrame(int index) {
		int base = index << 5;
		byte idx = 0;
		for (Ball actor = cueBall; actor != null && actor.kind <= 15; actor = actor.next) {
			actor.sprite.posX = trailBuffer[base + (idx << 1)] + (tableOffsetX);
			actor.sprite.posY = trailBuffer[base + (idx << 1) + 1];
			idx++;
		}
		replayFramesShown++;
	}


	public static final void setupUkBalls() {
		for (int idx = 1; idx <= 7; idx++) {
			tableBalls[idx].sprite = new SpriteAnimation(0, 3, 4);
			tableBalls[idx].refresh();
		}
		for (int idx = 9; idx <= 15; idx++) {
			tableBalls[idx].sprite = new SpriteAnimation(0, 3, 6);
			tableBalls[idx].refresh();
		}
		legalBallMasks[1] = 65278;
		legalBallMasks[5] = 65278;
		legalBallMasks[0] = 65278;
		legalBallMasks[4] = 65278;
		tableOpen = true;
	}


	public static final void clearBallGroups() {
		legalBallMasks[1] = 65278;
		legalBallMasks[5] = 65278;
		legalBallMasks[0] = 65278;
		legalBallMasks[4] = 65278;
		tableOpen = true;
	}


	/**
	 * Readies a trick lesson after resetRack: the target masks, side 0 to play, and the table slid
	 * into place as startGame leaves it.
	 */
	public static final void setupLessonTable() {
		clearBallGroups();
		currentSide = 0;
		panelSide = 0;
		playerPanelShown = true;
		tableOffsetX = 56;
	}


	public static final void evaluateShotRules() {
		ruleStateIndex = 0;
		ruleStates[0] = 0;
		runRuleState(0, 0);
		while (ruleStates[ruleStateIndex] != -1) {
			runRuleState(ruleStates[ruleStateIndex], 1);
			nextPair();
		}
	}


	public static final byte lowestBallOnTable() {
		byte min = 15;
		for (Ball actor = cueBall.next; actor != null && actor.kind <= 15; actor = actor.next) {
			if (actor.kind <= min && !actor.detached) {
				min = (byte) actor.kind;
			}
		}
		return min;
	}


	public static final void loadCharacter(int index) {
		tableImage = loadImage(new StringBuffer().append("table/table").append(index).toString());
		sideCharacters[currentSide] = index;
		playerNames[currentSide] = GameScreens.messages[7][index + 101];
		portraitFrames[currentSide] = index;
	}


	public static final boolean isUnlocked(int level) {
		if ((unlockedCharacters & 1 << level) != 0) {
			return true;
		}
		return false;
	}


	public static final void setDeadline(long delta) {
		deadlineMillis = frameStartMs + delta;
	}


	/**
	 * clearDeadline sets 0, which is below any frameStartMs from currentTimeMillis, so this then
	 * returns true.
	 */
	public static final boolean isTimedOut() {
		if (deadlineMillis < frameStartMs) {
			return true;
		}
		return false;
	}


	public static final void clearDeadline() {
		deadlineMillis = 0L;
	}


	// Keeps the anchor within a circle around a fixed point, pulling it back when it strays too far
	public static final void keepCueBallInD() {
		int[] vec;
		(vec = Ball.vectorPool[++Ball.vectorPoolTop])[0] = cueBall.x - 589824;
		vec[1] = cueBall.y + 1474560;
		int len;
		if ((len = vectorLength(vec)) > 163840) {
			scaleVector(vec, (int) (43980465111040L / len >> 14));
			cueBall.x = vec[0] + 589824;
			cueBall.y = vec[1] - 1474560;
		}
		Ball.vectorPoolTop--;
	}


	/**
	 * Limits in 14-bit fixed point: x stays within 11.25..62.75 and y within -115.75..-11.25. In
	 * baulkOnly, up stops at -91.0. Only in baulkOnly with gameMode 1 does the circular bound replace
	 * the box for left, right and down.
	 */
	public static final boolean moveCueBallInHand() {
		boolean moved = false;
		if (keyBuffer[1] == -4) {
			moved = true;
			cueBall.moveBy(cueMoveStep, 0);
			if (baulkOnly && gameMode == RULES_UK_8BALL) {
				keepCueBallInD();
			} else if (cueBall.x > 1028096) {
				cueBall.x = 1028096;
			}
		}
		if (keyBuffer[1] == -3) {
			moved = true;
			cueBall.moveBy(-cueMoveStep, 0);
			if (baulkOnly && gameMode == RULES_UK_8BALL) {
				keepCueBallInD();
			} else if (cueBall.x < 184320) {
				cueBall.x = 184320;
			}
		}
		if (keyBuffer[1] == -1) {
			moved = true;
			cueBall.moveBy(0, cueMoveStep);
			if (baulkOnly) {
				if (cueBall.y > -1490944) {
					cueBall.y = -1490944;
				}
			} else if (cueBall.y > -184320) {
				cueBall.y = -184320;
			}
		} else if (keyBuffer[1] == -2) {
			moved = true;
			cueBall.moveBy(0, -cueMoveStep);
			if (baulkOnly && gameMode == RULES_UK_8BALL) {
				keepCueBallInD();
			} else if (cueBall.y < -1896448) {
				cueBall.y = -1896448;
			}
		}
		return moved;
	}


	public static final void assignBallGroups(int sideA, int sideB) {
		tableOpen = false;
		targetBallShown = true;
		groupCallPending[0] = true;
		groupCallPending[1] = true;
		// 254 covers bits 1-7 and 65024 covers bits 9-15, the two actor ranges set up by
		// setupUkBalls. Each side owns four ints of legalBallMasks, starting at side << 2.
		legalBallMasks[(sideA << 2) + 0] = 254;
		legalBallMasks[(sideB << 2) + 0] = 65024;
		legalBallMasks[(sideA << 2) + 1] = 254;
		legalBallMasks[(sideB << 2) + 1] = 65024;
		sideTargetBalls[sideA] = 3;
		sideTargetBalls[sideB] = 11;
		if (gameMode == RULES_UK_8BALL) {
			sideTargetBalls[sideA] = 1;
			sideTargetBalls[sideB] = 3;
		}
	}


	public static final void randomBreakSpot(int[] v) {
		int a1 = randomBelow(10);
		int offset = -randomBelow(10 - a1);
		setVectorXY(v, (36 + ((randomBelow(2) >= 1) ? a1 : -a1)) << 14, (-90 + offset) << 14);
	}


	public static final int[] loadIntResource(int id) {
		Object unused = null;
		byte[] bytes;
		int count;
		int[] values = new int[count = (bytes = GameScreens.readResourceBytes(1, id)).length >> 2];
		int offset = 0;
		for (int idx = 0; idx < values.length; idx++) {
			values[idx] = readIntBE(bytes, offset);
			offset += 4;
		}
		return values;
	}


	public static final void beginMatch() {
		matchStage = 2;
		if (gameMode == RULES_US_8BALL) {
			loadLayout(0);
			clearBallGroups();
		} else if (gameMode == RULES_UK_8BALL) {
			loadLayout(0);
			setupUkBalls();
		} else if (gameMode == RULES_9BALL) {
			loadLayout(1);
			clearBallGroups();
		}
		jitterRack();
		breakDone = false;
		strikePending = false;
		resetRack();
		if (menuContext == 4) {
			if (progress[5] > 0) {
				progress[5]--;
			} else {
				progress[5] = 0;
			}
		}
		// Both sides get the same single-bit mask for forcedBall, so only that slot can be
		// selected.
		if (gameMode == RULES_9BALL) {
			targetBallShown = true;
			tableOpen = false;
			forcedBall = 1;
			legalBallMasks[(currentSide << 2) + 1] = 1 << forcedBall;
			legalBallMasks[(1 - currentSide << 2) + 1] = 1 << forcedBall;
			sideTargetBalls[0] = forcedBall;
			sideTargetBalls[1] = forcedBall;
			queueSpeech(1, 0);
		} else {
			forcedBall = 0;
		}
		handPlacementOpen = true;
		if (menuContext == 3) {
			queueSpeech(53 + 3 * sideCharacters[1], 1);
		}
		respotPending = false;
		respotMask = 0;
	}


	public static final void sweepPowerBar() {
		// Step grows from 491 at angle 0 to 1474 + 491 = 1965 at 16384. powerGauge sweeps between
		// 0 and 16384, and powerRising holds the sweep direction.
		int step = (int) ((long) powerGauge * 1474L >> 14) + 491;
		if (powerRising) {
			powerGauge += step;
			if (powerGauge > 16384) {
				powerGauge = 16384;
				powerRising = false;
			}
		} else {
			powerGauge -= step;
			if (powerGauge < 0) {
				powerGauge = 0;
				powerRising = true;
			}
		}
	}


	public static final void stopAllBalls() {
		for (int idx = 0; idx < 16; idx++) {
			tableBalls[idx].touchedTypes = 0;
			setVectorXY(tableBalls[idx].direction, 0, 0);
			setVectorXY(tableBalls[idx].spinVector, 0, 0);
			tableBalls[idx].firstHop = 0;
			tableBalls[idx].secondHop = 0;
			tableBalls[idx].sideSpin = 0;
		}
	}


	public static final void startCueStrike() {
		cueStickMode = 9;
		backswingLength = aimPower * 90 / 3 + 49152;
		Ball.resetGhosts();
		contactCount = 0;
		setupShot(cueBall.ghost, false);
		if (!breakDone) {
			simulateToFirstContact();
			recordCount = 0;
			replayFramesRecorded = 0;
		}
	}


	public static final void announceGroup() {
		if ((matchType == 2 && groupCallPending[currentSide]) || (currentSide == 0 && groupCallPending[0])) {
			groupCallPending[currentSide] = false;
			switch (sideTargetBalls[currentSide]) {
				case 1:
					queueSpeech(46, 0);
					break;
				case 3:
					queueSpeech((gameMode == RULES_UK_8BALL) ? 45 : 48, 0);
					break;
				case 11:
					queueSpeech(47, 0);
					break;
				default:
					break;
			}
		}
	}


	private void loadLogoStep(int step) {
		if (imgLogoSingle != null) {
			imgLogoSingle = null;
		}
		try {
			switch (step) {
				case 1: {
					for (int idx = 0; idx < logoImages.length; idx++) {
						logoImages[idx] = Image.createImage(new StringBuffer("/res/logoG/").append(idx).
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
		graphics.drawRegion(logoImages[0], 0, 27, logoImages[0].getWidth(), 85, 0, screenWidth >> 1, 40, 17);
		graphics.drawImage(logoImages[7], screenWidth >> 1, 175, 17);
	}


	public final void playLogoRoll(Graphics graphics) {
		logoRollFrame++;
		// The logo plays for rollSequence.length - 1 frames, then switches screens on the next call.
		if (logoRollFrame <= rollSequence.length - 1) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(logoImages[2], screenWidth >> 1, screenHeight >> 3, 17);
			drawRollLogo(graphics);
		} else {
			exitScreen = 28;
			nextPhase = 0;
			screenStack[stackTop] = exitScreen;
			nextScreen = exitScreen;
			nextPhase = 0;
			exitScreen = 0;
			if (musicEnabled) {
				GameScreens.stopTitleMusic(true);
				titleMusic.close();
				System.gc();
			}
			GameScreens.loadBgm();
			if (musicEnabled) {
				GameScreens.playBgm();
			}

			// Release the logo frames that are no longer needed, keeping a few for later use
			for (int idx = 1; idx < logoImages.length - 1; idx++) {
				if (idx != 3) {
					logoImages[idx] = null;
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
				short[] ss = rollLayouts[rollIndex];
				for (int idx = 0; idx < ss.length / 4; idx++) {
					short[] frame = rollFrame(ss[idx * 4 + 1]);
					short s1 = ss[idx * 4 + 2];
					short s2 = ss[idx * 4 + 3];
					int iconIndex = ss[idx * 4] - 1;

					if (logoImages[iconIndex + 4] != null) {
						drawImageWithMode(graphics, frame[0], frame[1], frame[2], frame[3],
								s1 + 32, s2 + 39, 0, logoImages[iconIndex + 4], false);
					}
				}
			}
		} catch (Exception e1) {
			System.out.println(new StringBuffer("drawRollLogo er: ").append(e1).toString());
		}
	}


	private short[] rollFrame(int index) {
		return rollFrameRects[Math.abs(index) - 1];
	}


	/**
	 * Pre-incremented, so the first call reads rollSequence[1] and index 0 is read only after a wrap.
	 * A negative value makes drawRollLogo draw nothing.
	 */
	private int nextRollIndex() {
		rollPointer++;
		if (rollPointer > rollSequence.length - 1) {
			rollPointer = 0;
		}
		return rollSequence[rollPointer];
	}



    // Draws a width x height region of the image at (dstX, dstY) with the given transform; nothing is drawn when clipOnly is set.
    public static final void drawImageWithMode(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY, int transform, Image image, boolean clipOnly) {
        graphics.setClip(dstX, dstY, width, height);
        if (!clipOnly) {
            switch (transform) {
                case 0:
                    graphics.drawImage(image, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
                    return;
                case 1:
                    graphics.drawRegion(image, srcX, srcY, width, height, 2, dstX, dstY,
                            Graphics.LEFT | Graphics.TOP);
                    return;
                case 2:
                    graphics.drawRegion(image, srcX, srcY, width, height, 1, dstX, dstY,
                            Graphics.LEFT | Graphics.TOP);
                    return;
                case 3:
                    graphics.drawRegion(image, srcX, srcY, width, height, 3, dstX, dstY,
                            Graphics.LEFT | Graphics.TOP);
                    break;
                default:
                    break;
            }
        }
    }



    public static final void handlePauseMenu() {
        switch (readMenuChoice(GameScreens.pauseMenu)) {
            case 28:
            case 61:
                GameScreens.drawTableScene(gfx);
                stackTop--;
                nextScreen = screenStack[stackTop];
                nextPhase = 1;
                return;
            case 29:
                stackTop++;
                screenStack[stackTop] = 30;
                nextScreen = 30;
                nextPhase = 0;
                return;
            case 30:
                stackTop++;
                screenStack[stackTop] = 32;
                nextScreen = 32;
                nextPhase = 0;
                return;
            case 31:
                noticeId = 27;
                stackTop++;
                screenStack[stackTop] = 15;
                nextScreen = 15;
                nextPhase = 0;
                return;
            case 32:
                noticeId = 23;
                stackTop++;
                screenStack[stackTop] = 15;
                nextScreen = 15;
                nextPhase = 0;
                return;
            default:
                GameScreens.drawMenuList(gfx, GameScreens.pauseMenu, true, -1, -1);
                return;
        }
    }


    public final void handleMainMenu() {
        if (spinCueImage == null) spinCueImage = loadImage("cue1");
        if (powerBarImage == null) powerBarImage = loadImage("power");
        if (hitPointImage == null) hitPointImage = loadImage("ap");
        if (panelFrameImage == null) panelFrameImage = loadImage("back");
        angleStep++;
        if (angleStep > (GameScreens.angleOffsets.length >> 1) - 1) angleStep = 0;
        if (!menuConfirmed) {
            speedStep++;
            if (speedStep > GameScreens.speedSteps.length - 1) speedStep = 0;
            if (keyBuffer[0] == -3) {
                GameScreens.menuLabelHidden = true;
                decrementOrReset(0, 6);
            } else if (keyBuffer[0] == -4) {
                GameScreens.menuLabelHidden = true;
                stepUpOrWrap(6, 0);
            } else if (keyBuffer[0] == -6 || keyBuffer[0] == Canvas.KEY_NUM5 || keyBuffer[0] == -5) {
                menuConfirmed = true;
            }
        }
        if (!menuConfirmed) {
            return;
        }
        menuConfirmed = false;
        switch (menuCursor) {
            case 0:
                stackTop++;
                screenStack[stackTop] = 51;
                nextScreen = 51;
                nextPhase = 0;
                break;
            case 1:
                // This replaces nextScreen without a push, so the stack top still holds the
                // previous id.
                nextScreen = 50;
                nextPhase = 0;
                break;
            case 2:
                exitScreen = 57;
                nextScreen = 57;
                break;
            case 3:
                menuContext = 7;
                exitScreen = 39;
                nextPhase = 2;
                break;
            case 4:
                menuContext = 9;
                stackTop++;
                screenStack[stackTop] = 32;
                nextScreen = 32;
                nextPhase = 0;
                break;
            case 5:
                exitScreen = 52;
                nextPhase = 2;
                break;
            case 6:
                menuContext = 11;
                noticeId = 35;
                stackTop++;
                screenStack[stackTop] = 15;
                nextScreen = 15;
                nextPhase = 0;
                break;
        }
    }


    public static final void updateMatchTurn() {
        if (!isSpeechQueueEmpty()) {
            followUpScreen = -1;
            stackTop++;
            screenStack[stackTop] = 43;
            nextScreen = 43;
            nextPhase = 0;
            return;
        }
        if (panelSide != currentSide) {
            panelSide = currentSide;
            stackTop++;
            screenStack[stackTop] = 24;
            nextScreen = 24;
            nextPhase = 0;
            return;
        }
        if (respotPending) {
            int[] vct = new int[2];
            int step = 0x12000;
            // Bits 15 down to 1 of respotMask map to tableBalls[15..1], highest index first; bit 0 is
            // never examined. Each call respawns at most one actor, clears its bit and returns.
            // respotPending is cleared only on a call that finds no set bit.
            for (int i = 15; i > 0; i--) {
                if (((respotMask >> i) & 1) != 0) {
                    Ball actor = tableBalls[i];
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
                    carriedBall = actor;
                    followUpScreen = -1;
                    respotMask &= ~(1 << i);
                    stackTop++;
                    screenStack[stackTop] = 22;
                    nextScreen = 22;
                    nextPhase = 0;
                    return;
                }
            }
            respotPending = false;
        }
        // This forces ballInHand, so the ballInHand branch below also runs in this same call.
        // followUpScreen is computed here and then again there.
        if (handPlacementOpen && !breakDone) {
            carriedBall = cueBall;
            // -1 in sideControllers means no state is set for that player; that case gives 5, any other
            // value gives 18.
            followUpScreen = sideControllers[currentSide] != -1 ? 18 : 5;
            ballInHand = true;
        }
        if (ballInHand && !cueBallPlaced) {
            resetShotSetup();
            carriedBall = cueBall;
            followUpScreen = sideControllers[currentSide] != -1 ? 18 : 5;
            if (followUpScreen == 18) {
                stackTop++;
                screenStack[stackTop] = 18;
                nextScreen = 18;
                nextPhase = 0;
            } else {
                setVectorXY(cueBall.pos, 589824, -1490944);
                stackTop++;
                screenStack[stackTop] = 22;
                nextScreen = 22;
                nextPhase = 0;
            }
        } else if (strikePending) {
            stackTop++;
            screenStack[stackTop] = 10;
            nextScreen = 10;
            nextPhase = 0;
        } else {
            resetShotSetup();
            if (sideControllers[currentSide] == -1) {
                stackTop++;
                screenStack[stackTop] = 6;
                nextScreen = 6;
                nextPhase = 0;
            } else {
                stackTop++;
                screenStack[stackTop] = 19;
                nextScreen = 19;
                nextPhase = 0;
            }
        }
    }


    /**
     * The outer switch dispatches on bitCount of GameScreens.noticeMenu; the inner switches use
     * noticeId. handlePauseMenu sets noticeId to 23 or 27 and handleMainMenu sets it to 35
     * before pushing screen 15.
     */
    public final void handleNoticeAnswer() {
        switch (readMenuChoice(GameScreens.noticeMenu)) {
            case 63:
                switch (noticeId) {
                    case 21:
                    case 24:
                    case 27:
                        switch (matchType) {
                            case 0:
                                // Only noticeId 24 starts the next entry of sideCharacters; 21 and
                                // 27 restart the same one.
                                if (noticeId == 24) {
                                    setupMatch(sideCharacters[0],
                                            sideCharacters[1] + 1);
                                } else {
                                    setupMatch(sideCharacters[0],
                                            sideCharacters[1]);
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
                                while (screenStack[--stackTop] != 21) {
                                }
                                nextScreen = 21;
                                nextPhase = 0;
                                return;
                        }
                        break;
                    case 23:
                        // tutorialPending is consumed once and the game is saved before screen 43 is
                        // pushed with followUpScreen 28. Without the bonus, the flow goes straight
                        // to screen 28.
                        if (tutorialPending && matchType == 5) {
                            tutorialPending = false;
                            GameScreens.saveGame();
                            queueSpeech(3, 0);
                            followUpScreen = 28;
                            stackTop++;
                            screenStack[stackTop] = 43;
                            nextScreen = 43;
                            nextPhase = 0;
                        } else {
                            goToScreen(28);
                        }
                        break;
                    case 25:
                        pushOutActive = true;
                        pushOutOfferPending = false;
                        stackTop--;
                        nextScreen = screenStack[stackTop];
                        nextPhase = 1;
                        break;
                    case 26:
                        pushOutReplyPending = false;
                        stackTop--;
                        nextScreen = screenStack[stackTop];
                        nextPhase = 1;
                        break;
                    case 35:
                        exitScreen = 58;
                        nextScreen = 58;
                        break;
                    case 37:
                        stackTop--;
                        nextScreen = screenStack[stackTop];
                        nextPhase = 1;
                        break;
                }
                break;
            case 64:
                switch (noticeId) {
                    case 21:
                        switch (matchType) {
                            case 5:
                                if (tutorialPending) {
                                    // The flag is cleared and the game saved even when menuContext is
                                    // neither 4 nor 5. In that case control falls through to
                                    // screen 28.
                                    tutorialPending = false;
                                    GameScreens.saveGame();
                                    if (menuContext == 4) {
                                        queueSpeech(3, 0);
                                        followUpScreen = 45;
                                        stackTop++;
                                        screenStack[stackTop] = 43;
                                        nextScreen = 43;
                                        nextPhase = 0;
                                        return;
                                    } else if (menuContext == 5) {
                                        queueSpeech(3, 0);
                                        followUpScreen = 46;
                                        stackTop++;
                                        screenStack[stackTop] = 43;
                                        nextScreen = 43;
                                        nextPhase = 0;
                                        return;
                                    }
                                }
                                break;
                        }
                        goToScreen(28);
                        break;
                    case 23:
                    case 27:
                        stackTop--;
                        nextScreen = screenStack[stackTop];
                        nextPhase = 1;
                        break;
                    case 24:
                        goToScreen(28);
                        break;
                    case 25:
                        pushOutActive = false;
                        pushOutOfferPending = false;
                        stackTop--;
                        nextScreen = screenStack[stackTop];
                        nextPhase = 1;
                        break;
                    case 26:
                        pushOutReplyPending = false;
                        toggleSide();
                        stackTop--;
                        nextScreen = screenStack[stackTop];
                        nextPhase = 1;
                        break;
                    case 35:
                        stackTop--;
                        nextScreen = screenStack[stackTop];
                        nextPhase = 1;
                        break;
                    case 37:
                        ballInHand = false;
                        stackTop--;
                        nextScreen = screenStack[stackTop];
                        nextPhase = 1;
                        break;
                }
                break;
            case 70:
                assignBallGroups(1 - panelSide, panelSide);
                stackTop--;
                nextScreen = screenStack[stackTop];
                nextPhase = 1;
                break;
            case 71:
                assignBallGroups(panelSide, 1 - panelSide);
                stackTop--;
                nextScreen = screenStack[stackTop];
                nextPhase = 1;
                break;
            case 61:
                stackTop--;
                nextScreen = screenStack[stackTop];
                nextPhase = 1;
                break;
        }
    }


    public static final void handleOptionKeys() {
        switch (readMenuChoice(GameScreens.optionsMenu)) {
            case 12:
                musicEnabled = !musicEnabled;
                if (!musicEnabled) {
                    GameScreens.stopBgm();
                } else {
                    GameScreens.playBgm();
                }
                GameScreens.saveGame();
                break;
            case 13:
                aimLineEnabled = !aimLineEnabled;
                GameScreens.saveGame();
                break;
            case 61:
                stackTop--;
                nextScreen = screenStack[stackTop];
                nextPhase = 1;
                break;
        }
    }


    private void openUrlAndExit() {
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                try {
                    ((MIDlet) GameMidlet.instance).platformRequest("http://portal.example/gamecms/go/jpgd");
                } catch (Exception e3) {
                    System.out.println("concentwap---error----------" + e3);
                }
            } else {
                nextScreen = 86;
                if (bgMusic != null) {
                    GameScreens.stopBgm();
                }
                running = false;
                goToScreen(-1);
            }
        }
    }



    public final void drawMoreGamesPrompt(Graphics g) {
        g.setFont(defaultFont);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(logoImages[3],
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
        // moreGamesEnabled selects which of the two prompt layouts is drawn.
        if (!moreGamesEnabled) {
            g.setColor(0x00FFFFFF);
            g.drawString("\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417\uff1f", screenWidth >> 1, 50, 17);
            g.drawString("\u662f", 1, screenHeight - 20, 20);
            g.drawString("\u5426", screenWidth - 20, screenHeight - 20, 20);
        } else {
            g.drawImage(logoImages[3],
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



    public final void handleHelpMenu() {
        if (keyBuffer[0] == -1) {
            decrementOrReset(0, 2);
        } else if (keyBuffer[0] == -2) {
            stepUpOrWrap(2, 0);
        } else if (keyBuffer[0] == -7) {
            // This pop uses nextPhase 0, unlike the pops elsewhere, which use 1.
            stackTop--;
            nextScreen = screenStack[stackTop];
            nextPhase = 0;
        } else if (keyBuffer[0] == -6
                || keyBuffer[0] == Canvas.KEY_NUM5
                || keyBuffer[0] == -5) {
            // Choices 0 and 2 both push screen 27 and differ only in textMessageId.
            switch (menuCursor) {
                case 0:
                    textMessageId = 11;
                    stackTop++;
                    screenStack[stackTop] = 27;
                    nextScreen = 27;
                    nextPhase = 0;
                    break;
                case 1:
                    stackTop++;
                    screenStack[stackTop] = 37;
                    nextScreen = 37;
                    nextPhase = 0;
                    break;
                case 2:
                    textMessageId = 12;
                    stackTop++;
                    screenStack[stackTop] = 27;
                    nextScreen = 27;
                    nextPhase = 0;
                    break;
            }
        }
    }


    public final void handleTextPage() {
        if (keyBuffer[0] == -6
                || keyBuffer[0] == Canvas.KEY_NUM5
                || keyBuffer[0] == -5) {
            // Unlike the other pops, nextScreen is read before stackTop drops, so it takes the id
            // at the old top. nextPhase is 2 here, not 1.
            nextScreen = screenStack[stackTop];
            nextPhase = 2;
            menuCursor = 0;
            stackTop--;
        } else if (keyBuffer[0] == -1 && textPage > 0) {
            textPage--;
        } else if (textPage < textPages.length - 1 && keyBuffer[0] == -2) {
            textPage++;
        }
    }



    public static final void handlePowerInput() {
        if (keyBuffer[0] == -6) {
            stackTop++;
            screenStack[stackTop] = 31;
            nextScreen = 31;
            nextPhase = 0;
        } else if (keyBuffer[0] == Canvas.KEY_NUM5
                || keyBuffer[0] == -5) {
            strikePending = true;
            cueStickMode = 1;
            stackTop--;
            nextScreen = screenStack[stackTop];
            nextPhase = 1;
            exitScreen = 0;
        } else if (keyBuffer[0] == -7) {
            aimPower = 0;
            cueStick.refresh();
            // In practice mode the screen stays put and only mode changes. Otherwise the stack is
            // popped, and bonusCounter is reset when matchType is 5.
            if (spinScreenUsed) {
                nextPhase = 2;
                exitScreen = 7;
            } else {
                if (matchType == 5) {
                    lessonStep = 0;
                }
                cueStickMode = 1;
                stackTop--;
                nextScreen = screenStack[stackTop];
                nextPhase = 1;
                exitScreen = 0;
            }
        }
    }


    public static final void handleAimInput() {
        if (!isSpeechQueueEmpty()) {
            followUpScreen = -1;
            stackTop++;
            screenStack[stackTop] = 43;
            nextScreen = 43;
            nextPhase = 0;
        } else if (panelSide != currentSide) {
            panelSide = currentSide;
            stackTop++;
            screenStack[stackTop] = 24;
            nextScreen = 24;
            nextPhase = 0;
        } else if (handPlacementOpen && ballInHand) {
            cueBall.pos[0] = cueBall.x;
            cueBall.pos[1] = cueBall.y;
            carriedBall = cueBall;
            stackTop++;
            screenStack[stackTop] = 22;
            nextScreen = 22;
            nextPhase = 0;
        } else {
            if (hintBallAimed) {
                // On level 4 the count flips to 3 unless it already is 3, in which case it becomes
                // 0. On every other level it drops to 0. lessonHintCount is incremented before use, so
                // with lessonSettings[currentLesson][1] = 10 and lessonHintCount 2, the value pushed is
                // 13.
                if (lessonHintBall > 0) {
                    if (currentLesson == 4) {
                        if (lessonHintBall != 3) lessonHintBall = 3;
                        else lessonHintBall = 0;
                    } else {
                        lessonHintBall = 0;
                    }
                    hintBallAimed = false;
                    lessonHintCount++;
                    queueSpeech(GameScreens.lessonSettings[currentLesson][1]
                            + lessonHintCount, 1);
                    followUpScreen = -1;
                    stackTop++;
                    screenStack[stackTop] = 43;
                    nextScreen = 43;
                    nextPhase = 0;
                    return;
                }
            }
            // Key priority is fixed: fire (NUM5 or -5), then NUM0 unless spinKeyLocked, then -6. Only
            // one of them acts per call.
            if (keyBuffer[0] == Canvas.KEY_NUM5
                    || keyBuffer[0] == -5) {
                nextPhase = 2;
                exitScreen = 9;
                return;
            }
            if (keyBuffer[0] == Canvas.KEY_NUM0 && !spinKeyLocked) {
                nextPhase = 2;
                exitScreen = 7;
                return;
            }
            if (keyBuffer[0] == -6) {
                stackTop++;
                screenStack[stackTop] = 31;
                nextScreen = 31;
                nextPhase = 0;
                return;
            }
            if (keyBuffer[0] == -6) {
                if (ballInHand) {
                    handPlacementOpen = true;
                }
            }
            if (!soundDisabled) {
                // Held aim keys accelerate the aim step up to a cap
                boolean aim = false;
                // Left and right aim use keyBuffer[1], so they repeat while held; the other keys
                // here use keyBuffer[0]. If both directions are held, both rotateAim calls run in the
                // same frame.
                if (keyBuffer[1] == -3 || keyBuffer[1] == Canvas.KEY_NUM4) {
                    aim = true;
                    rotateAim(aimTurnStep);
                }
                if (keyBuffer[1] == -4 || keyBuffer[1] == Canvas.KEY_NUM6) {
                    aim = true;
                    rotateAim(-aimTurnStep);
                }
                if (keyBuffer[0] == 35) {
                    aim = true;
                    rotateAim(0x200000);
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
                    // rotateAim already received the value from before this increase, so the faster
                    // step takes effect from the next frame.
                    aimTurnStep = Math.min(aimTurnStep + 0x2000, 0x18000);
                } else {
                    aimTurnStep = 0x1000;
                }
            }
        }
    }


    public static final void simulateShotFrame() {
        Ball.movingCount = 0;
        // The step is 66 while breakDone is set. Otherwise it is elapsedMs capped at 132: 50
        // stays 50, 200 becomes 132. movingCount is zeroed first so it reflects only this step.
        Ball.simulate(breakDone ? 66
                : 132 >= elapsedMs ? elapsedMs : 132);
        if (keyBuffer[0] == -6) {
            stackTop++;
            screenStack[stackTop] = 31;
            nextScreen = 31;
            nextPhase = 0;
        } else if (Ball.movingCount == 0) {
            evaluateShotRules();
            nextPhase = 2;
            exitScreen = 14;
        }
    }


    public final void decrementOrReset(int limit, int wrapTo) {
        // At or below limit, menuCursor jumps to wrapTo; otherwise it steps down by one. With (0, 6):
        // 0 becomes 6 and 3 becomes 2.
        menuCursor = (menuCursor <= limit) ? wrapTo : --menuCursor;
    }


    public final void stepUpOrWrap(int limit, int wrapTo) {
        // At or above limit, menuCursor jumps to wrapTo; otherwise it steps up by one. With (6, 0): 6
        // becomes 0 and 2 becomes 3.
        menuCursor = (menuCursor >= limit) ? wrapTo : ++menuCursor;
    }


    public final void advanceHoldTimer() {
        splashTicks++;
        // nextPhase becomes 2 on every 15th call, and the count restarts each time.
        if (splashTicks >= 15) {
            splashTicks = 0;
            nextPhase = 2;
        }
    }


    public final void advanceShortTimer() {
        splashTicks++;
        // splashTicks is not reset, so from the 5th call on nextPhase is set to 2 on every call.
        if (splashTicks >= 5) nextPhase = 2;
    }


    private void loadMenuImages() {
        if (cueImage == null)
            cueImage = loadImage("cue0");
        if (titleImage == null)
            titleImage = loadImage("mainMenu");
        if (menuTitleImage == null)
            menuTitleImage = loadImage("title");
        if (menuLabelsImage == null)
            menuLabelsImage = loadImage("mu");
    }


    private void releaseMenuImages() {
        if (titleImage != null)
            titleImage = null;
        if (menuTitleImage != null)
            menuTitleImage = null;
        if (cueImage != null)
            cueImage = null;
        if (menuLabelsImage != null)
            menuLabelsImage = null;
    }




   // Advances the current screen by one step; screenStack is used as the screen stack, stackTop as its top.
   public final void dispatchState() {
      // currentScreen and screenPhase are copied from nextScreen and nextPhase once per call. Any
      // transition set below therefore takes effect on the next call, and each call runs exactly
      // one phase of one screen.
      if(currentScreen != nextScreen) {
         currentScreen = nextScreen;
      }

      if(screenPhase != nextPhase) {
         screenPhase = nextPhase;
      }

      // Each screen has three phases. Phase 0 sets up once and moves to nextPhase 1. Phase 1 runs
      // every call until it moves on. Phase 2 leaves, usually to the screen held in mode, and then
      // resets mode to 0. A push raises stackTop and writes the new screen there. A replace
      // overwrites screenStack[stackTop] in place. A pop lowers stackTop and resumes the entry
      // found there. The stack depth must stay within the 10 entries of screenStack. Screen values
      // with no case here do nothing.
      switch(currentScreen) {
      case 0:
         switch(screenPhase) {
         case 0:
            advanceHoldTimer();
            break;
         case 1:
            advanceShortTimer();
            break;
         case 2:
            screenStack[stackTop] = 29;
            nextScreen = 29;
            nextPhase = 0;
         }

         return;
      case 1:
         switch(screenPhase) {
         case 0:
            matchStage = 1;
            loadLayout(2);
            resetRack();
            cueRaised = false;
            lagDone = false;
            strikePending = false;
            secondLagPlaced = false;
            breakDone = true;
            eightBall.setPosition(0, 0);
            cueStickMode = 1;
            cueStick.update();
            contactCount = 0;
            nextPhase = 1;
            break;
         case 1:
            cueStick.update();
            if(!isSpeechQueueEmpty()) {
               followUpScreen = -1;
               ++stackTop;
               screenStack[stackTop] = 43;
               nextScreen = 43;
               nextPhase = 0;
               return;
            }

            if(panelSide != currentSide) {
               panelSide = currentSide;
               ++stackTop;
               screenStack[stackTop] = 24;
               nextScreen = 24;
               nextPhase = 0;
               return;
            }

            if(!strikePending) {
               resetShotSetup();
               if(sideControllers[currentSide] == -1) {
                  ++stackTop;
                  screenStack[stackTop] = 8;
                  nextScreen = 8;
                  nextPhase = 0;
                  return;
               }

               ++stackTop;
               screenStack[stackTop] = 19;
               nextScreen = 19;
               nextPhase = 0;
               return;
            }

            ++stackTop;
            screenStack[stackTop] = 11;
            nextScreen = 11;
            nextPhase = 0;
         }

         return;
      case 2:
         switch(screenPhase) {
         case 0:
            cueBallPlaced = false;
            beginMatch();
            nextPhase = 1;
            break;
         case 1:
            updateMatchTurn();
         }

         return;
      case 3:
         switch(screenPhase) {
         case 0:
            // winnerSide is 0 when rackResult matches the current side, meaning side 0 with
            // type 2 or side 1 with type 3. Every other combination gives 1.
            if(currentSide == 0 && rackResult == 2 || currentSide == 1 && rackResult == 3) {
               winnerSide = 0;
            } else {
               winnerSide = 1;
            }

            // The message id steps by 3 per sideCharacters[1]. For sideCharacters[1] = 2 it is 61 when
            // winnerSide is 0 and 60 otherwise.
            if(matchStage != 1 && (matchType == 1 || matchType == 0)) {
               if(winnerSide == 0) {
                  queueSpeech(55 + 3 * sideCharacters[1], 1);
                  nextPhase = 1;
                  break;
               }

               queueSpeech(54 + 3 * sideCharacters[1], 1);
            }

            nextPhase = 1;
            break;
         case 1:
            if(!isSpeechQueueEmpty()) {
               followUpScreen = -1;
               ++stackTop;
               screenStack[stackTop] = 43;
               nextScreen = 43;
               nextPhase = 0;
               return;
            }

            if(matchStage == 1) {
               if(rackResult == 1) {
                  goToScreen(1);
                  return;
               }

               goToScreen(2);
               return;
            }

            if(matchStage == 21) {
               // Unlike the other exits of this phase, matchStage 21 pops straight back to the
               // caller.
               --stackTop;
               nextScreen = screenStack[stackTop];
               nextPhase = 1;
               return;
            }

            if(matchType != 1) {
               if(winnerSide == 0 && matchType != 2) {
                  --stackTop;
                  screenStack[stackTop] = 4;
                  nextScreen = 4;
                  nextPhase = 0;
                  return;
               }

               if(winnerSide == panelSide && matchType == 2) {
                  --stackTop;
                  screenStack[stackTop] = 4;
                  nextScreen = 4;
                  nextPhase = 0;
                  return;
               }

               --stackTop;
               screenStack[stackTop] = 23;
               nextScreen = 23;
               nextPhase = 0;
               return;
            }

            // matchType 1 replaces only this frame with 41 and leaves the caller's entry in place.
            screenStack[stackTop] = 41;
            nextScreen = 41;
            nextPhase = 0;
         }

         return;
      case 4:
         switch(screenPhase) {
         case 0:
            payMatchWinnings(matchType);
            setDeadline(40L);
            nextPhase = 1;
            break;
         case 1:
            // Once the 40 ms deadline passes, matchType chooses the outcome. A value of 4, or
            // anything not listed, keeps this screen waiting in phase 1 with no exit.
            if(isTimedOut()) {
               switch(matchType) {
               case 0:
                  nextPhase = 2;
                  exitScreen = 42;
                  return;
               case 1:
                  // This advances progress[4]. Screen 16 later uses progress[4] directly as a row
                  // of GameScreens.stageBets, so it must stay below that table's length.
                  ++progress[4];
                  progress[5] = 3;
                  GameScreens.saveGame();
                  nextPhase = 2;
                  exitScreen = 40;
                  return;
               case 2:
               case 3:
                  noticeId = 24;
                  ++stackTop;
                  screenStack[stackTop] = 15;
                  nextScreen = 15;
                  nextPhase = 0;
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
            if(menuContext == 4) {
               GameScreens.saveGame();
            }

            clearDeadline();
            screenStack[stackTop] = exitScreen;
            nextScreen = exitScreen;
            nextPhase = 0;
            exitScreen = 0;
         }

         return;
      case 5:
         switch(screenPhase) {
         case 0:
            cueStickMode = 0;
            cueBall.detached = false;
            cueBall.lastHit = null;
            cueBall.moving = false;
            cueBall.firstHop = 0;
            cueBall.secondHop = 0;
            cueBall.sprite.setSequence(2);
            cueBall.placementState = 3;
            // With handPlacementOpen and no breakDone, baulkOnly is switched on and the anchor is not
            // repositioned. Otherwise the anchor is moved to the same fixed start point that
            // screen 18 uses.
            if(handPlacementOpen && !breakDone) {
               baulkOnly = true;
            } else {
               cueBall.x = 589824;
               cueBall.y = -1490944;
            }

            pulseColorA = 49216;
            pulseColorB = 16777215;
            nextPhase = 1;
            break;
         case 1:
            if(!isSpeechQueueEmpty()) {
               followUpScreen = -1;
               ++stackTop;
               screenStack[stackTop] = 43;
               nextScreen = 43;
               nextPhase = 0;
               exitScreen = 0;
               return;
            }

            if(moveCueBallInHand()) {
               // While a direction key is held, cueMoveStep grows by 4096 per call up to 65536.
               // Starting from 16384 it reaches the cap after 12 calls. Releasing the key drops it
               // back to 16384.
               cueMoveStep = Math.min(cueMoveStep + 4096, 65536);
            } else {
               cueMoveStep = 16384;
            }

            handActor.update();
            cueBall.update();
            if(keyBuffer[0] == -6) {
               ++stackTop;
               screenStack[stackTop] = 31;
               nextScreen = 31;
               nextPhase = 0;
               exitScreen = 0;
               return;
            }

            if(keyBuffer[0] == 53 || keyBuffer[0] == -5) {
               // Confirm is ignored while cueBall is busy, so the next step cannot start
               // mid-move.
               if(Ball.isBlocked(cueBall)) {
                  return;
               }

               handActor.sprite.setSequence(0);
               cueBallPlaced = true;
               // nextScreen is read before stackTop is lowered, so it stays on this screen and runs
               // this screen's phase 2. That phase 2 then reads the already lowered stackTop and
               // resumes the caller at phase 1. Swapping these lines would skip this screen's
               // phase 2.
               nextScreen = screenStack[stackTop];
               nextPhase = 2;
               --stackTop;
               return;
            }
            break;
         case 2:
            handPlacementOpen = false;
            handActor.detached = true;
            cueBallPlaced = true;
            nextScreen = screenStack[stackTop];
            nextPhase = 1;
         }

         return;
      case 6:
         switch(screenPhase) {
         case 0:
            isJumpShot = false;
            resetShotSetup();
            spinScreenUsed = false;
            buildTargetList();
            blinkPhase = 0;
            nextPhase = 1;
            break;
         case 1:
            handleAimInput();
            break;
         case 2:
            screenStack[stackTop] = exitScreen;
            nextScreen = exitScreen;
            nextPhase = 0;
            exitScreen = 0;
         }

         return;
      case 7:
         switch(screenPhase) {
         case 0:
            moveHitPoint(0, 0);
            // On matchStage 21 without cueRaised, level 1 queues message 10 and level 2 queues message
            // 15. Other levels queue nothing.
            if(matchStage == 21 && !cueRaised) {
               if(currentLesson == 1) {
                  queueSpeech(10, 1);
               } else if(currentLesson == 2) {
                  queueSpeech(15, 1);
               }
            }

            spinScreenUsed = true;
            nextPhase = 1;
            break;
         case 1:
            handleSpinInput();
            break;
         case 2:
            screenStack[stackTop] = exitScreen;
            nextScreen = exitScreen;
            nextPhase = 0;
            exitScreen = 0;
         }

         return;
      case 8:
         switch(screenPhase) {
         case 0:
            powerGauge = 0;
            nextPhase = 1;
            break;
         case 1:
            cueStick.update();
            if(keyBuffer[0] == 53 || keyBuffer[0] == -5) {
               screenStack[stackTop] = 9;
               nextScreen = 9;
               nextPhase = 0;
               return;
            }

            if(keyBuffer[0] == -6) {
               ++stackTop;
               screenStack[stackTop] = 31;
               nextScreen = 31;
               nextPhase = 0;
               return;
            }
         }

         return;
      case 9:
         switch(screenPhase) {
         case 0:
            cueStickMode = 5;
            powerGauge = 0;
            // aimPower and powerGauge both start at 0. Phase 2 puts cueStickMode back to 1, the
            // value screen 1 uses.
            aimPower = powerGauge;
            powerRising = true;
            cueStick.update();
            nextPhase = 1;
            break;
         case 1:
            handlePowerInput();
            break;
         case 2:
            cueStickMode = 1;
            screenStack[stackTop] = exitScreen;
            nextScreen = exitScreen;
            nextPhase = 0;
            exitScreen = 0;
         }

         return;
      case 10:
         switch(screenPhase) {
         case 0:
            startCueStrike();
            nextPhase = 1;
            break;
         case 1:
            updateCueStrike();
            break;
         case 2:
            screenStack[stackTop] = exitScreen;
            nextScreen = exitScreen;
            nextPhase = 0;
            exitScreen = 0;
         }

         return;
      case 11:
         switch(screenPhase) {
         case 0:
            // aimPower at or above 13108 sets powerStrike, which phase 2 clears again.
            if(aimPower >= 13108) {
               powerStrike = true;
            }

            cueStickMode = 4;
            nextPhase = 1;
            break;
         case 1:
            cueStick.update();
            if(keyBuffer[0] == -6) {
               ++stackTop;
               screenStack[stackTop] = 31;
               nextScreen = 31;
               nextPhase = 0;
               return;
            }

            // cueGap at or below 36864 ends the wait. breakDone selects screen 13 instead of
            // 12.
            if(cueGap <= 36864) {
               if(!breakDone) {
                  nextPhase = 2;
                  exitScreen = 12;
                  return;
               }

               nextPhase = 2;
               exitScreen = 13;
               return;
            }
            break;
         case 2:
            powerGauge = 0;
            cueStickMode = 10;
            cueHoldTimer = 750;
            powerStrike = false;
            screenStack[stackTop] = exitScreen;
            nextScreen = exitScreen;
            nextPhase = 0;
            exitScreen = 0;
         }

         return;
      case 12:
         switch(screenPhase) {
         case 0:
            deathFlag = true;
            fadeDone = true;
            setupShot(cueBall, false);
            replayFramesShown = 0;
            nextPhase = 1;
            break;
         case 1:
            // fastForwardSteps doubles as a countdown of fast-forward steps. Each call runs
            // Actor.simulate(66) once and decrements it. A value of -1, or breakDone, skips
            // straight to screen 13.
            if(fastForwardSteps == -1 || breakDone) {
               nextPhase = 2;
               exitScreen = 13;
               return;
            }

            if(fastForwardSteps > 0) {
               Ball.simulate(66);
               cueStick.update();
               --fastForwardSteps;
               return;
            }

            // Next, restoreState(replayFramesShown) runs once per call while replayFramesShown is below replayFramesRecorded.
            // After that, the linked actors are restored to their savedState and every unfinished
            // actor gets one update.
            if(replayFramesShown < replayFramesRecorded) {
               replayBreakFrame(replayFramesShown);
               return;
            }

            Ball linked = Ball.firstBall;

            for(; linked != null; linked = linked.nextInList) {
               linked.restore(linked.ghost);
            }

            Ball actor = tableObjectList;

            while(true) {
               if(actor == null) {
                  contactCount = savedPairCount;
                  nextPhase = 2;
                  exitScreen = 13;
                  return;
               }

               if(!actor.detached) {
                  actor.update();
               }

               actor = actor.next;
            }
         case 2:
            deathFlag = false;
            fadeDone = false;
            screenStack[stackTop] = exitScreen;
            nextScreen = exitScreen;
            nextPhase = 0;
            exitScreen = 0;
         }

         return;
      case 13:
         switch(screenPhase) {
         case 0:
            deathFlag = true;
            fadeDone = true;
            Ball.resetGhosts();
            wrongBallFirst = false;
            if(breakDone) {
               contactCount = 0;
               shotFlags = 0;
               setupShot(cueBall, false);
            }

            bossEngaged = false;
            ballInHand = false;
            drawTableAndBalls();
            nextPhase = 1;
            break;
         case 1:
            simulateShotFrame();
            break;
         case 2:
            deathFlag = false;
            fadeDone = false;
            screenStack[stackTop] = exitScreen;
            nextScreen = exitScreen;
            nextPhase = 0;
            exitScreen = 0;
         }

         return;
      case 14:
         switch(screenPhase) {
         case 0:
            if(!pushOutRefused) {
               applyShotOutcome();
            }

            // legalBallMasks holds four entries per side, starting at currentSide * 4.
            // sideTargetBalls[currentSide] is forced to 8 when that side's first entry equals
            // exactly 256.
            if(matchStage != 1 && (gameMode == RULES_US_8BALL || gameMode == RULES_UK_8BALL) && legalBallMasks[(currentSide << 2) + 0] == 256 && sideTargetBalls[currentSide] != 8) {
               sideTargetBalls[currentSide] = 8;
            }

            replaceOfferPending = true;
            nextPhase = 1;
            break;
         case 1:
            if(bonusBannerPending && lagDone && matchType != 5) {
               ++stackTop;
               screenStack[stackTop] = 20;
               nextScreen = 20;
               nextPhase = 0;
               return;
            }

            // This condition and the next differ only in sideControllers[panelSide] being -1 or not.
            // The first pushes notice 36; the second picks a random side.
            if(colourChoicePending && sideControllers[panelSide] == -1 && gameMode == RULES_UK_8BALL && rackResult == 0) {
               colourChoicePending = false;
               noticeId = 36;
               ++stackTop;
               screenStack[stackTop] = 15;
               nextScreen = 15;
               nextPhase = 0;
               return;
            }

            int side;
            if(colourChoicePending && sideControllers[panelSide] != -1 && gameMode == RULES_UK_8BALL && rackResult == 0) {
               colourChoicePending = false;
               // Whatever side is chosen, assignBallGroups receives side and 1 - side. Message 50 is
               // queued when side is 1, and 49 otherwise.
               assignBallGroups(side = randomBelow(2), 1 - side);
               queueSpeech(side == 1?50:49, 1);
            }

            if(!isSpeechQueueEmpty()) {
               followUpScreen = -1;
               ++stackTop;
               screenStack[stackTop] = 43;
               nextScreen = 43;
               nextPhase = 0;
               return;
            }

            if(panelSide != currentSide) {
               panelSide = currentSide;
               ++stackTop;
               screenStack[stackTop] = 24;
               nextScreen = 24;
               nextPhase = 0;
               return;
            }

            // Unlike the equality test in phase 0, this checks only whether the 256 bit is set.
            // blackNoticePending is cleared so message 36 is queued once per side.
            if(blackNoticePending[currentSide] && (legalBallMasks[(currentSide << 2) + 0] & 256) != 0) {
               blackNoticePending[currentSide] = false;
               queueSpeech(36, 0);
            }

            if(replaceOfferPending && ballInHand && sideControllers[currentSide] == -1 && gameMode == RULES_UK_8BALL && !bossEngaged && breakDone) {
               replaceOfferPending = false;
               noticeId = 37;
               ++stackTop;
               screenStack[stackTop] = 15;
               nextScreen = 15;
               nextPhase = 0;
               return;
            }

            if(replaceOfferPending && ballInHand && sideControllers[currentSide] != -1 && gameMode == RULES_UK_8BALL) {
               replaceOfferPending = false;
            }

            if(pushOutOfferPending && sideControllers[currentSide] == -1 && rackResult == 0) {
               noticeId = 25;
               ++stackTop;
               screenStack[stackTop] = 15;
               nextScreen = 15;
               nextPhase = 0;
               return;
            }

            if(pushOutOfferPending && sideControllers[currentSide] != -1 && rackResult == 0) {
               pushOutOfferPending = false;
               pushOutActive = false;
            }

            if(pushOutReplyPending && sideControllers[currentSide] == -1 && !pushOutRefused && rackResult == 0) {
               noticeId = 26;
               ++stackTop;
               screenStack[stackTop] = 15;
               nextScreen = 15;
               nextPhase = 0;
               return;
            }

            if(pushOutRefused && sideControllers[currentSide] != -1 && rackResult == 0) {
               pushOutReplyPending = false;
               pushOutRefused = false;
               toggleSide();
            } else if(matchStage == 1 && !lagDone && !secondLagPlaced) {
               secondLagPlaced = true;
               eightBall.setPosition(cueBall.x + 73728 + 16384, cueBall.y);
               loadLayout(2);
               eightBall.update();
               eightBall.detached = false;
               eightBall.moving = false;
               resetRack();
               cueGap = 131072;
               strikePending = false;
               announceGroup();
               // This early exit resets cueGap, strikePending and the turn exactly as phase 2 does.
               // It then pops straight back to the caller at phase 1.
               --stackTop;
               nextScreen = screenStack[stackTop];
               nextPhase = 1;
               return;
            }

            if(matchType == 5) {
               // The message id comes from the stage table: lessonSettings[level][1] +
               // lessonSettings[level][2], minus 2 for rackResult 2 and minus 1 otherwise. For
               // example, 10 and 3 give 11 for rackResult 2 and 12 otherwise.
               queueSpeech(GameScreens.lessonSettings[currentLesson][1] + GameScreens.lessonSettings[currentLesson][2] - (rackResult != 2?1:2), 1);
            }

            if(rackResult != 0) {
               nextPhase = 2;
               exitScreen = 3;
               return;
            }

            if(isSpeechQueueEmpty()) {
               cueGap = 131072;
               strikePending = false;
               announceGroup();
               --stackTop;
               nextScreen = screenStack[stackTop];
               nextPhase = 1;
               return;
            }
            break;
         case 2:
            cueGap = 131072;
            strikePending = false;
            announceGroup();
            screenStack[stackTop] = exitScreen;
            nextScreen = exitScreen;
            nextPhase = 0;
            exitScreen = 0;
         }

         return;
      case 15:
         switch(screenPhase) {
         case 0:
            angleStep = 0;
            speedStep = 0;
            GameScreens.noticeMenu[5] = 1;
            // noticeMenu[5] is 1 except for notices 21, 24 and 36. Notice 36 also gets its own
            // pair, 70 and 71, in slots 0 and 1.
            if(noticeId == 21 || noticeId == 24 || noticeId == 36) {
               GameScreens.noticeMenu[5] = 0;
            }

            if(noticeId == 36) {
               GameScreens.noticeMenu[0] = 70;
               GameScreens.noticeMenu[1] = 71;
            } else {
               GameScreens.noticeMenu[0] = 63;
               GameScreens.noticeMenu[1] = 64;
            }

            GameScreens.noticeMenu[2] = (byte)noticeId;
            nextPhase = 1;
            return;
         case 1:
            handleNoticeAnswer();
            return;
         default:
            return;
         }
      case 16:
         switch(screenPhase) {
         case 0:
            for(int slot = 0; slot < 3; ++slot) {
               if(vsImages[slot] != null) {
                  vsImages[slot] = null;
               }
            }

            moneyAtBet = 0;
            // progress[4] indexes GameScreens.stageBets with no bounds check. betAmount
            // starts equal to minBet.
            int level = progress[4];
            minBet = GameScreens.stageBets[level][0];
            maxBet = GameScreens.stageBets[level][1];
            betAmount = minBet;
            nextPhase = 1;
            break;
         case 1:
            if(!isSpeechQueueEmpty()) {
               followUpScreen = -1;
               ++stackTop;
               screenStack[stackTop] = 43;
               nextScreen = 43;
               nextPhase = 0;
               return;
            }

            GameScreens.updateBetScreen(gfx);
            break;
         case 2:
            GameScreens.drawLoading(gfx);
            moneyAtBet = progress[3];
            // betAmount drops to 0 when progress[3] is below minBet, so screen 23 then
            // subtracts nothing.
            if(moneyAtBet < minBet) {
               betAmount = 0;
            }

            nextScreen = exitScreen;
            screenStack[stackTop] = exitScreen;
            nextPhase = 0;
            exitScreen = 0;
         }

         return;
      case 17:
         switch(screenPhase) {
         case 0:
            setDeadline(1000L);
            nextPhase = 1;
            break;
         case 1:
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
            nextScreen = screenStack[stackTop];
            nextPhase = 1;
         }

         return;
      case 18:
         switch(screenPhase) {
         case 0:
            cueStickMode = 0;
            cueBall.detached = false;
            cueBall.moving = false;
            cueBall.firstHop = 0;
            cueBall.secondHop = 0;
            cueBall.sprite.setSequence(2);
            cueBall.placementState = 3;
            // The anchor's current position is kept in savedCueBallPos before the anchor is moved to its
            // start point. It is put back, with the moved position saved in savedPos, before
            // screen 22 is pushed.
            setVectorXY(savedCueBallPos, cueBall.x, cueBall.y);
            if(breakDone) {
               cueBall.x = 589824;
               cueBall.y = -1490944;
            } else {
               // cpuSkills holds 14 ints per level, and offsets 9 and 10 are used as the start x
               // and y. For example, sideCharacters[1] = 2 reads entries 37 and 38.
               cueBall.x = cpuSkills[sideCharacters[1] * 14 + 9];
               cueBall.y = cpuSkills[sideCharacters[1] * 14 + 10];
            }

            cpuSearchState = 0;
            stepCpuPlanner(0, 0);
            setDeadline(1000L);
            nextPhase = 1;
            break;
         case 1:
            stepCpuPlanner(cpuSearchState, 1);
            cueStick.update();
            // Leaving requires both conditions: cpuSearchState set to -1 and the one-second deadline
            // expired.
            if(cpuSearchState == -1 && isTimedOut()) {
               if(!Ball.isBlocked(cueBall)) {
                  if(!cueBallPlaced) {
                     cueBallPlaced = true;
                     followUpScreen = -1;
                     setVectorXY(cueBall.pos, cueBall.x, cueBall.y);
                     cueBall.setPosition(savedCueBallPos[0], savedCueBallPos[1]);
                     ++stackTop;
                     screenStack[stackTop] = 22;
                     nextScreen = 22;
                     nextPhase = 0;
                  } else {
                     handActor.sprite.setSequence(0);
                     strikePending = true;
                     powerGauge = aimPower;
                     nextScreen = screenStack[stackTop];
                     nextPhase = 2;
                     --stackTop;
                  }
                  return;
               }

               cueBall.moveBy(65536, 0);
               return;
            }
            break;
         case 2:
            cueStick.update();
            handPlacementOpen = false;
            handActor.detached = true;
            clearDeadline();
            cueBallPlaced = true;
            nextScreen = screenStack[stackTop];
            nextPhase = 1;
         }

         return;
      case 19:
         switch(screenPhase) {
         case 0:
            cpuSearchState = 0;
            stepCpuPlanner(0, 0);
            cueStick.update();
            setDeadline(1000L);
            nextPhase = 1;
            break;
         case 1:
            stepCpuPlanner(cpuSearchState, 1);
            cueStick.update();
            if(keyBuffer[0] == -6) {
               ++stackTop;
               screenStack[stackTop] = 31;
               nextScreen = 31;
               nextPhase = 0;
               return;
            }

            if(cpuSearchState == -1 && isTimedOut()) {
               if(pushOutRefused) {
                  queueSpeech(51, 1);
                  exitScreen = 14;
                  nextPhase = 2;
               } else {
                  pushOutReplyPending = false;
                  strikePending = true;
                  powerGauge = aimPower;
                  clearDeadline();
                  --stackTop;
                  nextScreen = screenStack[stackTop];
                  nextPhase = 1;
               }

               return;
            }
            break;
         case 2:
            clearDeadline();
            nextScreen = exitScreen;
            screenStack[stackTop] = exitScreen;
            nextPhase = 0;
            exitScreen = 0;
         }

         return;
      case 20:
         switch(screenPhase) {
         case 0:
            niceBannerImage = loadImage("nice");
            niceBannerTimer = 1500;
            slideSpeed = 0;
            niceBannerX = -33;
            nextPhase = 1;
            break;
         case 1:
            if(niceBannerTimer > 0) {
               niceBannerTimer -= elapsedMs;
            }

            if(niceBannerTimer <= 0) {
               --stackTop;
               nextPhase = 2;
               exitScreen = screenStack[stackTop];
               return;
            }
            break;
         case 2:
            drawTableAndBalls();
            bonusBannerPending = false;
            nextScreen = exitScreen;
            nextPhase = 1;
            exitScreen = 0;
         }

         return;
      case 21:
         switch(screenPhase) {
         case 0:
            if(!aimLineEnabled) {
               aimLineEnabled = true;
            }

            // currentSide is set to 0 and then 1 before the respective loadCharacter calls, and is
            // left at 1. gameMode 11 always uses table 0 for side 0.
            currentSide = 0;
            if(menuContext == 11) {
               loadCharacter(0);
            } else {
               loadCharacter(sideCharacters[0]);
            }

            currentSide = 1;
            loadCharacter(4);
            loadLayout(GameScreens.lessonSettings[currentLesson][0]);
            setupLesson();
            resetRack();
            setupLessonTable();
            queueSpeech(GameScreens.lessonSettings[currentLesson][1], 1);
            nextPhase = 1;
            break;
         case 1:
            if(!aimLineEnabled) {
               aimLineEnabled = true;
            }

            if(!isSpeechQueueEmpty()) {
               followUpScreen = -1;
               ++stackTop;
               screenStack[stackTop] = 43;
               nextScreen = 43;
               nextPhase = 0;
               return;
            }

            // lessonStep advances from 0 (push screen 6) to 1 (push screen 10) to 3. Value 2 and
            // any other value just wait. At 3 the side-change screen is skipped.
            if(lessonStep != 3 && panelSide != currentSide) {
               panelSide = currentSide;
               ++stackTop;
               screenStack[stackTop] = 24;
               nextScreen = 24;
               nextPhase = 0;
               return;
            }

            switch(lessonStep) {
            case 0:
               lessonStep = 1;
               ++stackTop;
               screenStack[stackTop] = 6;
               nextScreen = 6;
               nextPhase = 0;
               return;
            case 1:
               lessonStep = 3;
               ++stackTop;
               screenStack[stackTop] = 10;
               nextScreen = 10;
               nextPhase = 0;
               return;
            case 2:
            default:
               return;
            case 3:
               if(rackResult == 3) {
                  noticeId = 21;
                  ++stackTop;
                  screenStack[stackTop] = 15;
                  nextScreen = 15;
                  nextPhase = 0;
                  return;
               }

               if(menuContext == 11) {
                  screenStack[stackTop] = 34;
                  nextScreen = 34;
                  nextPhase = 0;
                  return;
               }

               if(currentLesson == 0) {
                  screenStack[stackTop] = 34;
                  nextScreen = 34;
                  nextPhase = 0;
                  return;
               }

               // tutorialPending is cleared and the game saved before message 3 is queued, so this
               // branch is taken once. If no branch at step 3 matches, the screen keeps waiting.
               if(tutorialPending) {
                  tutorialPending = false;
                  GameScreens.saveGame();
                  queueSpeech(3, 0);
                  followUpScreen = -1;
                  ++stackTop;
                  screenStack[stackTop] = 43;
                  nextScreen = 43;
                  nextPhase = 0;
                  return;
               }

               if(menuContext == 4) {
                  screenStack[stackTop] = 34;
                  nextScreen = 34;
                  nextPhase = 0;
                  return;
               }
            }
         }

         return;
      case 22:
         switch(screenPhase) {
         case 0:
            handArrived = false;
            handActor.sprite.setSequence(0);
            handActor.detached = false;
            nextPhase = 1;
            break;
         case 1:
            handActor.update();
            carriedBall.update();
            if(handActor.detached) {
               nextScreen = screenStack[stackTop];
               nextPhase = 2;
               --stackTop;
               return;
            }

            // Once the animation reaches state 1 with handArrived set, a followUpScreen other than
            // -1 is pushed on top. Otherwise this screen leaves the same way as when the actor
            // finishes.
            if(handArrived && handActor.placementState == 1) {
               if(followUpScreen != -1) {
                  ++stackTop;
                  screenStack[stackTop] = followUpScreen;
                  nextScreen = followUpScreen;
                  nextPhase = 0;
                  exitScreen = 0;
                  return;
               }

               nextScreen = screenStack[stackTop];
               nextPhase = 2;
               --stackTop;
               return;
            }
            break;
         case 2:
            carriedBall.update();
            nextScreen = screenStack[stackTop];
            nextPhase = 1;
         }

         return;
      case 23:
         switch(screenPhase) {
         case 0:
            setDeadline(30L);
            if(menuContext == 4) {
               // When gameMode is 4, betAmount is deducted from progress[3] and the game is
               // saved. If progress[5] is 0, progress[0] also becomes 3, which phase 1 uses to
               // route to screen 39.
               progress[3] -= betAmount;
               GameScreens.saveGame();
               if(progress[5] == 0) {
                  progress[0] = 3;
                  GameScreens.saveGame();
               }
            }

            nextPhase = 1;
            break;
         case 1:
            if(isTimedOut()) {
               clearDeadline();
               if(progress[0] == 3) {
                  if(recordRank()) {
                     queueSpeech(52, 0);
                     followUpScreen = 39;
                     nextPhase = 2;
                     exitScreen = 43;
                     return;
                  }

                  goToScreen(39);
                  return;
               }

               noticeId = 21;
               ++stackTop;
               screenStack[stackTop] = 15;
               nextScreen = 15;
               nextPhase = 0;
               return;
            }
            break;
         case 2:
            screenStack[stackTop] = exitScreen;
            nextScreen = exitScreen;
            nextPhase = 0;
            exitScreen = 0;
         }

         return;
      case 24:
         switch(screenPhase) {
         case 0:
            nextPhase = 1;
            break;
         case 1:
            boolean reachedBase = false;
            // Side 0 waits for tableOffsetX to reach 56 from below, and side 1 from above. tableOffsetX is
            // clamped to 56 when it overshoots.
            if(panelSide == 0) {
               playerPanelShown = true;
               if(tableOffsetX >= 56) {
                  tableOffsetX = 56;
                  reachedBase = true;
               }
            } else {
               playerPanelShown = false;
               if(tableOffsetX <= 56) {
                  tableOffsetX = 56;
                  reachedBase = true;
               }
            }

            Ball actor = tableObjectList;

            while(actor != null) {
               actor.update();
               actor = actor.next;
            }

            GameScreens.drawTableScene(gfx);
            // drawBallsAnimated runs unless gameMode is 4 or 5 while lagDone is false.
            if(lagDone || menuContext != 4 && menuContext != 5) {
               drawBallsAnimated();
            }

            if(reachedBase) {
               cueStick.update();
               nextScreen = screenStack[stackTop];
               nextPhase = 2;
               --stackTop;
               return;
            }
            break;
         case 2:
            nextScreen = screenStack[stackTop];
            nextPhase = 1;
         }

         return;
      case 26:
         switch(screenPhase) {
         case 0:
            progress[3] += 5000;
            progress[0] = 4;
            careerFinished = true;
            GameScreens.saveGame();
            championTextShown = false;
            nextPhase = 1;
            break;
         case 1:
            if(!championTextShown) {
               // The first confirm shows message 17, filled with progress[3], and sets championTextShown.
               // When screen 27 returns, this screen goes on to the high-score check.
               if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
                  championTextShown = true;
                  textMessageId = 17;
                  ++stackTop;
                  screenStack[stackTop] = 27;
                  nextScreen = 27;
                  nextPhase = 0;
                  return;
               }

               GameScreens.drawTableScene(gfx);
               GameScreens.drawChampionScreen(gfx);
               return;
            }

            if(recordRank()) {
               queueSpeech(52, 0);
               followUpScreen = 39;
               ++stackTop;
               screenStack[stackTop] = 43;
               nextScreen = 43;
               nextPhase = 0;
               return;
            }

            goToScreen(39);
            return;
         }

         return;
      case 27:
         switch(screenPhase) {
         case 0:
            textPage = 0;
            String text = GameScreens.messages[textMessageId][1];
            if(textMessageId == 17) {
               text = replacePlaceholder(text, progress[3]);
            } else if(textMessageId == 16) {
               text = replacePlaceholder(text, 5000);
            }

            textPages = splitPages(text, 160, 20);
            nextPhase = 1;
            break;
         case 1:
            handleTextPage();
            break;
         case 2:
            nextScreen = screenStack[stackTop];
            nextPhase = 1;
         }

         return;
      case 28:
         switch(screenPhase) {
         case 0:
            if(slotFrameImage != null) {
               slotFrameImage = null;
            }

            if(titleBarImage != null) {
               titleBarImage = null;
            }

            if(menuPartImages[1] != null) {
               menuPartImages[1] = null;
            }

            if(menuPartImages[2] != null) {
               menuPartImages[2] = null;
            }

            blinkPhase = 0;
            angleStep = 0;
            speedStep = 0;
            menuCursor = 0;
            loadMenuImages();
            nextPhase = 1;
            break;
         case 1:
            handleMainMenu();
            break;
         case 2:
            screenStack[stackTop] = exitScreen;
            nextScreen = exitScreen;
            nextPhase = 0;
            exitScreen = 0;
         }

         return;
      case 29:
         switch(screenPhase) {
         case 0:
            if(imgLogoSingle != null) {
               imgLogoSingle = null;
            }

            GameScreens.loadGameData();
            musicEnabled = false;
            if(bgTileImage == null) {
               bgTileImage = loadImage("select/BG");
            }

            if(triangleImage == null) {
               triangleImage = loadImage("triangle");
            }

            if(figureImage == null) {
               figureImage = loadImage("man");
            }

            if(softKeyImage == null) {
               softKeyImage = loadImage("ft");
            }

            GameScreens.loadTitleMusic();
            nextPhase = 1;
            break;
         case 1:
            switch(keyBuffer[0]) {
            // -7 continues without music, while the confirm keys set musicEnabled and start it.
            // Screen 53 reads musicEnabled to decide whether to restart music on resume.
            case -7:
               musicEnabled = false;
               exitScreen = 56;
               nextPhase = 2;
               break;
            case -6:
            case -5:
            case 53:
               musicEnabled = true;
               GameScreens.playTitleMusic();
               exitScreen = 56;
               nextPhase = 2;
            }
            break;
         case 2:
            screenStack[stackTop] = exitScreen;
            nextScreen = exitScreen;
            nextPhase = 0;
            exitScreen = 0;
         }

         return;
      case 30:
         switch(screenPhase) {
         case 0:
            resetMenuCursor(GameScreens.optionsMenu);
            nextPhase = 1;
            break;
         case 1:
            handleOptionKeys();
         }

         return;
      case 31:
         switch(screenPhase) {
         case 0:
            menuCursor = 0;
            resetMenuCursor(GameScreens.pauseMenu);
            nextPhase = 1;
            break;
         case 1:
            handlePauseMenu();
         }

         return;
      case 32:
         switch(screenPhase) {
         case 0:
            nextPhase = 1;
            blinkPhase = 0;
            menuCursor = 0;
            angleStep = 0;
            speedStep = 0;
            break;
         case 1:
            handleHelpMenu();
         }

         return;
      case 34:
         switch(screenPhase) {
         case 0:
            if(titleBarImage != null) {
               titleBarImage = null;
            }

            if(menuPartImages[0] != null) {
               menuPartImages[0] = null;
            }

            if(menuPartImages[1] != null) {
               menuPartImages[1] = null;
            }

            if(menuPartImages[3] != null) {
               menuPartImages[3] = null;
            }

            if(menuPartImages[5] != null) {
               menuPartImages[5] = null;
            }

            resetMenuCursor(GameScreens.lessonMenu);
            nextPhase = 1;
            break;
         case 1:
            byte selection;
            // readMenuChoice returns -1 while nothing is chosen, and 61 means back. The level itself is
            // read from the last element of lessonMenu, not from selection.
            if((selection = readMenuChoice(GameScreens.lessonMenu)) != -1) {
               if(selection == 61) {
                  --stackTop;
                  nextScreen = screenStack[stackTop];
                  nextPhase = 0;
                  return;
               }

               sleepFrame();
               currentLesson = GameScreens.lessonMenu[GameScreens.lessonMenu.length - 1];
               currentSide = 0;
               loadCharacter(0);
               screenStack[stackTop] = 21;
               nextScreen = 21;
               nextPhase = 0;
               return;
            }
         }

         return;
      case 35:
         switch(screenPhase) {
         case 0:
            resetMenuCursor(GameScreens.careerMenu);
            // After resetMenuCursor, the last element of careerMenu is set to 1.
            GameScreens.careerMenu[GameScreens.careerMenu.length - 1] = 1;
            nextPhase = 1;
            break;
         case 1:
            byte selection;
            if((selection = readMenuChoice(GameScreens.careerMenu)) != -1) {
               if(selection == 61) {
                  --stackTop;
                  nextScreen = screenStack[stackTop];
                  nextPhase = 1;
                  return;
               }

               if(selection == 84) {
                  screenStack[stackTop] = 36;
                  nextScreen = 36;
                  nextPhase = 0;
                  return;
               }

               sleepFrame();
               setupCareerMatch();
               goToScreen(38);
               return;
            }
         }

         return;
      case 36:
         switch(screenPhase) {
         case 0:
            GameScreens.drawLoading(gfx);
            if(bgTileImage != null) {
               bgTileImage = null;
            }

            if(titleBarImage != null) {
               titleBarImage = null;
            }

            if(menuPartImages[0] != null) {
               menuPartImages[0] = null;
            }

            if(menuPartImages[1] != null) {
               menuPartImages[1] = null;
            }

            if(menuPartImages[3] != null) {
               menuPartImages[3] = null;
            }

            if(menuPartImages[5] != null) {
               menuPartImages[5] = null;
            }

            // bgTileImage was released just above, so this reload always runs.
            if(bgTileImage == null) {
               bgTileImage = loadImage("select/BG");
            }

            if(rollPortraitImage == null) {
               rollPortraitImage = loadImage("select/BG4");
            }

            if(slotFrameImage == null) {
               slotFrameImage = loadImage("select/BG3");
            }

            if(menuPartImages[0] == null) {
               menuPartImages[0] = loadImage("select/t25");
            }

            if(menuPartImages[5] == null) {
               menuPartImages[5] = loadImage("select/BG2");
            }

            if(lockedSlotImage == null) {
               lockedSlotImage = loadImage("select/puzzle");
            }

            blinkPhase = 0;
            // This reads the entry below the top, so screen 36 must never run at stackTop 0.
            // characterCursor is reset only when the entry below is also 36 and side0Character is 1.
            if(screenStack[stackTop - 1] == 36 && side0Character == 1) {
               characterCursor = 0;
            }

            menuContext = 4;
            nextPhase = 1;
            break;
         case 1:
            handleCharacterSelect();
            return;
         case 2:
            nextScreen = screenStack[stackTop];
            nextPhase = 0;
         }

         return;
      case 37:
         switch(screenPhase) {
         case 0:
            GameScreens.drawLoading(gfx);
            if(titleBarImage != null) {
               titleBarImage = null;
            }

            if(rollPortraitImage != null) {
               rollPortraitImage = null;
            }

            if(slotFrameImage != null) {
               slotFrameImage = null;
            }

            if(menuPartImages[4] != null) {
               menuPartImages[4] = null;
            }

            if(menuPartImages[0] != null) {
               menuPartImages[0] = null;
            }

            if(menuPartImages[5] != null) {
               menuPartImages[5] = null;
            }

            if(menuPartImages[0] == null) {
               menuPartImages[0] = loadImage("n0");
            }

            if(bgTileImage == null) {
               bgTileImage = loadImage("select/BG");
            }

            if(menuPartImages[1] == null) {
               menuPartImages[1] = loadImage("n1");
            }

            if(menuPartImages[3] == null) {
               menuPartImages[3] = loadImage("n3");
            }

            if(menuPartImages[5] == null) {
               menuPartImages[5] = loadImage("n5");
            }

            if(titleBarImage == null) {
               titleBarImage = loadImage("back1");
            }

            blinkPhase = 0;
            menuCursor = 0;
            nextPhase = 1;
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
               nextScreen = screenStack[stackTop];
               nextPhase = 0;
               return;
            }

            if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
               // menuCursor values 0 to 2 select gameMode 4 with chosenRules 0 to 2 and messages 13 to
               // 15. Any other value selects gameMode 11 and message 18, and leaves chosenRules
               // unchanged.
               if(menuCursor == 0) {
                  menuContext = 4;
                  chosenRules = 0;
                  rulesTextId = 13;
               } else if(menuCursor == 1) {
                  menuContext = 4;
                  chosenRules = 1;
                  rulesTextId = 14;
               } else if(menuCursor == 2) {
                  menuContext = 4;
                  chosenRules = 2;
                  rulesTextId = 15;
               } else {
                  menuContext = 11;
                  rulesTextId = 18;
               }

               if(screenStack[stackTop - 1] == 32) {
                  textMessageId = rulesTextId;
                  ++stackTop;
                  screenStack[stackTop] = 27;
                  nextScreen = 27;
                  nextPhase = 0;
                  return;
               }

               sleepFrame();
               if(menuContext == 11) {
                  ++stackTop;
                  screenStack[stackTop] = 34;
                  nextScreen = 34;
                  nextPhase = 0;
                  return;
               }

               if(menuContext == 5) {
                  quickMatchRules = chosenRules;
                  if(tutorialPending) {
                     queueSpeech(2, 1);
                     currentLesson = 0;
                     goToScreen(21);
                  } else {
                     setupQuickMatch();
                     goToScreen(38);
                  }

                  return;
               }

               if(menuContext == 4) {
                  setCareerProgress(1, characterCursor, chosenRules, 150, 0, 3);
                  careerFinished = false;
                  GameScreens.saveGame();
                  exitScreen = 45;
                  nextPhase = 2;
                  return;
               }
            }
            break;
         case 2:
            nextScreen = exitScreen;
            screenStack[stackTop] = exitScreen;
            nextPhase = 0;
            exitScreen = 0;
         }

         return;
      case 38:
         switch(screenPhase) {
         case 0:
            setDeadline(1000L);

            for(int slot = 0; slot < 3; ++slot) {
               if(vsImages[slot] == null) {
                  vsImages[slot] = loadImage(new StringBuffer("vs").append(slot).toString());
               }
            }

            if(bgTileImage != null) {
               bgTileImage = null;
            }

            if(bgTileImage == null) {
               bgTileImage = loadImage("select/BG");
            }

            nextPhase = 1;
            slideSpeed = 0;
            vsLogoY = -19;
            break;
         case 1:
            handleVersusScreen();
            break;
         case 2:
            screenStack[stackTop] = exitScreen;
            nextScreen = exitScreen;
            nextPhase = 0;
            exitScreen = 0;
         }

         return;
      case 39:
         switch(screenPhase) {
         case 0:
            releaseMenuImages();
            if(titleBarImage == null) {
               titleBarImage = loadImage("back1");
            }

            if(bgTileImage == null) {
               bgTileImage = loadImage("select/BG");
            }

            if(menuPartImages[1] == null) {
               menuPartImages[1] = loadImage("n1");
            }

            if(menuPartImages[2] == null) {
               menuPartImages[2] = loadImage("n2");
            }

            angleStep = 0;
            speedStep = 0;
            nextPhase = 1;
            break;
         case 1:
            if(keyBuffer[0] == -7) {
               goToScreen(28);
               return;
            }
         }

         return;
      case 40:
         switch(screenPhase) {
         case 0:
            if(bgTileImage != null) {
               bgTileImage = null;
            }

            if(bgTileImage == null) {
               bgTileImage = loadImage("select/GreenBG");
            }

            nextPhase = 1;
            break;
         case 1:
            if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
               screenStack[stackTop] = 42;
               nextScreen = 42;
               nextPhase = 0;
               return;
            }
         }

         return;
      case 41:
         switch(screenPhase) {
         case 0:
            setDeadline(1000L);
            nextPhase = 1;
            break;
         case 1:
            drawTableAndBalls();
            GameScreens.drawBetResult(gfx);
            if(isTimedOut()) {
               clearDeadline();
               if(winnerSide == 0) {
                  screenStack[stackTop] = 4;
                  nextScreen = 4;
                  nextPhase = 0;
                  return;
               }

               screenStack[stackTop] = 23;
               nextScreen = 23;
               nextPhase = 0;
               return;
            }
         }

         return;
      case 42:
         switch(screenPhase) {
         case 0:
            for(int slot = 1; slot < 3; ++slot) {
               if(vsImages[slot] == null) {
                  vsImages[slot] = loadImage(new StringBuffer("vs").append(slot).toString());
               }
            }

            if(bgTileImage != null) {
               bgTileImage = null;
            }

            if(bgTileImage == null) {
               bgTileImage = loadImage("select/BG");
            }

            nextPhase = 1;
            break;
         case 1:
            handleUnlockScreen();
         }

         return;
      case 43:
         switch(screenPhase) {
         case 0:
            // The popped value indexes speechSpeakers and speechTextIds, which have 3 entries each.
            int index = popSpeech();
            speechSpeaker = speechSpeakers[index];
            String text = GameScreens.messages[8][speechTextIds[index]];
            if(speechSpeaker == 0) {
               speechPages = splitPages(text, 80, 20);
            } else {
               speechPages = splitPages(text, 80, 20);
            }

            speechPage = 0;
            nextPhase = 1;
            break;
         case 1:
            handleScroll();
            break;
         case 2:
            speechPages = null;
            nextScreen = screenStack[stackTop];
            nextPhase = 1;
         }

         return;
      case 44:
         switch(screenPhase) {
         case 0:
            resetMenuCursor(GameScreens.quickMatchMenu);
            nextPhase = 1;
            break;
         case 1:
            handleQuickMatchMenu();
         }

         return;
      case 45:
         switch(screenPhase) {
         case 0:
            if(titleBarImage != null) {
               titleBarImage = null;
            }

            if(menuPartImages[0] != null) {
               menuPartImages[0] = null;
            }

            if(menuPartImages[1] != null) {
               menuPartImages[1] = null;
            }

            if(menuPartImages[3] != null) {
               menuPartImages[3] = null;
            }

            if(menuPartImages[5] != null) {
               menuPartImages[5] = null;
            }

            nextPhase = 1;
            break;
         case 1:
            if(progress[0] == 1) {
               progress[0] = 2;
               GameScreens.saveGame();
               queueSpeech(0, 0);
               textMessageId = 16;
               ++stackTop;
               screenStack[stackTop] = 27;
               nextScreen = 27;
               nextPhase = 0;
               return;
            }

            setupCareerMatch();
            goToScreen(38);
         }

         return;
      case 46:
         switch(screenPhase) {
         case 0:
            nextPhase = 1;
            break;
         case 1:
            setupQuickMatch();
            goToScreen(38);
         }

         return;
      case 50:
         switch(screenPhase) {
         case 0:
            if(bgTileImage != null) {
               bgTileImage = null;
            }

            if(bgTileImage == null) {
               bgTileImage = loadImage("select/BG");
            }

            angleStep = 0;
            speedStep = 0;
            nextPhase = 1;
            break;
         case 1:
            if(!careerFinished) {
               menuContext = 4;
               sleepFrame();
               setupCareerMatch();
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
         switch(screenPhase) {
         case 0:
            releaseMenuImages();
            angleStep = 0;
            speedStep = 0;
            blinkPhase = 0;
            menuCursor = 0;
            nextPhase = 1;
            break;
         case 1:
            if(keyBuffer[0] == -7) {
               --stackTop;
               nextScreen = screenStack[stackTop];
               nextPhase = 0;
               return;
            }

            if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
               menuContext = 4;
               ++stackTop;
               screenStack[stackTop] = 36;
               nextScreen = 36;
               nextPhase = 0;
               return;
            }
         }

         return;
      case 52:
         switch(screenPhase) {
         case 0:
            if(titleImage != null) {
               titleImage = null;
            }

            angleStep = 0;
            speedStep = 0;
            nextPhase = 1;
            menuCursor = 0;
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
         switch(screenPhase) {
         case 0:
            nextPhase = 1;
            break;
         case 1:
            if(keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
               if(musicEnabled) {
                  // Screen 53 resumes the screen and phase saved in savedScreen and savedPhase, then sets
                  // both to -1. Music restarts only when musicEnabled was set on screen 29.
                  // playTitleMusic runs when either saved value is 56, and playBgm otherwise.
                  if(savedScreen != 56 && savedPhase != 56) {
                     GameScreens.playBgm();
                  } else {
                     GameScreens.playTitleMusic();
                  }
               }

               nextScreen = savedScreen;
               nextPhase = savedPhase;
               savedScreen = -1;
               savedPhase = -1;
               // A running deadline is shifted later by the time elapsed since frameStartMs, so time
               // spent on this screen does not count against it. A deadline of 0 is left alone.
               if(initialized && deadlineMillis != 0L) {
                  deadlineMillis = deadlineMillis - frameStartMs + System.currentTimeMillis();
               }
            }
         }

         return;
      case 57:
         switch(keyBuffer[0]) {
         case -7:
            screenStack[stackTop] = 28;
            nextScreen = 28;
            nextPhase = 0;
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
            // nextScreen is set to 86 first. The music is then stopped if a player exists, running
            // is cleared, and -1 is passed to goToScreen.
            nextScreen = 86;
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
    if (painting || GameMidlet.isSuspended) return;
    
    painting = true;
    
    gfx = g;
    
    waitFrame();

    g.setFont(defaultFont);
    
    g.setColor(0xd4cd18);
    
    // currentScreen picks the screen and screenPhase its phase. Combinations without a case draw
    // nothing.
    switch (currentScreen) {
      case 0:
        switch (screenPhase) {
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
        switch (screenPhase) {
          case 1:
            drawTableAndBalls();
            break;
          }
        
        break;
      case 5:
        switch (screenPhase) {
          case 1:
            GameScreens.drawTableScene(gfx);
            GameScreens.drawTable(g);
            drawBalls();
            GameScreens.drawPulsingZone(g);
            
            drawPlacingHand();
            
            g.setColor(0xffffff);
            g.setClip(70, 177, 90, 20);
            
            if ((blinkPhase&4) != 0)
              g.drawString(GameScreens.messages[7][75], 80, 177, Graphics.TOP|Graphics.LEFT);
            
            blinkPhase = (blinkPhase != 8) ? ++blinkPhase : 0;
            
            GameScreens.drawSpriteFrame(g, screenWidth - 3, screenHeight - 2, 25, 13, 1, softKeyImage, 40);
            break;
          }
        
        break;
      case 6:
        switch (screenPhase) {
          case 1:
            cueStick.update();
            drawTableAndBalls();
            
            if (forcedBall != 0)
              GameScreens.drawTargetRing(g, forcedBall);
            
            GameScreens.drawCueStick(g);
            Ball.resetGhosts();
            setupShot(cueBall.ghost, true);
            GameScreens.drawAimGuide(g);
            break;
          }
        
        break;
      case 7:
        switch (screenPhase) {
          case 1:
            drawTableAndBalls();
            GameScreens.drawHitPoint(g);
            break;
          }
        
        break;
      case 8:
        switch (screenPhase) {
          case 1:
            drawTableAndBalls();
            GameScreens.drawCueStick(g);
            break;
          }
        
        break;
      case 9:
        switch (screenPhase) {
          case 1:
            cueStick.update();
            sweepPowerBar();
            aimPower = powerGauge;
            drawTableAndBalls();
            drawPowerBar();
            GameScreens.drawCueStick(g);
            break;
          }
        
        break;
      case 10:
        switch (screenPhase) {
          case 1:
            drawTableAndBalls();
            drawPowerBar();
            GameScreens.drawCueStick(g);
            break;
          }
        
        break;
      case 11:
        switch (screenPhase) {
          case 1:
            drawTableAndBalls();
            GameScreens.drawCueStick(g);
            break;
          }
        
        break;
      case 12:
        switch (screenPhase) {
          case 1:
            GameScreens.drawTableScene(g);
            GameScreens.drawTable(g);
            drawBalls();
            GameScreens.drawCueStick(g);
            break;
          }
        
        break;
      case 13:
        switch (screenPhase) {
          case 1:
            if (cueStickMode == 11) {
              cueStickMode = 0;
              drawTableAndBalls();
            }
            else {
              GameScreens.drawTableScene(g);
              GameScreens.drawTable(g);
              drawBalls();
            }
            
            if (cueStickMode != 0) {
              cueStick.update();
              GameScreens.drawCueStick(g);
            }
            break;
          }
        
        break;
      case 15:
        switch (screenPhase) {
          case 1:
            GameScreens.drawMenuList(g, GameScreens.noticeMenu, true, -1, -1);
            break;
          }
        
        break;
      case 18:
        switch (screenPhase) {
          case 1:
            drawTableAndBalls();
            break;
          }
            
        break;
      case 19:
        switch (screenPhase) {
          case 1:
            drawTableAndBalls();
            drawPowerBar();
            GameScreens.drawCueStick(g);
            break;
          }
        
        break;
      case 20:
        switch (screenPhase) {
          case 1:
            drawTableAndBalls();
            g.setClip(0, 0, screenWidth, screenHeight);
            // The x position accelerates because savedPhase grows by 6 each frame and is added to
            // niceBannerX. Starting from 0 and 0, it runs 6, 18, 36, 60, 90, 126, 168. The
            // overshooting frame draws at 168 and later frames at 140. Anchor 17 is
            // Graphics.TOP|Graphics.HCENTER.
            g.drawImage(niceBannerImage, (niceBannerX < 140) ? (niceBannerX += slideSpeed += 6) : 140, 150, 17);
            break;
          }
        
        break;
      case 22:
        switch (screenPhase) {
          case 1:
            drawTableAndBalls();
            drawPlacingHand();
            break;
          }
        
        break;
      case 23:
        switch (screenPhase) {
          case 1:
            drawTableAndBalls();
            break;
          }
        
        break;
      case 27:
        switch (screenPhase) {
          case 1:
            GameScreens.drawHelpPage(g);
            break;
          }
        
        break;
      case 28:
        switch (screenPhase) {
          case 1:
            GameScreens.drawMainMenu(g);
            break;
          }
          
        break;
      case 29:
        switch (screenPhase) {
          case 1:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Draws rows 27 to 111 of logoImages[0], 85 pixels high, centred horizontally.
            g.drawRegion(logoImages[0], 0, 27, logoImages[0].getWidth(), 85, 0, screenWidth >> 1, 40, Graphics.TOP|Graphics.HCENTER);
            g.drawImage(logoImages[7], (screenWidth >> 1), 175, Graphics.TOP|Graphics.HCENTER);
            g.drawImage(logoImages[1], 0, screenHeight - logoImages[1].getHeight(), Graphics.TOP|Graphics.LEFT);
            break;
          }
      
        break;
      case 30:
        switch (screenPhase) {
          case 1:
            GameScreens.drawMenuList(g, GameScreens.optionsMenu, true, -1, -1);
            break;
          }
        
        break;
      case 32:
        switch (screenPhase) {
          case 1:
            GameScreens.drawHelpMenu(g);
            break;
          }
        
        break;
      case 34:
        switch (screenPhase) {
          case 1:
            GameScreens.drawMenuList(g, GameScreens.lessonMenu, true, -1, -1);
            break;
          }
        
        break;
      case 35:
        switch (screenPhase) {
          case 1:
            GameScreens.drawMenuList(g, GameScreens.careerMenu, true, -1, -1);
            break;
          }
        
        break;
      case 37:
        switch (screenPhase) {
          case 1:
            GameScreens.drawRuleSelect(g);
            break;
          case 2:
            GameScreens.drawLoading(gfx);
            break;
          }
        
        break;
      case 38:
        switch (screenPhase) {
          case 1:
            GameScreens.drawVersusScreen(g);
            break;
          case 2:
            GameScreens.drawLoading(g);
            break;
          }
        
        break;
      case 39:
        switch (screenPhase) {
          case 1:
            GameScreens.drawRankingScreen(g);
            break;
          }
        
        break;
      case 40:
        switch (screenPhase) {
          case 1:
            GameScreens.drawScoreScreen(g);
            break;
          }
        
        break;
      case 44:
        switch (screenPhase) {
          case 1:
            GameScreens.drawMenuList(g, GameScreens.quickMatchMenu, true, -1, -1);
            break;
          }
        
        break;
      case 50:
        switch (screenPhase) {
          case 0:
            GameScreens.drawLoading(g);
            break;
          case 1:
            if (careerFinished) {
              GameScreens.drawWinScreen(g);
            }
            
            break;
          }
        
        break;
      case 51:
        switch (screenPhase) {
          case 0:
            GameScreens.drawLoading(g);
            break;
          case 1:
            GameScreens.drawNewCareerWarning(g);
            break;
          }
        
        break;
      case 52:
        switch (screenPhase) {
          case 1:
            GameScreens.drawAboutScreen(g);
            break;
          }
        
        break;
      case 53:
        switch (screenPhase) {
          case 1:
            GameScreens.drawContinueScreen(g);
            break;
          }
        
        break;
      case 56:
        playLogoRoll(g);
        break;
      case 57:
        drawMoreGamesPrompt(g);
        break;
      case 58:
        drawQuitOrMore(g);
        break;
      }

    painting = false;
  }

  
  public static final void handleSpinInput() {
    // Opposite directions pass opposite signs of the same step to moveHitPoint.
    if (keyBuffer[1] == -4) {
      moveHitPoint(32768, 0);
    }
    
    if (keyBuffer[1] == -3) {
      moveHitPoint(-32768, 0);
    }
    
    if (keyBuffer[1] == -1) {
      moveHitPoint(0, -32768);
    }
    
    if (keyBuffer[1] == -2) {
      moveHitPoint(0, 32768);
    }
    
    speechOverSpin = false;

    if (!isSpeechQueueEmpty()) {
      speechOverSpin = true;
      // With followUpScreen -1, finishing screen 43 in handleScroll pops back to the previous screen
      // instead of switching to a new one.
      followUpScreen = -1;
      stackTop++;
        
      screenStack[stackTop] = 43;
        
      nextScreen = 43;
      nextPhase = 0;
      return;
    }
    else if (panelSide != currentSide) {
      panelSide = currentSide;
      stackTop++;
        
      screenStack[stackTop] = 24;
        
      nextScreen = 24;
      nextPhase = 0;
        
      return;
    }
    else if (keyBuffer[0] == -6) {
      stackTop++;
      screenStack[stackTop] = 31;
      nextScreen = 31;
      nextPhase = 0;
      return;
    }
    else if (keyBuffer[0] == -7 || keyBuffer[0] == 48) {
      spinScreenUsed = false;
      nextPhase = 2;
      exitScreen = 6;
      return;
    }
    else if (keyBuffer[0] == 42 && !cueRaiseLocked) {
      cueRaised = !cueRaised;
      
      if (matchStage == 21 && currentLesson == 3 && cueRaised) {
        queueSpeech(20, 1);
      }
    }
    
    if (keyBuffer[0] == 53 || keyBuffer[0] == -5) {
      nextPhase = 2;
      exitScreen = 9;
    }
  }

  
  public static final void updateCueStrike() {
    cueStick.update();

    // The exact value 0x9000 is tested first, so it takes precedence over the backswingLength comparison.
    if (cueGap == 0x9000)
      cueStickMode = 9;
    else if (cueGap > backswingLength)
      cueStickMode = 8;
  
    if (keyBuffer[0] == -6) {
      stackTop++;
      screenStack[stackTop] = 31;
      nextScreen = 31;
      nextPhase = 0;
      return;
    }
    else if (fastForwardSteps != -1 && !breakDone && recordCount != 5) {
      if (stepTimeLeft > 0) {
        for (int i = 0; i < 2; i++) {
          stepTimeLeft = Ball.stepBalls(Ball.ghosts, stepTimeLeft, true);
          
          if (stepTimeLeft < 0)
            break;
        }
      }
      else {
        // recordBreakFrame runs only when the new count is 1 to 4. Reaching 5 stops this branch from
        // being entered on later calls.
        if (++recordCount < 5)
          recordBreakFrame();
        
        stepTimeLeft = 66;
      }
        
      return;
    }
    else if (cueGap > backswingLength) {
      savedPairCount = contactCount;
      nextPhase = 2;
      exitScreen = 11;
      return;
    }
  }


  public static final void handleVersusScreen() {
    if (isTimedOut() && (keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5)) {
      clearDeadline();
    
      if (matchType == 1) {
        nextPhase = 2;
        exitScreen = 16;
      }
      else {
        if (sideControllers[1] != -1) {
          // The first argument steps by 3 per sideCharacters[1], so a value of 2 gives 59.
          queueSpeech(53 + 3*sideCharacters[1], 1);
        }
        
        nextPhase = 2;
        exitScreen = 1;
      }
    
      return;
    }
  }

  
  public static final void handleQuickMatchMenu() {
    byte code = readMenuChoice(GameScreens.quickMatchMenu);
    
    if (code != -1) {
      if (code == 61) {
        // The stack is popped first and then read, so nextScreen becomes the screen below the one
        // being left. stackTop must be above 0, or the index goes negative.
        stackTop--;
    
        nextScreen = screenStack[stackTop];
        nextPhase = 1;
      }
      else {
        if (code == 18) {
          quickMatchType = 3;
        }
        else {
          quickMatchType = 2;
        }
    
        stackTop++;
        screenStack[stackTop] = 36;
    
        nextScreen = 36;
        nextPhase = 0;
      }
    
      return;
    }
  }

  
  public static final void handleCharacterSelect() {
    try {
      GameScreens.drawCharSelect(gfx);
        
      int selectedIndex = characterCursor;
    
      if (keyBuffer[0] == -4 && portraitRollIdle) {
        GameScreens.rollLeft = true;
        GameScreens.rollCounter = 1;
        selectedIndex = (selectedIndex >= 8) ? 0 : selectedIndex + 1;
      }
    
      if (keyBuffer[0] == -3 && portraitRollIdle) {
        GameScreens.rollLeft = false;
        GameScreens.rollCounter = 1;
        selectedIndex = (selectedIndex <= 0) ? 8 : selectedIndex - 1;
      }
  
      characterCursor = selectedIndex;
      
      if ((keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) && isUnlocked(characterCursor)) {
        // Only menuContext 4 acts on confirm here; other values fall through to the back-key check.
        switch (menuContext) {
          case 4:
            stackTop++;
            screenStack[stackTop] = 37;
    
            nextScreen = 37;
            nextPhase = 0;
    
            return;
        }
      }
      
      if (keyBuffer[0] == -7) {
        if (tutorialPending && matchType == 5) {
          tutorialPending = false;
          pushEvent(3, 0);
          followUpScreen = 28;
          stackTop++;
          screenStack[stackTop] = 43;

          nextScreen = 43;
          nextPhase = 0;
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
    // speechPushCount only grows, and the modulo keeps the slot in 0 to 2, so a fourth event overwrites
    // the first.
    speechTextIds[speechPushCount % 3] = i;
    speechSpeakers[speechPushCount % 3] = j;
    speechPushCount++;
  }

  
  /**
   * i = the new screen code
   */
  public static final void switchScreen(int i) {
    // draw loading screen
    GameScreens.drawLoading(gfx);
   
    // leave every stacked screen down to the bottom one
    for (; stackTop > 0; stackTop--) {
      leaveScreen(screenStack[stackTop]);
    }
    
    // the bottom entry is left and replaced by the new screen
    leaveScreen(screenStack[0]);
    screenStack[0] = i;
    
    nextScreen = i;
    nextPhase = 0;
  }

  
  public final void handleUnlockScreen() {
    int num;
    
    if (matchType == 1) {
      num = progress[4];
      
      // The index held in sideCharacters[0] is skipped. With progress[4] 2 and sideCharacters[0] 2, num
      // becomes 3, while progress[4] 1 stays 1.
      if (num >= sideCharacters[0])
        num++;
    }
    else
      num = sideCharacters[1] + 1;
    
    if (num < 9) {
      // Each num from 0 to 8 owns one bit of unlockedCharacters. With unlockedCharacters 7 (bits 0 to 2) and num 3,
      // the mask becomes 15. If the bit is already set, the mask equals unlockedCharacters and nothing is
      // drawn.
      unlockMask = unlockedCharacters|(1 << num);
      
      if (unlockMask != unlockedCharacters) {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        
        for (int col = 0; col < 3; col++) {
          for (int row = 0; row < 6; row++) {
            gfx.drawImage(bgTileImage, col*96, row*64, Graphics.TOP|Graphics.LEFT);
          }
        }
            
        gfx.drawImage(vsImages[1], 0, 42, Graphics.TOP|Graphics.LEFT);
        GameScreens.drawSpriteFrame(gfx, 20, 78, 38, 47, num, portraitImage, Graphics.TOP|Graphics.LEFT);
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.drawImage(vsImages[2], 19, 77, Graphics.TOP|Graphics.LEFT);

        String[] lines = GameScreens.splitLines(GameScreens.messages[7][100]);
        
        gfx.setColor(0xffffff);
        gfx.setFont(defaultFont);
        
        for (int a = 0; a < lines.length; a++) {
          gfx.drawString(lines[a], 78, a*18 + 78, Graphics.TOP|Graphics.LEFT);
        }
        
        gfx.drawString(GameScreens.messages[7][101 + num], 78, 100, Graphics.TOP|Graphics.LEFT);
        
        GameScreens.drawSpriteFrame(gfx, 3, screenHeight - 15, 25, 13, 0, softKeyImage, Graphics.TOP|Graphics.LEFT);
        
        if (keyBuffer[0] == -6 || keyBuffer[0] == 53 || keyBuffer[0] == -5) {
          unlockedCharacters = unlockMask;
          GameScreens.saveGame();
        }
      }
    }
    
    if (num < 9 && unlockMask != unlockedCharacters) {
      return;
    }
    
    if (matchType == 0) {
      if (num < 9) {
        noticeId = 24;
        screenStack[stackTop] = 15;
        nextScreen = 15;
        nextPhase = 0;
        return;
      }
      
      goToScreen(28);
    }
    else if (matchType == 1) {
      if (progress[4] < 8) {
        setupCareerMatch();
        goToScreen(38);
      }
      else {
        goToScreen(26);
      }
    }
  }

  
  public final void handleScroll() {
    if (!speechOverSpin) {
      // Only while speechOverSpin is false does a speechSpeaker of 1 or 2 push screen 24, and only
      // once per change of panelSide.
      if (speechSpeaker == 1 && panelSide != 1) {
        panelSide = 1;
        stackTop++;
            
        screenStack[stackTop] = 24;
            
        nextScreen = 24;
        nextPhase = 0;
        exitScreen = 0;
            
        return;
      }
      else if (speechSpeaker == 2 && panelSide != 0) {
        panelSide = 0;
        stackTop++;
            
        screenStack[stackTop] = 24;
            
        nextScreen = 24;
        nextPhase = 0;
        exitScreen = 0;
            
        return;
      }
    }

    if (keyBuffer[0] != -2 && keyBuffer[0] != 53 && keyBuffer[0] != -5) {
      if (keyBuffer[0] == -1 && speechPage > 0) { // scroll up
        speechPage--;
      }
      else if (keyBuffer[0] == -6 && followUpScreen == -1) { // back to previous screen
        nextScreen = screenStack[stackTop];
        nextPhase = 2;
        stackTop--;
        return;
      }
    }
    else { // scroll down
      // At the last line, scrolling down either returns to the previous screen (followUpScreen -1)
      // or switches to followUpScreen.
      if (speechPage == speechPages.length - 1) {
        if (followUpScreen == -1) {
          nextScreen = screenStack[stackTop];
          nextPhase = 2;
          stackTop--;
          return;
        }
        
        goToScreen(followUpScreen);
        return;
      }
      
      speechPage++;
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
      leaveScreen(screenStack[stackTop]);
    }
    
    // the bottom entry is left and replaced by the new screen
    leaveScreen(screenStack[0]);
    screenStack[0] = i;
    
    nextScreen = i;
    nextPhase = 0;
  }

  
  public static final void leaveScreen(int i) {
    switch (i) {
      case 4:
        if (menuContext == 4) {
          GameScreens.saveGame();
        }
        
        clearDeadline();
        break;
      case 5:
        handPlacementOpen = false;
        handActor.detached = true;
        cueBallPlaced = true;
        break;
      case 9:
        cueStickMode = 1;
        break;
      case 11:
        powerGauge = 0;
        cueStickMode = 10;
        cueHoldTimer = 750;
        powerStrike = false;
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
        cueGap = 131072;
        strikePending = false;
        announceGroup();
        break;
      case 16:
        moneyAtBet = progress[3];
        
        if (moneyAtBet >= minBet)
          break;
        
        // betAmount is reset only when progress[3] is below minBet; otherwise it keeps its
        // value.
        betAmount = 0;
        return;
      case 18:
        cueStick.update();
        handPlacementOpen = false;
        handActor.detached = true;
        clearDeadline();
        cueBallPlaced = true;
        break;
      case 19:
        clearDeadline();
        break;
      case 20:
        drawTableAndBalls();
        bonusBannerPending = false;
        break;
      case 22:
        carriedBall.update();
        break;
      case 43:
        // speechPages is dropped here, so it must be set again before handleScroll runs for the next
        // message.
        speechPages = null;
        break;
      }
  }

  
  /**
   * Stores i in the current history slot and applies it.
   */
  private static final void enterRuleState(int i) {
    // ruleStateIndex must stay within 0 to 7 to fit the eight ruleStates slots.
    ruleStates[ruleStateIndex] = i;
    runRuleState(i, 0);
  }



    private static final byte [] PNG_SIGNATURE = {
            -119,80,78,71,13,10,26,10
    };


    public GameCanvas()
    {
        rollFrameRects = new short[][] {
          {0, 0, 51, 60}, {0, 0, 49, 29}, {0, 0, 48, 29}, {0, 0, 48, 46},
          {0, 0, 46, 46}, {0, 0, 47, 30}, {0, 0, 48, 72}, {0, 0, 51, 60}
        };

            rollSequence = new byte[]
                  {
                      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
                      13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
                      33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33
                  };

            rollLayouts = new short[][] {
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

        moreGamesEnabled = true;
        splashTicks = 0;
        savedScreen = 0xffffffff;
        savedPhase = 0xffffffff;

        setFullScreenMode(true);
        startGame();

        random = new Random();
        characterCursor = 1;
    }


    public final void startGame()
    {
        if (!initialized)
        {
            GameScreens.loadTitleMusic();
            loadLogoStep(1);
            stackTop  = 0;
            screenStack[0]   = 0;
            currentScreen = 0;
            screenPhase     = 0;
            nextScreen          = 0;
            nextPhase       = 0;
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
                    if (l < 50L)
                        Thread.sleep(50L - l);
                    else
                        Thread.sleep(1L);
                }
                catch (Exception exception1)
                {
                    System.out.println((new StringBuffer("run ex1: ")).append(exception1).toString());
                }
            }
        }
        if (GameMidlet.instance != null)
            GameMidlet.instance.destroyApp(true);
    }


    public final void waitFrame()
    {
        try
        {
            lastFrameStartMs  = frameStartMs;
            frameStartMs = System.currentTimeMillis();
            elapsedMs   = (int)(frameStartMs - lastFrameStartMs);

            // This spins until 66 ms have passed since the previous call's start. For example, a
            // previous start at 1000 and a call at 1040 wait until 1066. The first call measures
            // from class load, when frameStartMs was set. skipFrameWait ends the wait early.
            while (elapsedMs < 66)
            {
                if (cpuThinking)
                    break;

                Thread.yield();

                frameStartMs = System.currentTimeMillis();
                elapsedMs   = (int)(frameStartMs - lastFrameStartMs);
            }
        }
        catch (Exception exception2)
        {
             System.out.println((new StringBuffer("ac error: ")).append(exception2).toString());
        }
    }


    public final void hideNotify()
    {
        keyBuffer[3] = 0;
        keyBuffer[1] = 0;
        keyBuffer[2] = 0;
        keyBuffer[0] = 0;

        // remember the interrupted screen and switch to screen 53
        if (currentScreen != 53)
        {
            savedScreen    = currentScreen;
            savedPhase = screenPhase;
            currentScreen  = 53;
            nextScreen           = 53;
            screenPhase      = 0;
            nextPhase        = 0;
        }

        if (bgMusic != null)
            GameScreens.stopBgm();
        if (titleMusic != null)
            GameScreens.stopTitleMusic(true);
    }


    // resources are PNG files stored without their signature, with four bytes XORed by the file length
    public static final Image loadImage(String name)
    {
       try
       {
           DataInputStream ds = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/" + name + ".bin"));

           byte []png = new byte[ds.readInt()];
           ds.readFully(png, 8, png.length - 8);
           ds.close();
           System.gc();

           {
               int k = png.length;
                   int l = k >> 2;
                   png[l] = (byte) (png[l] ^ k >>> 24);
                   png[l + 1] = (byte) (png[l + 1] ^ k >>> 16);
                   png[l + 2] = (byte) (png[l + 2] ^ k >>> 8);
                   png[l + 3] = (byte) (png[l + 3] ^ k);
           }
           System.arraycopy(PNG_SIGNATURE, 0, png, 0, 8);

           return Image.createImage(png, 0, png.length);
       }
       catch(IOException ioexception)
       {
           System.out.println((new StringBuffer("create image error ex = ")).append(ioexception).toString());
       }
        return null;
   }
}
