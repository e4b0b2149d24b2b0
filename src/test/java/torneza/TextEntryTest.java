/*
 * Exercises the typed-answer field of question 3 through multi-tap keys, the phone's own TextBox
 * editor and the stylus, reading its text, cursor, multi-tap state and scroll offset by
 * reflection. openTypedQuestion answers the first two questions with 0 marks and stores the form
 * and its input item, item 1, in fields the helpers and tests read. The checks wait rather than
 * assert at once, since input is handled on the MIDlet's threads and a multi-tap letter is
 * committed only later.
 */
package torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static torneza.Phone.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The text field of the typed-answer question, through the real MIDlet.
 */
public class TextEntryTest {

    private Object input;

    private Displayable form;

    private void openTypedQuestion() throws Exception {
        start(false);
        choose("ПОДОБРАТЬ");
        waitForTitle("ВОПРОС 1");
        choose("Практичным"); // 0
        waitForTitle("ВОПРОС 2");
        choose("Готово"); // 0
        waitForTitle("ВОПРОС 3");
        form = current();
        input = items()[1];
        assertEquals(1, focus());
    }

    private String text() {
        return (String) get(input, "text");
    }

    private void waitForText(final String text, final int cursor) throws InterruptedException {
        waitUntil("\"" + text + "\" with the cursor at " + cursor,
            () -> text.equals(text()) && getInt(input, "cursor") == cursor);
    }

    @Test
    public void multiTapCyclesCommitsAndEdits() throws Exception {
        openTypedQuestion();
        multiTap(2, 1);
        // After one press the field offers the first letter of row 2 but has not committed it yet.
        waitUntil("а offered", () -> getInt(input, "selectedRow") == 2
            && getInt(input, "selectedChar") == 0);
        multiTap(2, 1); // б, committed when another key is pressed
        multiTap(3, 2); // е, committed after the pause
        waitForText("бе", 2);
        multiTap(0, 2); // the row of 0 is a space, then 0
        waitForText("бе0", 3);
        multiTap(2, 5); // past the four letters: the digit
        waitForText("бе02", 4);
        multiTap(2, 6); // round again to а
        waitForText("бе02а", 5);

        // Two Left presses move the cursor from 5 to 3 and leave the text alone.
        press(LEFT);
        press(LEFT);
        waitForText("бе02а", 3);
        // Clear removes the character before the cursor: at cursor 3 in "бе02а" that is the 0,
        // leaving "бе2а" with the cursor at 2.
        press(CLEAR);
        waitForText("бе2а", 2);
        press(RIGHT);
        waitForText("бе2а", 3);
    }

    private TextBox openEditor() throws InterruptedException {
        // The test presses Select twice on the focused field before the phone's TextBox appears.
        press(SELECT);
        press(SELECT);
        waitUntil("the phone's editor", () -> current() instanceof TextBox);
        return (TextBox) current();
    }

    private void answerEditor(TextBox box, int type) throws Exception {
        // getCommands is not public on Displayable, so reflection lists the commands the MIDlet
        // added to the editor.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector list = (Vector) commands.invoke(box);
        for (int i = 0; i < list.size(); i++) {
            Command command = (Command) list.elementAt(i);
            if (command.getCommandType() == type) {
                // Fires the command as if chosen on the phone, then waits for the question form to
                // return.
                display().commandAction(command, box);
                waitUntil("the form again", () -> current() == form);
                return;
            }
        }
        throw new AssertionError("no command of type " + type);
    }

    @Test
    public void phoneEditorOkWritesBackAndCancelLeaves() throws Exception {
        openTypedQuestion();
        TextBox box = openEditor();
        box.setString("чай");
        // Cancel drops the string set in the editor, so the field keeps its empty text.
        answerEditor(box, Command.CANCEL);
        assertEquals("", text());

        box = openEditor();
        box.setString(" КоФе ");
        answerEditor(box, Command.OK);
        // OK writes the string back unchanged, spaces and case included.
        assertEquals(" КоФе ", text());

        // The typed answer matches ignoring case and surrounding spaces.
        choose("Готово"); // 2
        waitForTitle("ВОПРОС 4");
        choose("Больше 10000 рублей"); // 6
        String outcome = outcome();
        // The total is 0 + 0 + 2 + 6 = 8.
        assertTrue(outcome, outcome.startsWith("#HL# Подарок для души")); // 8
    }

    @Test
    public void stylusPlacesCursorDragsAndClears() throws Exception {
        openTypedQuestion();
        TextBox box = openEditor();
        final String alphabet = "абвгдежзийклмнопрстуфхцчшщъыьэюя"; // wider than the field
        // Thirty-two letters, more than the field shows at once; after OK the cursor sits at 0.
        box.setString(alphabet);
        answerEditor(box, Command.OK);
        waitForText(alphabet, 0);
        Thread.sleep(800); // so that the next tap is no double tap

        // Screen coordinates of the field and of its text line.
        int inset = getInt(form, "padding");
        int left = inset + ((int[]) get(form, "itemX"))[1];
        int y = getInt(form, "headerHeight") + inset + ((int[]) get(form, "itemY"))[1]
            + getInt(input, "offsetTop") + 5;
        // Fifty pixels into the text, so the tap lands a few letters in, which the check below
        // keeps under 10.
        int x = left + getInt(input, "offsetLeft") + 50;

        tap(x, y);
        waitUntil("the cursor placed", () -> getInt(input, "cursor") > 0);
        final int placed = getInt(input, "cursor");
        assertTrue(placed < 10);
        Thread.sleep(800);

        // Dragged past the right edge of the field, the cursor follows and the text scrolls.
        display().pointerPressed(x, y);
        // Drags to the field's last pixel column, so the cursor must move right and the text must
        // scroll to keep it in view.
        display().pointerDragged(left + getInt(input, "width") - 1, y);
        display().pointerReleased(left + getInt(input, "width") - 1, y);
        waitUntil("the cursor dragged", () -> getInt(input, "cursor") > placed);
        // A positive scrollX means the text has moved left inside the field.
        assertTrue(getInt(input, "scrollX") > 0);

        int cursor = getInt(input, "cursor");
        tap(238, 318); // Стереть, at the bottom right
        // For example, a cursor at 12 removes the letter at index 11 and leaves the cursor at 11.
        waitForText(alphabet.substring(0, cursor - 1) + alphabet.substring(cursor), cursor - 1);
        // Clearing by stylus keeps the question form on screen.
        assertSame(form, current());
    }
}
