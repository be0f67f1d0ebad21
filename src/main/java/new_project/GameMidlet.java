/*
 * Runs the MIDlet lifecycle. The constructor publishes itself and one GameCanvas through static
 * fields. startApp shows that canvas on this MIDlet's Display, and destroyApp clears the display
 * before signalling destruction.
 */
package new_project;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    public static GameCanvas gameCanvas;
    public static Display display;
    public static volatile boolean isSuspended = true;

    public GameMidlet() {
        instance = this;
        gameCanvas = new GameCanvas();
    }

    public final void startApp() {
        // The Display is fetched on each start, so it must not be read before startApp has run.
        display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        // shut down display (without quitting application)
        if (Display.getDisplay(this) != null) {
            Display.getDisplay(this).setCurrent(null);
        }
        // notify dispatcher we're dead
        notifyDestroyed();
    }
}
