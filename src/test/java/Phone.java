import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The CrazyGems MIDlet running in MicroEmulator's headless mode. MicroEmulator
 * loads the game's classes through its own class loader, so the running
 * objects are reached through the javax.microedition types and reflection.
 */
final class Phone {
    /**
     * Raw key codes handed to the display; the soft keys are -6 and -7, as on Nokia phones.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Canvas states (GemBoardCanvas) and board states (GemBoard). */
    static final int MENU = 2, HELP = 3, PLAY = 5, GAME_OVER_SCREEN = 6, SAVE_QUESTION = 7, TABLE = 8,
            NAME_ENTRY = 11, IN_GAME_MENU = 13, BOARD_READY = 0;

    /**
     * The previous test's MIDlet may still be current, so a launch waits for a different one.
     */
    private static MIDlet last;

    final MIDlet midlet;
    final DisplayAccess display;
    final Displayable canvas;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The canvas is set asynchronously once the MIDlet starts.
        waitFor("the canvas", () -> display.getCurrent() != null);
        canvas = display.getCurrent();
    }

    /** Starts the MIDlet as MicroEmulator does, without waiting for the splash. */
    static Phone launch() throws Exception {
        Headless.main(new String[] { "CrazyGems" });
        waitFor("the CrazyGems MIDlet", () -> MIDletBridge.getCurrentMIDlet() != last
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CrazyGems"));
        last = MIDletBridge.getCurrentMIDlet();
        return new Phone(last);
    }

    /** Starts the MIDlet and waits for the main menu. */
    static Phone start() throws Exception {
        Phone phone = launch();
        phone.waitForState(MENU);
        return phone;
    }

    /** Chooses Start, the first item, in the main menu and waits for the board to take keys. */
    Phone startGame() throws Exception {
        press(FIRE);
        // The model is null until a game begins.
        waitFor("the board", () -> model() != null && (Integer) get(model(), "state") == BOARD_READY);
        return this;
    }

    /** Stops the worker threads of this MIDlet, which would otherwise go on running. */
    void stop() throws Exception {
        // About 400 ms in all, and the model is re-read each round, so a board the canvas sets up
        // meanwhile is stopped too.
        for (int i = 0; i < 20; i++) {
            Object model = model();
            if (model != null)
                set(model, "active", false);
            set(get(canvas, "ticker"), "active", false);
            Thread.sleep(20);
        }
    }

    boolean ended() {
        // True once the current MIDlet is null or another one.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    void press(int... keys) {
        for (int key : keys) {
            // Each key is pressed and released before the next, in the order given.
            display.keyPressed(key);
            display.keyReleased(key);
        }
    }

    int state() {
        return (Integer) get(canvas, "state");
    }

    Object model() {
        return get(canvas, "model");
    }

    int board(String field) {
        return (Integer) get(model(), field);
    }

    void waitForState(int state) throws Exception {
        waitFor("canvas state " + state + " (is " + state() + ")", () -> state() == state);
    }

    /** Paints the canvas into an image and returns the colour at x, y. */
    int pixel(int x, int y) {
        // The whole canvas is painted afresh on each call; paint is protected, so it is reached by
        // reflection.
        Image image = Image.createImage(128, 128);
        call(canvas, "paint", image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    Object newObject(String className, Object... args) throws Exception {
        // The first constructor with that many parameters wins; Java does not specify the order of
        // overloads of equal length.
        for (java.lang.reflect.Constructor<?> c : gameClass(className).getConstructors())
            if (c.getParameterTypes().length == args.length)
                return c.newInstance(args);
        throw new AssertionError("no constructor for " + className);
    }

    Class<?> gameClass(String className) throws Exception {
        // The game's classes have to come from MicroEmulator's loader, which loaded the canvas.
        return Class.forName(className, true, canvas.getClass().getClassLoader());
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms and fails after 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    private static Field field(Class<?> c, String name) {
        // Walks up the superclasses, so a field declared lower down hides one of the same name
        // above it.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The field of that name, of an object or, given a Class, a static one. */
    static Object get(Object o, String name) {
        try {
            return o instanceof Class ? field((Class<?>) o, name).get(null) : field(o.getClass(), name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o.getClass(), name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the method of that name and number of arguments, on an object or, given a Class, a static one. */
    static Object call(Object o, String name, Object... args) {
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches by name and arity only, subclass first; among equal overloads the order
                // is unspecified.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(o instanceof Class ? null : o, args);
                    } catch (InvocationTargetException e) {
                        // The method's own exception is unwrapped into the failure.
                        throw new AssertionError(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}
