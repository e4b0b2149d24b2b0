/*
 * Checks BitmapFont's measuring and BaseFont's images. Character widths must add up across strings
 * with no extra spacing, and a missing character must raise IllegalArgumentException naming its
 * code point. Every character in the sample quiz and keyboard map must be measurable. Tinting and
 * fading an image must keep or scale alpha as expected. A single font is loaded per class once the
 * phone is running, and all tests share it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import torneza.GtfTestReader;
import torneza.Outcome;
import torneza.Phone;
import torneza.Question;

/**
 * BitmapFont's measuring and BaseFont's frames.
 */
public class FontTest {

    /**
     * Shared by every test in the class and only read by them.
     */
    private static BitmapFont font;

    @BeforeClass
    public static void loadFont() throws Exception {
        Phone.ensureRunning();
        font = new BitmapFont("/fonts/30/small.spf", new int[] {0x4A5457, 0xFFFFFF});
    }

    private static int[] pixels(Image image) {
        // getRGB fills one ARGB int per pixel, row after row, because the scan length equals the
        // width.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    @Test
    public void measuresByAdvancesAndRejectsMissingCharacter() {
        // A string's width is exactly the sum of its characters' widths, with nothing added
        // between pairs.
        assertEquals(font.getCharWidth('а') + font.getCharWidth('б'), font.measureString("аб"));
        assertEquals(font.measureString("аб") + font.getCharWidth(' '), font.measureString("а б"));
        // Offset 1 and length 1 select only the second character.
        assertEquals(font.measureString("б"), font.measureSubstring("аб", 1, 1));
        try {
            font.measureString("a€");
            fail();
        } catch (IllegalArgumentException e) {
            // The message must begin with the euro sign's code point in lowercase hex.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Can't find character: U+20ac"));
        }
    }

    /** Lays the text out as a form does, which measures every character. */
    private static void assertShown(String text) {
        // Questions and answers may have no text, and those are skipped.
        if (text != null) {
            // Highlighting is on, so #HL# markers are parsed rather than measured as text; any
            // character the font lacks makes this throw and fails the test.
            new TextWrapper(text, 2).wrap(240, font, true);
        }
    }

    @Test
    public void fontHoldsEveryCharacterOfQuizAndKeyboard() throws Exception {
        GtfTestReader reader = new GtfTestReader("/test/test.gtf");
        for (int i = 0; i < 4; i++) {
            Question question = reader.getQuestion(i);
            assertShown(question.getText());
            for (int j = 0; j < question.getAnswerCount(); j++) {
                assertShown(question.getAnswer(j).getText());
            }
        }
        Outcome[] outcomes = reader.readOutcomes();
        for (int i = 0; i < outcomes.length; i++) {
            assertShown(outcomes[i].getText());
        }
        // init must run before loadKeyboardMap.
        DeviceUtil.init(MIDletBridge.getCurrentMIDlet(), (javax.microedition.lcdui.Canvas) Phone.current());
        char[][] keys = DeviceUtil.loadKeyboardMap(22, null);
        // Only the first ten rows are checked; measureChars throws for any key character the font
        // lacks.
        for (int i = 0; i < 10; i++) {
            font.measureChars(keys[i], 0, keys[i].length);
        }
    }

    @Test
    public void tintKeepsAlphaAndAlphaScales() throws Exception {
        int glyph = 40; // some letter
        int[] plain = pixels(font.createImage(glyph, 0, false, 0));
        int[] tinted = pixels(font.createImage(glyph, 0x123456, true, 0));
        boolean opaque = false;
        for (int i = 0; i < plain.length; i++) {
            // Tinting keeps each pixel's alpha and only replaces its colour.
            assertEquals(plain[i] >>> 24, tinted[i] >>> 24);
            if (tinted[i] >>> 24 != 0) {
                assertEquals(0x123456, tinted[i] & 0xFFFFFF);
                opaque = true;
            }
        }
        // Fails if glyph 40 were fully transparent, which would make the loop prove nothing.
        assertTrue(opaque);

        BaseFont logo = new BaseFont(getClass().getResourceAsStream("/gs-logo/30.spp"));
        assertEquals(160, logo.getWidth());
        assertEquals(40, logo.getHeight());
        assertEquals(0xFF4A5457, pixels(logo.createImage(0, 0, false, 0))[0]);
        // A fourth argument of 500 scales alpha 0xFF to 255 × 500 / 1000 = 127.5, stored as 0x7F.
        assertEquals(0x7F4A5457, pixels(logo.createImage(0, 0, false, 500))[0]);
    }
}
