package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import new_project.GameMidlet;

public final class GameCanvas extends Canvas implements Runnable {
  public static int currentScreen;
  public static int pendingSpawns;
  public static int curScreen;
  public static int navMode;
  public static int mode = 0;
  public static int subMode = 0;
  public static int keyPressed;
  public static int scrollY = -19;
  public static int offsetY;
  public static boolean splashDone = false;
  public static int shakeOffset = -71;
  public static byte[] keyBuffer = new byte[4];
  public static int screenWidth = 240;
  public static int screenHeight = 320;
  public static Image logoImage;
  public static Image titleImage;
  public static Image panelImage;
  public static Image backgroundImage;
  public static Image frameImage;
  public static Image enemyImage;
  public static Image cursorImage;
  public static Image overlayImage;
  public static Image arrowImage;
  public static Image borderImage;
  public static Image[] spriteImages = new Image[6];
  public static Image[] effectImages = new Image[3];
  public static int[] valueTable;
  public static Actor currentActor = null;
  public static int actorIndex;
  public static int lineCount;
  public static boolean soundOn;
  public static int queueSize;
  public static int timerValue;
  public static int[] cellCounts = new int[8];
  public static int comboCount2;
  public static Object[][] eventTable = new Object[60][5];
  public static int eventTableSize;
  public static int[] slotValues = new int[24];
  public static int slotIndex;
  public static int slotCount;
  public static byte selectedSlot;
  public static boolean slotActive;
  public static int waitCounter = 0;
  public static Graphics gfx;
  public static Image backImage;
  public static Image[] iconImages = new Image[14];
  public static int initDone;
  public static int pendingMask;
  public static boolean insufficient;
  public static int scrollIndex;
  public static String[] helpLines;
  public static int currentSound;
  public static int[] colorRed = new int[3];
  public static int[] colorGreen = new int[3];
  public static int eventCount = 0;
  public static int levelKind;
  public static boolean endingReached;
  public static boolean bossAlive;
  public static byte bossState;
  public static int bossHp;
  public static int bossX;
  public static int bossTimer;
  public static boolean adsEnabled;
  public static byte selectedBall;
  public static boolean dropping;
  public static boolean dirty2;
  public static boolean inventoryOpen;
  public static int lastCameraAngle;
  public static int cameraAngle;
  public static int questStep;
  public static Actor bgActor;
  public static int mapOffsetX;
  public static Actor anchorSprite;
  public static Actor cursorSprite2;
  public static int gridWidth;
  public static int currentLevel;
  public static boolean bonusReady;
  /**
   * Bit mask with one bit per entry; 7 starts with bits 0 to 2 set.
   */
  public static int maxLevel = 7;
  public static int[] cellStates = new int[2];
  public static int activeIndex;
  public static boolean animating2;
  public static int bonusPending;
  public static int gravity;
  public static int[] activeLevel = new int[2];
  public static int lives;
  public static int logoTick;
  public static int recordCount;
  public static int eventMax;
  public static Actor bossActor;
  public static int cameraY;
  public static boolean animating;
  public static int spawnIndex;
  public static boolean fadeDone;
  public static boolean deathFlag;
  public static int activeTurn;
  public static boolean hasMessages;
  public static int pendingState;
  public static int[] progress = new int[6];
  public static int statIndex;
  /**
   * Screen stack indexed by stackTop, with entry 0 as the bottom screen. It has 10 slots, so a
   * push past index 9 throws ArrayIndexOutOfBoundsException.
   */
  public static int[] frameTimes = new int[10];
  public static int stackTop;
  public volatile boolean painting;
  public static int blinkPhase;
  /**
   * The constants 32, 0 and 8 are Font.FACE_MONOSPACE, Font.STYLE_PLAIN and Font.SIZE_SMALL.
   */
  public static Font defaultFont = Font.getFont(32, 0, 8);
  public static boolean dirtyFlag = false;
  public static boolean enabled = true;
  
