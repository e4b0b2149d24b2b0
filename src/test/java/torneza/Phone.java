package torneza;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Runs the MIDlet from target/classes in MicroEmulator's Headless mode on a 240x320 screen, with
 * its record stores under user.home, presses its keys and reads its screen back.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            CLEAR = -8;

    /** Launches the MIDlet anew, with an empty record store unless keepSaved, and returns at once. */
    public static void launch(boolean keepSaved) throws Exception {
        if (isRunning()) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        if (!keepSaved) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320",
            "--appclasspath", "target/classes", "torneza.Midlet"});
        waitUntil("the splash", () -> isShowing("SplashCanvas"));
    }

    /** Whether the MIDlet is running: its classes are MicroEmulator's copies, hence the names. */
    public static boolean isRunning() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getName().equals("torneza.Midlet");
    }

    public static boolean isShowing(String simpleClassName) {
        return current() != null && current().getClass().getSimpleName().equals(simpleClassName);
    }

    /** Launches the MIDlet and waits for the main menu. */
    public static void start(boolean keepSaved) throws Exception {
        launch(keepSaved);
        waitForTexts("ПОДОБРАТЬ");
    }

    /** Starts the MIDlet unless it runs, for the tests that need MicroEmulator's device. */
    public static void ensureRunning() throws Exception {
        if (!isRunning()) {
            start(false);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The screen shown, or null while MicroEmulator switches MIDlets. */
    public static Displayable current() {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        DisplayAccess display = midlet == null ? null : midlet.getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /** Presses and releases a key. */
    public static void press(int key) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(60);
        display().keyReleased(key);
        Thread.sleep(60);
    }

    /** Resizes the screen as MicroEmulator's Resize button does. */
    public static void resize(int width, int height) {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay())
            .setDisplayRectangle(new Rectangle(0, 0, width, height));
        display().sizeChanged();
    }

    /** The colour of a point of the current screen, painted anew. */
    public static int pixel(int x, int y) throws Exception {
        Image screen = Image.createImage(240, 320);
        current().getClass().getMethod("paint", Graphics.class).invoke(current(), screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    public static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(60);
        display().pointerReleased(x, y);
        Thread.sleep(60);
    }

    /** Taps the middle of the current form's item with this text. */
    public static void tapOn(String text) throws InterruptedException {
        Object form = current();
        int i = texts().indexOf(text);
        assertTrue(text + " is not on " + describe(), i >= 0);
        Object item = items()[i];
        int inset = getInt(form, "padding");
        tap(inset + ((int[]) get(form, "itemX"))[i] + getInt(item, "width") / 2,
            getInt(form, "headerHeight") + inset + ((int[]) get(form, "itemY"))[i]
                + getInt(form, "scrollPos") + getInt(item, "height") / 2);
    }

    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + ", showing " + describe(),
                System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static String describe() {
        try {
            return get(current(), "title") + " " + texts();
        } catch (RuntimeException e) {
            return String.valueOf(current());
        }
    }

    /** Reads a field of any class, the MIDlet's own included. */
    public static Object get(Object target, String name) {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(target.getClass() + " has no " + name);
    }

    public static int getInt(Object target, String name) {
        return ((Integer) get(target, name)).intValue();
    }

    public static Object[] items() {
        return (Object[]) get(current(), "items");
    }

    /** The texts of the current form's items: button labels, text blocks and text fields. */
    public static List<String> texts() {
        List<String> texts = new ArrayList<String>();
        Object[] items = items();
        for (int i = 0; i < items.length; i++) {
            boolean button = items[i].getClass().getSimpleName().equals("Button");
            texts.add((String) get(items[i], button ? "label" : "text"));
        }
        return texts;
    }

    public static String title() {
        return (String) get(current(), "title");
    }

    public static int focus() {
        return getInt(current(), "focusedIndex");
    }

    public static void waitForTexts(final String first) throws InterruptedException {
        waitUntil(first, () -> isShowing("FormCanvas")
            && texts().contains(first));
    }

    public static void waitForTitle(final String title) throws InterruptedException {
        waitUntil(title, () -> isShowing("FormCanvas")
            && title.equals(title()));
    }

    /** Moves the focus with Up and Down onto the item with this text. */
    public static void focusOn(String text) throws InterruptedException {
        final int target = texts().indexOf(text);
        assertTrue(text + " is not on " + describe(), target >= 0);
        while (focus() != target) {
            final int before = focus();
            press(before < target ? DOWN : UP);
            waitUntil("the focus to move", () -> focus() != before);
        }
    }

    /** Presses the button with this text and waits until another screen shows. */
    public static void choose(String text) throws InterruptedException {
        focusOn(text);
        final Displayable form = current();
        press(SELECT);
        waitUntil(text + " to act", () -> current() != form);
    }

    /** Ticks or unticks a multiple-choice answer and waits until it has fired. */
    public static void tick(String text) throws InterruptedException {
        focusOn(text);
        final Object button = items()[texts().indexOf(text)];
        final Object checked = get(button, "checked");
        press(SELECT);
        waitUntil(text + " to fire", () -> !get(button, "checked").equals(checked)
            && Boolean.FALSE.equals(get(button, "pressed")));
    }

    /** Types a key's row position by multi-tap: presses it n times. */
    public static void multiTap(int digit, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            press('0' + digit);
            Thread.sleep(100);
        }
    }

    /** The text of the outcome on the result screen. */
    public static String outcome() throws InterruptedException {
        waitForTitle("РЕЗУЛЬТАТ");
        return texts().get(1);
    }
}
