/*
 * Checks the main menu and the screens it opens through Phone's helpers, each test starting from a
 * fresh launch. Each screen is recognised by its title or its first text, and the soft key leads
 * back to the menu.
 */
package torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static torneza.Phone.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Start, help, about and exit, through the real MIDlet.
 */
public class MenuTest {

    @Test
    public void startShowsSplashThenMainMenu() throws Exception {
        // Taken before launch, so the 4000 ms check covers the whole splash up to the menu.
        long started = System.currentTimeMillis();
        launch(false);
        // Checked at once, because launch returns as soon as SplashCanvas shows.
        assertEquals(2, ((Object[]) get(current(), "frames")).length);
        waitForTexts("ПОДОБРАТЬ");
        assertTrue(System.currentTimeMillis() - started >= 4000);
        assertEquals(Arrays.asList("ПОДОБРАТЬ", "ПОМОЩЬ", "О ПРОГРАММЕ", "ВЫХОД"), texts());
        assertNotNull("title image", get(current(), "logo"));
        assertNotNull("bottom bar", get(get(current(), "softKey"), "icon"));
    }

    @Test
    public void helpShowsTextAndCloses() throws Exception {
        start(false);
        choose("ПОМОЩЬ");
        waitForTitle("ПОМОЩЬ");
        assertTrue(texts().get(0).indexOf("ответить на 4 простых вопроса") >= 0);
        press(SOFT_LEFT);
        waitForTexts("ПОДОБРАТЬ");
    }

    @Test
    public void aboutShowsProgramAndDevice() throws Exception {
        start(false);
        choose("О ПРОГРАММЕ");
        waitForTitle("О ПРОГРАММЕ");
        String all = texts().toString();
        assertTrue(all, all.indexOf("Версия 1.0") >= 0);
        assertTrue(all, all.indexOf("Acme Soft") >= 0 && all.indexOf("Blue Harbor") >= 0);
        // The about text reports the 240x320 canvas Phone sets up, after a highlight marker.
        assertTrue(all, all.indexOf("Full canvas: \n #HL# 240x320") >= 0);
        assertNotNull("developer logo", get(items()[2], "image"));
        assertNotNull("publisher logo", get(items()[3], "image"));
        press(SOFT_LEFT);
        waitForTexts("ПОДОБРАТЬ");
    }

    @Test
    public void exitDestroysMidlet() throws Exception {
        start(false);
        choose("ВЫХОД");
        // Once the MIDlet is destroyed, the current MIDlet is no longer torneza.Midlet, so
        // isRunning turns false.
        waitUntil("the MIDlet to end", () -> !isRunning());
        assertFalse(isRunning());
    }
}
