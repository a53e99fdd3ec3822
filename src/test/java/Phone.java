import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The tests' phone: runs GameMIDlet in MicroEmulator's Headless mode with the emulator's own MIDlet
 * class loader, sends keys as the emulator's event thread does, and reads the MIDlet by reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the main menu. */
    static Object launch() throws Exception {
        Headless.main(new String[] {"--appclasspath", "target/classes", "GameMIDlet"});
        waitForState(1);
        return midlet();
    }

    static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static void press(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(50);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    /** Moves the selection down n times, then presses FIRE. */
    static void choose(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static Object get(String name) throws Exception {
        Object midlet = midlet();
        Field field = midlet.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(midlet);
    }

    static int state() throws Exception {
        return ((Integer) get("state")).intValue();
    }

    /** A static field of a program class, as the MIDlet's class loader holds it. */
    static Object getStatic(String className, String name) throws Exception {
        Field field = programClass(className).getField(name);
        return field.get(null);
    }

    static Object callStatic(String className, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = programClass(className).getMethod(name, types);
        return method.invoke(null, args);
    }

    static Class<?> programClass(String className) throws Exception {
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
