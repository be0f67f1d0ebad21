package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
   public static int currentScreen;
   public static int pendingSpawns;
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
   public static Image backgroundImage;
   public static Image backImage2;
   public static Image enemyImage;
   public static Image bulletImage;
   public static Image cursorImage2;
   public static Image arrowImage;
   public static Image badgeImage;
   public static Image[] imgPieces = new Image[6];
   public static Image[] effectImages = new Image[3];
   public static int[] handCounts;
   public static int[] boardCells;
   public static Actor actorList = null;
   public static int bulletCount;
   public static int flags;
   public static int deadMask;
   public static boolean confirmed;
   public static int[] buttonMask = new int[8];
   public static int[] comboCount = new int[2];
   public static int activeMask;
   public static int cameraTargetX;
   public static int cameraTargetY;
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
   public static int animFrame;
   public static Object[][] dialogTable = new Object[60][5];
   public static int dialogIndex;
   public static int[] dialogColors = new int[24];
   public static int hudX;
   public static int choice;
   public static byte attackCount;
   public static boolean fading;
   public static int menuSize;
   public static int nextScreenId;
   public static String[] menuLabels;
   public static int textOffset;
   public static Graphics gfx;
   public static Image titleImage;
   public static Image triangleImage;
   public static Image imgLogoSingle;
   public static int initDone;
   public static int mapSubIndex;
   public static int mapTarget;
   public static Player bgMusic;
   public static int scrollIndex;
   public static String[] helpLines;
   public static int currentSound;
   public static int[] colorRed = new int[3];
   public static int[] colorGreen = new int[3];
   public static int healthBar;
   public static int modeId;
   public static boolean[] hintShown = new boolean[2];
   public static boolean endingReached;
   public static int[] originVec = newVector(0, 0);
   public static boolean bossAlive;
   public static boolean bossEngaged;
   public static byte bossState;
   public static int bossHp;
   public static int gameMode;
   public static int bossX;
   public static int bossTimer;
   public static boolean cpuMode;
   public static boolean cameraLocked;
   public static boolean adsEnabled;
   public static byte attackType;
   public static boolean doorOpen;
   public static boolean dropping;
   public static boolean dirty2;
   public static int aimPower;
   public static int cameraAngle;
   public static boolean firstRun = true;
   public static int questStep;
   public static Actor bgActor;
   public static int mapOffsetX;
   public static Actor anchorSprite;
   public static Actor cursorSprite;
   public static Actor cursorSprite2;
   public static byte[] keyRepeatCount = new byte[2];
   public static int cellY;
   public static int cellCount;
   public static int gridWidth;
   public static int currentLevel;
   public static int menuSubStep;
   public static boolean bonusReady;
   public static int[] cellStates = new int[2];
   public static int activeIndex;
   public static boolean animating2;
   public static boolean hasOptions;
   public static boolean hasKey;
   public static boolean hasTarget2;
   public static boolean needsRefresh;
   public static boolean autoFire;
   public static boolean invincible;
   public static boolean forceExit;
   public static boolean debugView;
   public static boolean cheatMode;
   public static int fixedHalfRange = 16384;
   public static int bonusPending;
   public static int scrollTarget;
   public static int gravity;
   public static int[] activeLevel = new int[2];
   public static int lives;
   public static int beatCount;
   public static int barCount;
   public static int eventMax;
   public static Actor bossActor;
   public static boolean canSpawn = true;
   public static boolean animating;
   public static int spawnIndex;
   public static boolean canFire;
   public static boolean fadeDone;
   public static boolean deathFlag;
   public static int activeTurn;
   public static int baseY;
   public static int nicePauseTimer;
   public static boolean hasMessages;
   public static int hintIndex;
   public static boolean hintVisible;
   public static int pendingState;
   public static int[] progress = new int[6];
   public static int statIndex;
   public static long deadlineMillis;
   public static int[] frameTimes = new int[10];
   public static int stackTop;
   public static boolean running = true;
   public static boolean initialized;
   public static boolean needsCleanup;
   public static long startTime = System.currentTimeMillis();
   public static int elapsedMs;
   public static int blinkPhase;
   public static byte mouseX;
   public static byte mouseY;
   public static boolean dirtyFlag = false;
   public int offsetX;
   public int offsetY;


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
            updateLogo();
            break;
         case 1:
            updateSplash();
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
            updateMatchStart();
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
                  // of GameScreens.levelSettings, so it must stay below that table's length.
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
            if(gameMode == 4) {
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
            anchorSprite.finished = false;
            anchorSprite.target = null;
            anchorSprite.moving = false;
            anchorSprite.velocityX = 0;
            anchorSprite.velocityY = 0;
            anchorSprite.animator.play(2);
            anchorSprite.phase = 3;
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
               if(Actor.isBusy(anchorSprite)) {
                  return;
               }

               bossActor.animator.play(0);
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
            bossActor.finished = true;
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
            updatePlacement();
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
            updateAiming();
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
            updatePower();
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
            prepareTurn();
            navMode = 1;
            break;
         case 1:
            updateTurn();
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
               Actor.simulate(66);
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

            Actor linked = Actor.linkedHead;

            for(; linked != null; linked = linked.linkedNext) {
               linked.restore(linked.savedState);
            }

            Actor actor = actorList;

            while(true) {
               if(actor == null) {
                  gridWidth = eventMax;
                  navMode = 2;
                  mode = 13;
                  return;
               }

               if(!actor.finished) {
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
            Actor.clearEvents();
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
            updateShot();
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
            if(bossState != 1 && (bossX == 0 || bossX == 1) && buttonMask[(activeIndex << 2) + 0] == 256 && keyRepeatCount[activeIndex] != 8) {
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
            if(debugView && cellStates[activeTurn] == -1 && bossX == 1 && attackType == 0) {
               debugView = false;
               bossTimer = 36;
               ++stackTop;
               frameTimes[stackTop] = 15;
               curScreen = 15;
               navMode = 0;
               return;
            }

            int side;
            if(debugView && cellStates[activeTurn] != -1 && bossX == 1 && attackType == 0) {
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

            if(cheatMode && doorOpen && cellStates[activeIndex] == -1 && bossX == 1 && !bossEngaged && animating2) {
               cheatMode = false;
               bossTimer = 37;
               ++stackTop;
               frameTimes[stackTop] = 15;
               curScreen = 15;
               navMode = 0;
               return;
            }

            if(cheatMode && doorOpen && cellStates[activeIndex] != -1 && bossX == 1) {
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
               resumeTurn();
            } else if(bossState == 1 && !hasKey && !hasTarget2) {
               hasTarget2 = true;
               // The cursor is placed 73728 + 16384 = 90112 units to the right of the anchor, at
               // the same y.
               cursorSprite.setPosition(anchorSprite.x + 73728 + 16384, anchorSprite.y);
               loadLayout(2);
               cursorSprite.update();
               cursorSprite.finished = false;
               cursorSprite.moving = false;
               resetAll();
               questStep = 131072;
               dropping = false;
               endTurn();
               // This early exit resets questStep, dropping and the turn exactly as phase 2 does.
               // It then pops straight back to the caller at phase 1.
               --stackTop;
               curScreen = frameTimes[stackTop];
               navMode = 1;
               return;
            }

            if(bossHp == 5) {
               // The message id comes from the stage table: stageSettings[level][1] +
               // stageSettings[level][2], minus 2 for attackType 2 and minus 1 otherwise. For
               // example, 10 and 3 give 11 for attackType 2 and 12 otherwise.
               pushPoint(GameScreens.stageSettings[currentLevel][1] + GameScreens.stageSettings[currentLevel][2] - (attackType != 2?1:2), 1);
            }

            if(attackType != 0) {
               navMode = 2;
               mode = 3;
               return;
            }

            if(isQueueEmpty()) {
               questStep = 131072;
               dropping = false;
               endTurn();
               --stackTop;
               curScreen = frameTimes[stackTop];
               navMode = 1;
               return;
            }
            break;
         case 2:
            questStep = 131072;
            dropping = false;
            endTurn();
            frameTimes[stackTop] = mode;
            curScreen = mode;
            navMode = 0;
            mode = 0;
         }

         return;
      case 15:
         switch(pendingSpawns) {
         case 0:
            mouseX = 0;
            mouseY = 0;
            GameScreens.pocketMarks[5] = 1;
            // pocketMarks[5] is 1 except for notices 21, 24 and 36. Notice 36 also gets its own
            // pair, 70 and 71, in slots 0 and 1.
            if(bossTimer == 21 || bossTimer == 24 || bossTimer == 36) {
               GameScreens.pocketMarks[5] = 0;
            }

            if(bossTimer == 36) {
               GameScreens.pocketMarks[0] = 70;
               GameScreens.pocketMarks[1] = 71;
            } else {
               GameScreens.pocketMarks[0] = 63;
               GameScreens.pocketMarks[1] = 64;
            }

            // The notice id is stored as a byte. Every id set before pushing screen 15, from 21 to
            // 37, fits.
            GameScreens.pocketMarks[2] = (byte)bossTimer;
            navMode = 1;
            return;
         case 1:
            updateNotice();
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
            // progress[4] indexes GameScreens.levelSettings with no bounds check. bonusPending
            // starts equal to gravity.
            int level = progress[4];
            gravity = GameScreens.levelSettings[level][0];
            scrollTarget = GameScreens.levelSettings[level][1];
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

            GameScreens.statusScreen(gfx);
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
               GameScreens.drawPlayerPanel(gfx);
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
            anchorSprite.finished = false;
            anchorSprite.moving = false;
            anchorSprite.velocityX = 0;
            anchorSprite.velocityY = 0;
            anchorSprite.animator.play(2);
            anchorSprite.phase = 3;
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
               if(!Actor.isBusy(anchorSprite)) {
                  if(!bossAlive) {
                     bossAlive = true;
                     pendingState = -1;
                     setVectorXY(anchorSprite.savedPos, anchorSprite.x, anchorSprite.y);
                     anchorSprite.setPosition(originVec[0], originVec[1]);
                     ++stackTop;
                     frameTimes[stackTop] = 22;
                     curScreen = 22;
                     navMode = 0;
                  } else {
                     bossActor.animator.play(0);
                     dropping = true;
                     cameraAngle = aimPower;
                     curScreen = frameTimes[stackTop];
                     navMode = 2;
                     --stackTop;
                  }
                  return;
               }

               // Until the anchor is idle, accelerate(65536, 0) is applied to it each call.
               anchorSprite.accelerate(65536, 0);
               return;
            }
            break;
         case 2:
            bgActor.update();
            adsEnabled = false;
            bossActor.finished = true;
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
            nicePauseTimer = 1500;
            scrollY = 0;
            keyPressed = -33;
            navMode = 1;
            break;
         case 1:
            // This counts down by real elapsed time. Starting from 1500 at 50 ms per call, it
            // exits after 30 calls. The value may end below zero.
            if(nicePauseTimer > 0) {
               nicePauseTimer -= elapsedMs;
            }

            if(nicePauseTimer <= 0) {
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
            if(gameMode == 11) {
               loadTable(0);
            } else {
               loadTable(activeLevel[0]);
            }

            activeIndex = 1;
            loadTable(4);
            loadLayout(GameScreens.stageSettings[currentLevel][0]);
            setupPlayers();
            resetAll();
            setupBoard();
            pushPoint(GameScreens.stageSettings[currentLevel][1], 1);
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

               if(gameMode == 11) {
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

               if(gameMode == 4) {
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
            bossActor.animator.play(0);
            bossActor.finished = false;
            navMode = 1;
            break;
         case 1:
            bossActor.update();
            cursorSprite2.update();
            if(bossActor.finished) {
               curScreen = frameTimes[stackTop];
               navMode = 2;
               --stackTop;
               return;
            }

            // Once the animation reaches state 1 with hintVisible set, a pendingState other than
            // -1 is pushed on top. Otherwise this screen leaves the same way as when the actor
            // finishes.
            if(hintVisible && bossActor.animator.state == 1) {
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
            if(gameMode == 4) {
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
                  if(isHighScore()) {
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

            Actor actor = actorList;

            while(actor != null) {
               actor.update();
               actor = actor.next;
            }

            GameScreens.drawPlayerPanel(gfx);
            // updateActors runs unless gameMode is 4 or 5 while hasKey is false.
            if(hasKey || gameMode != 4 && gameMode != 5) {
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
            dirtyFlag = true;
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

               GameScreens.drawPlayerPanel(gfx);
               GameScreens.drawPauseScreen(gfx);
               return;
            }

            if(isHighScore()) {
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
            updateTextScreen();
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
            mouseX = 0;
            mouseY = 0;
            phase2 = 0;
            prepareMainMenu();
            navMode = 1;
            break;
         case 1:
            updateMainMenu();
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

            GameScreens.loadImages();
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

            GameScreens.loadMusic();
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
               GameScreens.playMusic();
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
            clearLast(GameScreens.menuCodesB);
            navMode = 1;
            break;
         case 1:
            updateSecondMenu();
         }

         return;
      case 31:
         switch(pendingSpawns) {
         case 0:
            phase2 = 0;
            clearLast(GameScreens.ballOrderB);
            navMode = 1;
            break;
         case 1:
            updatePauseMenu();
         }

         return;
      case 32:
         switch(pendingSpawns) {
         case 0:
            navMode = 1;
            blinkPhase = 0;
            phase2 = 0;
            mouseX = 0;
            mouseY = 0;
            break;
         case 1:
            updateInfoMenu();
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

            clearLast(GameScreens.ballOrderA);
            navMode = 1;
            break;
         case 1:
            byte selection;
            // readRing returns -1 while nothing is chosen, and 61 means back. The level itself is
            // read from the last element of ballOrderA, not from selection.
            if((selection = readRing(GameScreens.ballOrderA)) != -1) {
               if(selection == 61) {
                  --stackTop;
                  curScreen = frameTimes[stackTop];
                  navMode = 0;
                  return;
               }

               sleepFrame();
               currentLevel = GameScreens.ballOrderA[GameScreens.ballOrderA.length - 1];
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
            clearLast(GameScreens.cueMarks);
            // After clearLast, the last element of cueMarks is set to 1.
            GameScreens.cueMarks[GameScreens.cueMarks.length - 1] = 1;
            navMode = 1;
            break;
         case 1:
            byte selection;
            if((selection = readRing(GameScreens.cueMarks)) != -1) {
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
               prepareMatch();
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

            gameMode = 4;
            navMode = 1;
            break;
         case 1:
            updateLevelSelect();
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
               selectPrevious(0, 3);
               return;
            }

            if(keyBuffer[0] == -2) {
               selectNext(3, 0);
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
                  gameMode = 4;
                  mapSubIndex = 0;
                  mapTarget = 13;
               } else if(phase2 == 1) {
                  gameMode = 4;
                  mapSubIndex = 1;
                  mapTarget = 14;
               } else if(phase2 == 2) {
                  gameMode = 4;
                  mapSubIndex = 2;
                  mapTarget = 15;
               } else {
                  gameMode = 11;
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
               if(gameMode == 11) {
                  ++stackTop;
                  frameTimes[stackTop] = 34;
                  curScreen = 34;
                  navMode = 0;
                  return;
               }

               if(gameMode == 5) {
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

               if(gameMode == 4) {
                  saveState(1, initDone, mapSubIndex, 150, 0, 3);
                  dirtyFlag = false;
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
            updateVersus();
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
            prepareRecordScreen();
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

            mouseX = 0;
            mouseY = 0;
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
            GameScreens.drawMessageBox(gfx);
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
            clearLast(GameScreens.menuCodesA);
            navMode = 1;
            break;
         case 1:
            updateFirstMenu();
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

            prepareMatch();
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

            mouseX = 0;
            mouseY = 0;
            navMode = 1;
            break;
         case 1:
            // When dirtyFlag is false the match starts at once. Screen 37 clears it before saving
            // and screen 26 sets it. When it is set, a confirm returns to screen 28.
            if(!dirtyFlag) {
               gameMode = 4;
               sleepFrame();
               prepareMatch();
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
            prepareRecordScreen();
            mouseX = 0;
            mouseY = 0;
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
               gameMode = 4;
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

            mouseX = 0;
            mouseY = 0;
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
                  // playMusic runs when either saved value is 56, and playBgm otherwise.
                  if(offsetX != 56 && offsetY != 56) {
                     GameScreens.playBgm();
                  } else {
                     GameScreens.playMusic();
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
            resumeGame();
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
            resumeGame();
            return;
         default:
            return;
         }
      }

   }
}
