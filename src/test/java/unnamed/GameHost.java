package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once in MicroEmulator without a window, from the built classes, and
 * reaches the game's classes through the MIDlet's own class loader (the one that lets the game read
 * res/). Keys go to the canvas as the host sends them.
 */
public final class GameHost {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Object midlet;
    private static Object canvas;
    private static Class game;
    private static ClassLoader loader;
    /** True once the first start went through the sound prompt (29) to the menu by its keys. */
    public static boolean startedByKeys;

    public static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                "--appclasspath", System.getProperty("game.classes", "target/classes"), "new_project.GameMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        canvas = field(midlet.getClass(), "gameCanvas").get(null);
        game = cls("unnamed.GameCanvas");
    }

    public static Object midlet() {
        return midlet;
    }

    public static Class cls(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    private static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of GameCanvas, or "Class.field" of another game class. */
    public static Object get(String name) throws Exception {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return field(game, name).get(null);
        }
        return field(cls("unnamed." + name.substring(0, dot)), name.substring(dot + 1)).get(null);
    }

    public static int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static boolean b(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    public static void set(String name, Object value) throws Exception {
        int dot = name.indexOf('.');
        Class c = dot < 0 ? game : cls("unnamed." + name.substring(0, dot));
        Field f = field(c, name.substring(dot + 1));
        if (f.getType() == byte.class) {
            value = new Byte(((Number) value).byteValue());
        }
        f.set(null, value);
    }

    public static Object call(String name) throws Exception {
        return call(name, new Object[0]);
    }

    public static Object call(String name, int a) throws Exception {
        return call(name, new Object[] {Integer.valueOf(a)});
    }

    public static Object call(String name, int a, int b) throws Exception {
        return call(name, new Object[] {Integer.valueOf(a), Integer.valueOf(b)});
    }

    /** Calls a method of GameCanvas (or "Class.method") by name and argument count. */
    public static Object call(String name, Object[] args) throws Exception {
        int dot = name.indexOf('.');
        Class c = dot < 0 ? game : cls("unnamed." + name.substring(0, dot));
        String m = name.substring(dot + 1);
        Method[] ms = c.getDeclaredMethods();
        for (int k = 0; k < ms.length; k++) {
            if (ms[k].getName().equals(m) && ms[k].getParameterTypes().length == args.length) {
                ms[k].setAccessible(true);
                Object target = java.lang.reflect.Modifier.isStatic(ms[k].getModifiers()) ? null : canvas;
                try {
                    return ms[k].invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Stops (true) or resumes (false) the game's ticks and paints, as GameMidlet.isSuspended does. */
    public static void hold(boolean on) throws Exception {
        field(midlet.getClass(), "isSuspended").set(null, Boolean.valueOf(on));
        if (on) {
            Thread.sleep(250);
        }
    }

    /** One press and release, long enough for a 50 ms tick to see it. */
    public static void press(int key) throws Exception {
        call("keyPressed", key);
        Thread.sleep(120);
        call("keyReleased", key);
        Thread.sleep(80);
    }

    /** Waits until the running screen is id and past its set-up phase; false after the timeout. */
    public static boolean waitScreen(int id, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (i("currentScreen") == id && i("screenPhase") != 0) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Starts the game and brings it to the main menu (28): the first time through the splash, the sound prompt and the logo roll. */
    public static void toMenu() throws Exception {
        start();
        if (i("currentScreen") == 28) {
            return;
        }
        if (!startedByKeys && waitScreen(29, 20000)) {
            press(SOFT_RIGHT);
            startedByKeys = true;
        } else {
            // Any other screen: back to the menu the way screen 53 resumes one.
            hold(true);
            set("stackTop", Integer.valueOf(0));
            ((int[]) get("screenStack"))[0] = 28;
            set("nextScreen", Integer.valueOf(28));
            set("nextPhase", Integer.valueOf(0));
            hold(false);
        }
        if (!waitScreen(28, 20000)) {
            throw new IllegalStateException("no main menu, screen " + i("currentScreen"));
        }
    }

    /** On a yes/no notice (15), moves the cursor to yes and takes it. */
    public static void yes() throws Exception {
        if (((byte[]) get("GameScreens.noticeMenu"))[5] != 0) {
            press(UP);
        }
        press(FIRE);
    }
}
