import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The tests' phone: runs GameMIDlet in MicroEmulator's Headless mode with the emulator's own MIDlet
 * class loader, sends keys and commands as the emulator's event thread does, and reads the MIDlet by
 * reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the main menu. */
    static void launch() throws Exception {
        Headless.main(new String[] {"--appclasspath", "target/classes", "GameMIDlet"});
        waitForState(1);
    }

    /** Starts the MIDlet again in the same emulator, with the same record stores. */
    static void relaunch() throws Exception {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        waitForState(1);
    }

    static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Has the phone ask for a paint every millisecond, as a host may at any time. */
    static void repaintAlways() {
        final DisplayAccess display = display();
        Thread painter = new Thread() {
            public void run() {
                while (true) {
                    display.repaint();
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        painter.setDaemon(true);
        painter.start();
    }

    static void press(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(50);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    /** The OK command, as the phone's soft key gives it. */
    static void ok() throws Exception {
        display().commandAction(new Command(" ", Command.OK, 0), display().getCurrent());
        Thread.sleep(150);
    }

    /** Moves a menu's selection down, with its wrap-around, to the item. */
    static void select(String selection, int item) throws Exception {
        for (int i = 0; ((Integer) get(selection)).intValue() != item; i++) {
            if (i == 5) {
                throw new AssertionError(selection + " does not reach " + item);
            }
            press(DOWN);
        }
    }

    /** Selects the item and presses FIRE. */
    static void choose(String selection, int item) throws Exception {
        select(selection, item);
        press(FIRE);
    }

    /** From the main menu through the mode menu (0 one rune, 1 three) to the instructions. */
    static void startReading(int mode) throws Exception {
        choose("menuIndex", 0);
        waitForState(4);
        choose("mode", mode);
        waitForState(10);
    }

    /** From the instructions to the casting screen, once it takes OK. */
    static void cast() throws Exception {
        waitForState(10);
        press(FIRE);
        waitForState(11);
        waitFor("ready", Boolean.TRUE);
    }

    /** From the instructions through the casting to the result, once it is built. */
    static void castToResult() throws Exception {
        cast();
        press(FIRE);
        waitForState(12);
        waitFor("resultBuilt", Boolean.TRUE);
    }

    static Object get(String name) throws Exception {
        return field(midlet(), name);
    }

    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static int state() throws Exception {
        return ((Integer) get("state")).intValue();
    }

    /** A static field of a program class, as the MIDlet's class loader holds it. */
    static Object getStatic(String className, String name) throws Exception {
        return programClass(className).getField(name).get(null);
    }

    /** Calls a method of a program class; a null target calls a static one. */
    static Object call(Object target, String className, String name, Class<?>[] types, Object... args)
            throws Exception {
        Method method = programClass(className).getMethod(name, types);
        return method.invoke(target, args);
    }

    private static Class<?> programClass(String className) throws Exception {
        return Class.forName(className, true, midlet().getClass().getClassLoader());
    }

    static void waitForState(int wanted) throws Exception {
        waitFor("state", Integer.valueOf(wanted));
    }

    /** Waits until the running GameMIDlet's field holds the wanted value. */
    static void waitFor(String name, Object wanted) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        Object seen = null;
        while (System.currentTimeMillis() < end) {
            Object midlet = midlet();
            if (midlet != null && midlet.getClass().getName().equals("GameMIDlet")) {
                seen = get(name);
                if (wanted.equals(seen)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError(name + " did not become " + wanted + ", is " + seen);
    }
}