  public final void paint(Graphics g) {
    // A paint call that finds painting set returns without drawing.
    if (painting || GameMidlet.running) return;
    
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
            GameScreens.drawPlayerPanel(gfx);
            GameScreens.drawBackground(g);
            resetCamera();
            GameScreens.drawColorFade(g);
            
            updateFade();
            
            g.setColor(0xffffff);
            g.setClip(70, 240, 90, 20);
            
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
            bgActor.step();
            renderFrame();
            
            if (selectedBall != 0)
              GameScreens.drawSelectedBall(g, selectedBall);
            
            GameScreens.drawAimLine(g);
            Actor.tick();
            setupShot(anchorSprite.next, true);
            GameScreens.drawGame(g);
            break;
          }
        
        break;
      case 7:
        switch (pendingSpawns) {
          case 1:
            renderFrame();
            GameScreens.drawHand(g);
            break;
          }
        
        break;
      case 8:
        switch (pendingSpawns) {
          case 1:
            renderFrame();
            GameScreens.drawAimLine(g);
            break;
          }
        
        break;
      case 9:
        switch (pendingSpawns) {
          case 1:
            bgActor.step();
            refreshState();
            lastCameraAngle = cameraAngle;
            renderFrame();
            drawHud();
            GameScreens.drawAimLine(g);
            break;
          }
        
        break;
      case 10:
        switch (pendingSpawns) {
          case 1:
            renderFrame();
            drawHud();
            GameScreens.drawAimLine(g);
            break;
          }
        
        break;
      case 11:
        switch (pendingSpawns) {
          case 1:
            renderFrame();
            GameScreens.drawAimLine(g);
            break;
          }
        
        break;
      case 12:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawPlayerPanel(g);
            GameScreens.drawBackground(g);
            resetCamera();
            GameScreens.drawAimLine(g);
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
              GameScreens.drawPlayerPanel(g);
              GameScreens.drawBackground(g);
              resetCamera();
            }
            
            if (mapOffsetX != 0) {
              bgActor.step();
              GameScreens.drawAimLine(g);
            }
            break;
          }
        
        break;
      case 15:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawMenuList(g, GameScreens.pocketMarks, true, -1, -1);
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
            GameScreens.drawAimLine(g);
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
            g.drawImage(backgroundImage, (keyPressed < 140) ? (keyPressed += offsetY += 6) : 140, 150, 17);
            break;
          }
        
        break;
      case 22:
        switch (pendingSpawns) {
          case 1:
            renderFrame();
            updateFade();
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
            GameScreens.drawMenuList(g, GameScreens.menuCodesB, true, -1, -1);
            break;
          }
        
        break;
      case 32:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawModeSelect(g);
            break;
          }
        
        break;
      case 34:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawMenuList(g, GameScreens.ballOrderA, true, -1, -1);
            break;
          }
        
        break;
      case 35:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawMenuList(g, GameScreens.cueMarks, true, -1, -1);
            break;
          }
        
        break;
      case 37:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawOptionsScreen(g);
            break;
          case 2:
            GameScreens.drawLoading(gfx);
            break;
          }
        
        break;
      case 38:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawNameEntry(g);
            break;
          case 2:
            GameScreens.drawLoading(g);
            break;
          }
        
        break;
      case 39:
        switch (pendingSpawns) {
          case 1:
            GameScreens.drawSettingsScreen(g);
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
            GameScreens.drawMenuList(g, GameScreens.menuCodesA, true, -1, -1);
            break;
          }
        
        break;
      case 50:
        switch (pendingSpawns) {
          case 0:
            GameScreens.drawLoading(g);
            break;
          case 1:
            if (dirtyFlag) {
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
            GameScreens.drawRulesScreen(g);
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
        drawStage(g);
        break;
      case 57:
        drawBattle(g);
        break;
      case 58:
        drawExtra(g);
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
    bgActor.step();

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
          logoTick = Actor.advance(Actor.timeline, logoTick, true);
          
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
    byte code = vectorLength(GameScreens.menuCodesA);
    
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
    
    GameScreens.drawPlayerPanel(gfx);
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
        bossActor.stopped = true;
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
        resetShot();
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
        bgActor.step();
        adsEnabled = false;
        bossActor.stopped = true;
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
        cursorSprite2.step();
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
    applyCell(i, 0);
  }
}
