/*
 * Drives the running MIDlet through Phone's helpers and checks FormCanvas by reading its private
 * fields with reflection: the focus index, the scroll position, where each item sits and the
 * scrollbar's geometry. Each test calls start(false) first, so it begins on the main menu with an
 * empty record store. Screen points are rebuilt as the header height, plus the padding, plus the
 * item's offset, plus scrollPos where the form may have scrolled, which is the same sum tapOn
 * uses. The resize test restores the 240x320 screen in a finally block, so the tests after it see
 * the screen size Phone sets up.
 */
package torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static torneza.Phone.*;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * Focus, pressing, soft key, stylus and scrolling of the forms, through the real MIDlet.
 */
public class FormTest {

    @Test
    public void keysMoveFocusAndPressAfterHalfSecond() throws Exception {
        start(false);
        // A new menu starts with its first item focused.
        assertEquals(0, focus());
        press(DOWN);
        // Keys are handled on the MIDlet's own threads, so the focus index changes some time after
        // press returns, and the test waits for it instead of asserting.
        waitUntil("focus on 1", () -> focus() == 1);
        press(DOWN);
        waitUntil("focus on 2", () -> focus() == 2);
        press(UP);
        waitUntil("focus back on 1", () -> focus() == 1);

        // The menu is captured before Select, so the check at 250 ms can show that the screen has
        // not changed yet.
        Displayable menu = current();
        long pressed = System.currentTimeMillis();
        press(SELECT);
        Thread.sleep(250);
        assertSame("the command waits 500 ms", menu, current());
        waitForTitle("ПОМОЩЬ");
        // The start time is taken before press, which also sleeps 120 ms, so this only bounds the
        // delay from below.
        assertTrue(System.currentTimeMillis() - pressed >= 500);

        press(SOFT_LEFT);
        waitForTexts("ПОДОБРАТЬ");
    }

    @Test
    public void stylusTapPressesButton() throws Exception {
        start(false);
        tapOn("О ПРОГРАММЕ");
        waitForTitle("О ПРОГРАММЕ");
        press(SOFT_LEFT);
        waitForTexts("ПОДОБРАТЬ");

        // On a scrolled form, a tap reaches the button under it.
        choose("ПОДОБРАТЬ");
        waitForTitle("ВОПРОС 1");
        // The answer buttons leave their centre unfilled, so the form's background shows in them.
        Object answer = items()[1];
        int background = getInt(get(current(), "background"), "fillColor") & 0xFFFFFF;
        int inset = getInt(current(), "padding");
        // Eight pixels in from the button's left edge, at its vertical middle; the sum leaves out
        // scrollPos, which the test takes to be 0 before any focus move.
        int x = inset + ((int[]) get(current(), "itemX"))[1] + 8;
        int y = getInt(current(), "headerHeight") + inset + ((int[]) get(current(), "itemY"))[1]
            + getInt(answer, "height") / 2;
        assertEquals(background, pixel(x, y));
        focusOn("Прервать");
        final Object form = current();
        // Waiting until scrollingToTarget is no longer true lets the scroll finish, so tapOn reads
        // a settled scrollPos.
        waitUntil("the form to scroll", () -> getInt(form, "scrollPos") < 0
            && !Boolean.TRUE.equals(get(form, "scrollingToTarget")));
        tapOn("Мечтательным");
        waitForTitle("ВОПРОС 2");
    }

    @Test
    public void tallFormScrollsWithFocusAndScrollbarDrag() throws Exception {
        start(false);
        choose("О ПРОГРАММЕ");
        waitForTitle("О ПРОГРАММЕ");
        final Object form = current();
        // The content is taller than the viewport, and scrollPos starts at 0; it goes negative as
        // the form scrolls down.
        assertTrue(Boolean.TRUE.equals(get(form, "overflow")));
        assertEquals(0, getInt(form, "scrollPos"));
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        waitUntil("the form to scroll", () -> getInt(form, "scrollPos") < 0);

        // Drag the thumb to the bottom of the track: the form shows its end.
        int x = getInt(form, "scrollbarX") + getInt(form, "scrollbarWidth") / 2;
        // scrollbarThumbY is relative to the track, so scrollbarY is added to get the thumb's
        // middle in screen coordinates.
        int y = getInt(form, "scrollbarY") + getInt(form, "scrollbarThumbY")
            + getInt(form, "scrollbarThumbHeight") / 2;
        display().pointerPressed(x, y);
        // A 400 pixel drag is longer than the 320 pixel screen, so the thumb ends past the track's
        // bottom and the form stops at its end.
        display().pointerDragged(x, y + 400);
        display().pointerReleased(x, y + 400);
        // The end is negative: for example, a 200 pixel viewport and 500 pixels of content give
        // -300.
        int end = getInt(form, "viewportHeight") - getInt(form, "contentHeight");
        waitUntil("the end of the form", () -> getInt(form, "scrollPos") == end);
    }

    @Test
    public void formThatComesToFitAfterResizeLosesItsScrollbar() throws Exception {
        start(false);
        choose("О ПРОГРАММЕ");
        waitForTitle("О ПРОГРАММЕ");
        final Object form = current();
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        waitUntil("the form to scroll", () -> getInt(form, "scrollPos") < 0
            && !Boolean.TRUE.equals(get(form, "scrollingToTarget")));
        try {
            // At 2000 pixels the content fits, so overflow must clear and scrollPos must go back
            // to 0 even though the form had scrolled.
            resize(240, 2000);
            // lastHeight shows that the form has laid out at the new size; reading fields before
            // that would see the old layout.
            waitUntil("the form laid out at 2000", () -> getInt(form, "lastHeight") == 2000);
            assertFalse(Boolean.TRUE.equals(get(form, "overflow")));
            assertEquals(0, getInt(form, "scrollPos"));
            // A height at which the content exactly fills the viewport.
            final int exact = getInt(form, "contentHeight") + getInt(form, "headerHeight")
                + getInt(form, "footerHeight") + 2 * getInt(form, "padding");
            resize(240, exact);
            waitUntil("the form laid out at " + exact, () -> getInt(form, "lastHeight") == exact);
            press(SOFT_LEFT);
            waitForTexts("ПОДОБРАТЬ");
        } finally {
            resize(240, 320);
        }
    }
}
