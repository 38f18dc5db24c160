/*
 * Boots the MHPS MIDlet only once in MicroEmulator's headless runner and keeps it in a static
 * field, so all test classes share one emulator and one MIDlet. Tests drive it as the emulator
 * would, through commandAction and key events, then poll with waitFor until the display, a scene
 * flag or a screen pixel shows the expected result. Reflection helpers read, write and invoke
 * private members of the MIDlet and its scenes. Because that state is shared, each test is
 * expected to leave the MIDlet at the main menu, which start waits for.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts MHPS once in MicroEmulator's headless runner and works it as a user does: lists, commands, keys, screen. */
final class Phone {

    /**
     * Null until the first start; after that it holds the running MIDlet, which only restart
     * replaces.
     */
    static MHPS midlet;

    static MHPS start() {
        if (midlet == null) {
            // Runs once per JVM, with the record store kept in memory and the MIDlet class loaded
            // from the system class path.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MHPS"});
            midlet = (MHPS) MIDletBridge.getCurrentMIDlet();
        }
        set(BaseCanvas.class, "random", new Random());
        // The static random was just replaced by a fresh Random, so a fixRandom from an earlier
        // test cannot leak into this one; the main menu is recognised as a List of seven entries.
        try {
            waitFor("the main menu", new Check() {
                public boolean ok() {
                    return current() instanceof List && ((List) current()).size() == 7;
                }
            });
        } catch (AssertionError e) {
            // If the menu never came, a scene left running by a failed test is stopped and the
            // menu is forced back, so the next test can still begin.
            if (midlet.currentScene != null) {
                midlet.currentScene.stopRunning();
            }
            midlet.returnToMenu();
            throw e;
        }
        return midlet;
    }

    /** Starts the MIDlet anew in the same emulator, as a user does after quitting it. */
    static MHPS restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (MHPS) MIDletBridge.getCurrentMIDlet();
        return start();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) {
        // Polls every 20 ms for at most 20 s. An AssertionError from the check, such as a missing
        // field, passes through at once; any other exception, including an interrupted sleep,
        // becomes an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!check.ok()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("no " + what + " within 20 s");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static String title() {
        return current().getTitle();
    }

    /** Selects entry index of the current list. */
    static void choose(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        // Calls the MIDlet's handler directly with the list's select command, then blocks until a
        // different Displayable is current, so it only suits entries that change the screen.
        midlet.commandAction(List.SELECT_COMMAND, list);
        waitForAnother(list);
    }

    static void back() {
        Displayable shown = current();
        // Uses the MIDlet's private back command, whatever screen is shown.
        midlet.commandAction((Command) get(midlet, "backCommand"), shown);
        waitForAnother(shown);
    }

    private static void waitForAnother(final Displayable shown) {
        waitFor("another screen", new Check() {
            public boolean ok() {
                return current() != shown;
            }
        });
    }

    static String text() {
        // Expects a Form whose first item is a StringItem.
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    static void key(int keyCode) {
        midlet.keyPressed(keyCode);
        midlet.keyReleased(keyCode);
    }

    /** Waits until the scene of the given class has started and shows. */
    static <T> T scene(final Class<T> type) {
        // Each scene class signals readiness through a differently named Boolean field; every
        // other class uses initialized.
        final String ready = type == MemoryGame.class ? "ready" : type == ShooterGameCanvas.class ? "started" : "initialized";
        waitFor(type.getName(), new Check() {
            public boolean ok() {
                return type.isInstance(midlet.currentScene) && current() == midlet.currentScene
                        && Boolean.TRUE.equals(get(midlet.currentScene, ready));
            }
        });
        return type.cast(midlet.currentScene);
    }

    /** Waits until the emulator's screen shows colour rgb at x, y. */
    static void showsColour(final int rgb, final int x, final int y) {
        waitFor(Integer.toHexString(rgb) + " on the screen", new Check() {
            public boolean ok() {
                J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
                // Alpha is masked off, so rgb is compared as 0xRRGGBB.
                return (((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF) == rgb;
            }
        });
    }

    /** Makes every die roll and random pick return value (value < bound). */
    static void fixRandom(final int value) {
        set(BaseCanvas.class, "random", new Random() {
            // Only the no-argument nextInt is replaced; the other Random methods still draw from
            // the generator's own sequence.
            public int nextInt() {
                return value;
            }
        });
    }

    static Object get(Object target, String name) {
        try {
            // A Class target means a static field, which is read with a null receiver.
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        try {
            // Takes the first method with the given name and argument count, searching from the
            // target's class upward; among same-count overloads in one class, the choice follows
            // getDeclaredMethods order.
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the invoked method's own exception, so the test failure shows it.
            throw new AssertionError(e.getCause());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        // Walks up the superclasses, so inherited private fields are found too.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
