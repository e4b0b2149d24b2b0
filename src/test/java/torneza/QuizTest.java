/*
 * Plays the quiz through Phone's helpers; the trailing comments give each answer's mark, and the
 * outcome is chosen by the total. Leaving with Прервать saves progress in the record store:
 * start(true) keeps it across a relaunch, while start(false) deletes it. A saved quiz makes
 * ПОДОБРАТЬ offer a menu to resume, restart or go back.
 */
package torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static torneza.Phone.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * The quiz, its interruption and its resumption, through the real MIDlet.
 */
public class QuizTest {

    /**
     * Outcome texts open with the heading between the highlight markers.
     */
    private static void assertOutcome(String heading) throws InterruptedException {
        String outcome = outcome();
        assertTrue(outcome, outcome.startsWith("#HL# " + heading + " #?HL#"));
    }

    @Test
    public void quizScoresEveryKindOfQuestion() throws Exception {
        start(false);
        choose("ПОДОБРАТЬ");
        waitForTitle("ВОПРОС 1");
        choose("Практичным"); // 0
        waitForTitle("ВОПРОС 2");
        tick("Книги"); // 2
        // Музыка has no mark beside it because it is unticked again, so only the other two count:
        // 2 + 4 = 6.
        tick("Музыка");
        tick("Путешествия"); // 4
        tick("Музыка"); // unticked again
        choose("Готово");
        waitForTitle("ВОПРОС 3");
        // On this keypad the count of presses picks a letter in the key's row.
        multiTap(7, 4); // ч
        multiTap(2, 1); // а
        multiTap(4, 2); // й
        final Object input = items()[1];
        // The last letter is committed only after a pause, so the test waits for the whole word.
        waitUntil("чай", () -> "чай".equals(get(input, "text")));
        choose("Готово"); // 1
        waitForTitle("ВОПРОС 4");
        choose("До 10000 рублей"); // 4
        assertOutcome("Подарок для души"); // 11: 7 to 12
        press(SOFT_LEFT);
        waitForTexts("ПОДОБРАТЬ");
    }

    /** Answers questions 2 to 4 with nothing ticked, nothing typed and the last answer (6). */
    private static void finishWithSix() throws InterruptedException {
        choose("Готово");
        waitForTitle("ВОПРОС 3");
        choose("Готово");
        waitForTitle("ВОПРОС 4");
        choose("Больше 10000 рублей");
    }

    @Test
    public void interruptedQuizResumesAfterRestart() throws Exception {
        start(false);
        choose("ПОДОБРАТЬ");
        waitForTitle("ВОПРОС 1");
        choose("Активным"); // 5
        waitForTitle("ВОПРОС 2");
        choose("Прервать");
        waitForTexts("ПОДОБРАТЬ");
        choose("ПОДОБРАТЬ");
        waitForTexts("ПРОДОЛЖИТЬ");
        assertEquals(Arrays.asList("ПРОДОЛЖИТЬ", "НАЧАТЬ ЗАНОВО", "НАЗАД"), texts());
        choose("НАЗАД");
        waitForTexts("ПОДОБРАТЬ");

        // Relaunching with the record store kept, so the saved score of 5 and the position
        // survive.
        start(true);
        choose("ПОДОБРАТЬ");
        waitForTexts("ПРОДОЛЖИТЬ");
        choose("ПРОДОЛЖИТЬ");
        waitForTitle("ВОПРОС 2");
        finishWithSix();
        assertOutcome("Подарок для души"); // 5 saved + 6

        // A finished quiz leaves nothing saved.
        press(SOFT_LEFT);
        waitForTexts("ПОДОБРАТЬ");
        choose("ПОДОБРАТЬ");
        // A finished quiz goes straight to question 1, not to the resume menu.
        waitForTitle("ВОПРОС 1");
    }

    @Test
    public void restartBeginsAtFirstQuestionWithNoScore() throws Exception {
        start(false);
        choose("ПОДОБРАТЬ");
        waitForTitle("ВОПРОС 1");
        choose("Творческим"); // 6
        waitForTitle("ВОПРОС 2");
        choose("Прервать");
        waitForTexts("ПОДОБРАТЬ");
        choose("ПОДОБРАТЬ");
        // No separate wait is needed, because choose already waits for the screen to change.
        choose("НАЧАТЬ ЗАНОВО");
        waitForTitle("ВОПРОС 1");
        choose("Практичным"); // 0
        waitForTitle("ВОПРОС 2");
        finishWithSix();
        assertOutcome("Практичный подарок"); // 6: 0 to 6
    }
}
