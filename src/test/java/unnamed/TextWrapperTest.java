/*
 * Tests how TextWrapper breaks text into lines for a pixel width. Lines break at spaces and
 * explicit newlines, over-long words are split with hyphens, and #HL# … #?HL# markers become a
 * per-line highlight flag. Each case builds a wrapper with 2 as its constructor argument. The
 * widths below add that 2 on both sides. Results are read from the public lines array, and the
 * private highlighted array is read through Phone.get.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import torneza.Phone;

/**
 * TextWrapper's line breaking and its #HL# highlighting.
 */
public class TextWrapperTest {

    private static BitmapFont font;

    @BeforeClass
    public static void loadFont() throws Exception {
        Phone.ensureRunning();
        font = new BitmapFont("/fonts/30/small.spf", new int[] {0x4A5457, 0xFFFFFF});
    }

    private static TextWrapper wrap(String text, int width, boolean highlight) {
        TextWrapper wrapper = new TextWrapper(text, 2);
        wrapper.wrap(width, font, highlight);
        return wrapper;
    }

    @Test
    public void wrapsAtSpacesAndNewlines() {
        // One pixel short of fitting all three words, so only the last one moves down.
        int width = font.measureString("один два три") + 2 * 2 - 1;
        assertArrayEquals(new String[] {"один два", "три"}, wrap("один два три", width, false).lines);
        // The newline forces a break, and the spaces around it do not survive into either line.
        assertArrayEquals(new String[] {"один", "два три"}, wrap("один \n два три", width, false).lines);
        // At double width nothing overflows, so only the bare newline breaks.
        assertArrayEquals(new String[] {"один два", "три"}, wrap("один два\nтри", 2 * width, false).lines);
    }

    @Test
    public void splitsWordLongerThanLineWithHyphen() {
        String word = "абвгдежзийклмнопрст";
        // The text area fits exactly five letters, which forces the word to split.
        int width = font.measureString("абвгд") + 2 * 2;
        String[] lines = wrap(word, width, false).lines;
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            if (i < lines.length - 1) {
                assertTrue(lines[i], lines[i].endsWith("-"));
                // The hyphen counts toward the width, and each line still stays under the text
                // area.
                assertTrue(lines[i], font.measureString(lines[i]) < width - 2 * 2);
                // Dropping the hyphens and joining the lines must give back the word, with no
                // letter lost or repeated.
                joined.append(lines[i].substring(0, lines[i].length() - 1));
            } else {
                joined.append(lines[i]);
            }
        }
        assertEquals(word, joined.toString());
    }

    @Test
    public void highlightRunsFromMarkerToEndMarker() {
        TextWrapper wrapper = wrap("#HL# раз два три четыре пять шесть семь #?HL# \n восемь", 120, true);
        String[] lines = wrapper.lines;
        boolean[] highlighted = (boolean[]) Phone.get(wrapper, "highlighted");
        assertTrue(lines.length > 2);
        int widest = 0;
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], lines[i].indexOf('#') < 0);
            // Every line before the newline lies inside the highlighted span; the final line comes
            // after #?HL# and must not be flagged.
            assertEquals(lines[i], i < lines.length - 1, highlighted[i]);
            widest = Math.max(widest, font.measureString(lines[i]));
        }
        assertEquals("восемь", lines[lines.length - 1]);
        // getMaxLineWidth reports the widest line's text width, without the padding.
        assertEquals(widest, wrapper.getMaxLineWidth());
    }
}
