package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import new_project.GameMidlet;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int       currentScreen;
    public static int       screenArg;
    public static int       mode;
    public static int       modeArg;
    public static int       frameCount;
    public static byte[]    keyStates = new byte[4];
    public static Image[]   imgLogo = new Image[3];
    public static int       menuIndex;
    public static int       menuOffset;
    public static int       loadStep = 0;
    public static int       canvasState;
    public static Player    bgPlayer;
    public static Player    sfxPlayer;
    public static int[]     counters = new int[10];
    public static int       counterIndex;

    public static boolean   skipFrameWait;
    public static boolean   running = true;
    public static boolean   initialized;
    public static long      startTime = System.currentTimeMillis();
    public static long      lastTime;
    public static int       elapsed;
    public static Random    random;

    private final short[][] frameSizes;
    private final byte[]    frameIndexMap;
    private final short[][] spriteLayouts;

    private static final byte [] magics = {
            -119,80,78,71,13,10,26,10
    };

    public GameCanvas()
    {
        frameSizes = new short[][] {
          {0, 0, 51, 60}, {0, 0, 49, 29}, {0, 0, 48, 29}, {0, 0, 48, 46},
          {0, 0, 46, 46}, {0, 0, 47, 30}, {0, 0, 48, 72}, {0, 0, 51, 60}
        };

            frameIndexMap = new byte[]
                  {
                      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
                      13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
                      33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33
                  };

            spriteLayouts = new short[][] {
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
        savedScreen = 0xffffffff;
        savedScreenArg = 0xffffffff;

        setFullScreenMode(true);
        startGame();

        random = new Random();
        canvasState = 1;
    }

    /**
     * This is volatile because run() reads it on its own thread.
     */
    public volatile boolean painting;
    public boolean active;
    public int lastInput;
    public int savedScreen, savedScreenArg;

    public final void startGame()
    {
        // Only the first call resets the screens and loads music and the first logo, but every
        // call starts a new run thread.
        if (!initialized)
        {
            GameScreens.loadMusic();
            loadLogoStep(1);
            counterIndex  = 0;
            counters[0]   = 0;
            currentScreen = 0;
            screenArg     = 0;
            mode          = 0;
            modeArg       = 0;
        }
        GameMidlet.running = false;
        initialized        = true;
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        new Thread(this).start();
        repaint();
    }

    public final void run()
    {
        while (running && GameMidlet.instance != null)
        {
            // A tick runs only while no paint is in progress and GameMidlet.running is false, and
            // startGame clears that flag.
            if (!painting && !GameMidlet.running)
            {
                long l = System.currentTimeMillis();
                update();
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
            lastTime  = startTime;
            startTime = System.currentTimeMillis();
            elapsed   = (int)(startTime - lastTime);

            // This spins until 66 ms have passed since the previous call's start. For example, a
            // previous start at 1000 and a call at 1040 wait until 1066. The first call measures
            // from class load, when startTime was set. skipFrameWait ends the wait early.
            while (elapsed < 66)
            {
                if (skipFrameWait)
                    break;

                Thread.yield();

                startTime = System.currentTimeMillis();
                elapsed   = (int)(startTime - lastTime);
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
        keyStates[3] = 0;
        keyStates[1] = 0;
        keyStates[2] = 0;
        keyStates[0] = 0;

        // remember the interrupted screen and switch to screen 53
        if (currentScreen != 53)
        {
            // This is skipped when already on screen 53, so a second hide keeps the first saved
            // screen instead of storing 53.
            savedScreen    = currentScreen;
            savedScreenArg = screenArg;
            currentScreen  = 53;
            mode           = 53;
            screenArg      = 0;
            modeArg        = 0;
        }

        if (bgPlayer != null)
            GameScreens.stopBgm();
        if (sfxPlayer != null)
            GameScreens.stopMusic(true);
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
           ds.read(png, 8, png.length - 8);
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
