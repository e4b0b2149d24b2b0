/*
 * Tests GtfTestReader directly on quiz resources, without taps. The MIDlet is started first
 * because the reader needs MicroEmulator's device. The reader moves only forward through the file:
 * getQuestion may skip ahead but never go back, and readOutcomes reads on from wherever the
 * questions stopped.
 */
package torneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GtfTestReader's header check and its forward-only reading of the quiz file.
 */
public class GtfTestReaderTest {

    @BeforeClass
    public static void phone() throws Exception {
        // Starts the MIDlet only when none runs, so this class can reuse one left by other tests.
        Phone.ensureRunning();
    }

    @Test
    public void rejectsFileThatIsNotGtf() throws Exception {
        try {
            // The resource exists but is not a quiz file, so the header check raises the error,
            // not a missing entry.
            new GtfTestReader("/keyboard.conf");
            fail();
        } catch (IOException e) {
            assertEquals("Это не похоже на GTF файл", e.getMessage());
        }
    }

    @Test
    public void questionsAreReadForwardOnly() throws Exception {
        GtfTestReader reader = new GtfTestReader("/test/test.gtf");
        // Asking for index 1 first makes the reader skip question 0.
        Question second = reader.getQuestion(1);
        assertEquals(1, second.getType());
        assertEquals(5, second.getAnswerCount());
        try {
            // Going back is a misuse of the reader, reported as IllegalStateException rather than
            // as bad data.
            reader.getQuestion(0);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Bad question index: 0", e.getMessage());
        }
        Question fourth = reader.getQuestion(3); // skips the third
        assertTrue(fourth.getText().startsWith("Сколько вы готовы"));
        assertEquals(6, fourth.getAnswer(3).getMark());
        try {
            // The file holds four questions, 0 to 3, so index 4 runs past their end and fails as
            // IOException.
            reader.getQuestion(4);
            fail();
        } catch (IOException e) {
            assertEquals("Bad question index: end of questions", e.getMessage());
        }
    }

    @Test
    public void outcomesFollowSkippedQuestionsInThresholdOrder() throws Exception {
        GtfTestReader reader = new GtfTestReader("/test/test.gtf");
        Question first = reader.getQuestion(0);
        assertTrue(first.getImage() != null);
        // Only question 0 has been read, so the reader must skip the other three before it reaches
        // the outcomes.
        Outcome[] outcomes = reader.readOutcomes();
        assertEquals(4, outcomes.length);
        for (int i = 1; i < outcomes.length; i++) {
            assertTrue(outcomes[i - 1].getThreshold() < outcomes[i].getThreshold());
        }
        assertEquals(0, outcomes[0].getThreshold());
    }

    @Test
    public void imageBlockWithoutWantedEditionGivesNoImage() throws Exception {
        GtfTestReader reader = new GtfTestReader("/test/test.gtf");
        assertNotNull(reader.getQuestion(0).getImage()); // fills the image buffer
        byte[] oneEdition = {1, 0, 0, 0, 2, 7, 7};
        // Two hand-built image blocks, read asking for edition 1 and edition 0; neither holds what
        // is asked for, so each gives null rather than an error.
        assertNull(reader.readImageAt(new DataInputStream(new ByteArrayInputStream(oneEdition)), 1));
        byte[] emptyEdition = {1, 0, 0, 0, 0};
        assertNull(reader.readImageAt(new DataInputStream(new ByteArrayInputStream(emptyEdition)), 0));
    }
}
