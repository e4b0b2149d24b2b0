/*
 * Renders and measures text with a bitmap font whose metrics come from the metadata bytes loaded
 * by the BaseFont constructor. The constructor parses a header and a list of inclusive character
 * ranges, and gives each character a consecutive glyph index and a pixel advance. Drawing maps
 * each character to its glyph index and fetches a tinted glyph image from a per-colour cache of
 * 100 slots with least-recently-used eviction. It then moves the pen by the glyph advance plus
 * letter spacing. Measuring follows the same advance rules without images, and spaces use
 * spaceWidth instead of a glyph.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends BaseFont {
    /**
     * Number of glyphs the header declares; it sizes glyphAdvance and each slotForChar row, so the
     * ranges together must cover at most this many characters.
     */
    private int charCount;
    /**
     * Full width of a glyph image cell; drawing centres a narrower advance inside it.
     */
    private int cellWidth;
    private int lineHeight;
    private int spaceWidth;
    private int letterSpacing;
    /**
     * Inclusive first and last character of each range, kept in file order and scanned linearly by
     * findGlyphIndex.
     */
    private char[] rangeStart;
    private char[] rangeEnd;
    /**
     * Pixel advance of each glyph, indexed by glyph index.
     */
    private byte[] glyphAdvance;
    /**
     * Per range, the glyph index of each character at offset ch - start; indexes run on from one
     * range into the next, so the second range starts where the first ended.
     */
    private short[][] glyphIndex;

    /** Glyph image cache: [colorIndex][slot]. */
    private Image[][] glyphImages;
    /** Per-slot LRU timestamp. */
    private short[][] lastUsed;
    /** Per-slot: which char index is cached in this slot (-1 = empty). */
    private short[][] slotChar;
    /** Per-character: which slot it's cached in (-1 = not cached). */
    private byte[][] slotForChar;

    /**
     * One cache page per entry of colors, so a colour index selects both the tint and the page.
     */
    private int pageCount;
    /**
     * Source of LRU stamps; nextUseStamp keeps it within 1..32767 so it fits the shorts in
     * lastUsed.
     */
    private int useCounter = 0;
    /** The colour of each color index, which glyphs are tinted with. */
    private int[] colors;

    /** Widest glyph advance in the font. */
    private int maxAdvance = 0;

    /**
     * Constructs a BitmapFont from a binary resource.
     */
    public BitmapFont(String resourceName, int[] colors) throws IOException {
        super(resourceName);
        System.out.println(new StringBuffer().append("Loading font from file: ")
                .append(resourceName).append("...").toString());

        // Without metadata nothing can be parsed, so construction fails here rather than on the
        // first read.
        if (this.metadata == null) {
            throw new IOException("Font metadata not found");
        }

        ByteArrayInputStream byteStream = new ByteArrayInputStream(this.metadata);
        DataInputStream in = new DataInputStream(byteStream);
        // Header order is fixed: glyph count, two shorts that are read and dropped, cell width,
        // line height, then space width and letter spacing as single signed bytes, followed by the
        // range table.
        this.charCount = (in.readShort());
        this.colors = colors;
        this.pageCount = colors.length;
        System.out.println(new StringBuffer().append("Character count: ").append(charCount).toString());
        in.readShort();
        in.readShort();
        this.cellWidth = (in.readShort());
        this.lineHeight = (in.readShort());
        this.spaceWidth = (in.readByte());
        this.letterSpacing = (in.readByte());

        // Each colour page has 100 slots; a slot number 0..99 fits the byte stored in slotForChar.
        this.glyphImages = new Image[pageCount][100];
        this.lastUsed = new short[pageCount][100];
        this.slotChar = new short[pageCount][100];
        this.slotForChar = new byte[pageCount][charCount];

        // -1 marks a slot as holding no glyph; new short arrays start at 0, which would read as
        // glyph 0.
        for (int slot = 0; slot < 100; slot++) {
            for (int page = 0; page < pageCount; page++) {
                glyphImages[page][slot] = null;
                lastUsed[page][slot] = (short) (slotChar[page][slot] = (short) -1);
            }
        }

        short rangeCount = (in.readShort());
        rangeStart = new char[rangeCount];
        rangeEnd = new char[rangeCount];
        glyphAdvance = new byte[charCount];
        glyphIndex = new short[rangeCount][];

        int glyph = 0;
        maxAdvance = 0;

        for (int range = 0; range < rangeCount; range++) {
            char start = (rangeStart[range] = (in.readChar()));
            char end = (rangeEnd[range] = (in.readChar()));

            // Ranges are inclusive, so 'A' to 'Z' holds 26 glyphs.
            int glyphCount = end - start + 1;
            short[] indexRow = (glyphIndex[range] = new short[glyphCount]);

            for (int offset = 0; offset < glyphCount; offset++) {
                // Advances are read one per glyph in range order, and maxAdvance keeps the
                // largest.
                byte adv = (glyphAdvance[glyph] = in.readByte());
                if (adv > maxAdvance) {
                    maxAdvance = adv;
                }

                // A new byte row starts at 0, which would mean slot 0, so each glyph is marked
                // uncached on every page explicitly.
                for (int page = 0; page < pageCount; page++) {
                    slotForChar[page][glyph] = (byte) (-1);
                }
                indexRow[offset] = (short) glyph++;
            }
        }
    }

    /**
     * Returns the glyph index of ch from the first range containing it, or -1 when no range does.
     * With a single range 'A' to 'Z', 'C' gives glyphIndex[0][2], which is 2.
     */
    private int findGlyphIndex(char ch) {
        for (int range = 0; range < rangeStart.length; range++) {
            char start = rangeStart[range];
            char end = rangeEnd[range];
            if (ch >= start && ch <= end) {
                return glyphIndex[range][ch - start];
            }
        }
        return -1;
    }

    /**
     * Reverse of findGlyphIndex: walks the ranges adding their sizes until index falls inside one.
     * With ranges 'A'..'Z' then 'a'..'z', index 27 passes base 26 and gives 'a' + 1, which is 'b';
     * an index past all ranges gives '\0'.
     */
    private char charForIndex(int index) {
        int base = 0;
        for (int range = 0; range < rangeStart.length; range++) {
            char start = rangeStart[range];
            char end = rangeEnd[range];
            int size = end - start + 1;
            if (index < base + size) {
                return (char) (start + index - base);
            }
            base += size;
        }
        return '\0';
    }

    /**
     * Returns the glyph image tinted with colors[colorIndex] and creates it on a cache miss; every
     * call stamps the slot as just used, so eviction picks the glyph drawn least recently.
     */
    private Image getGlyphImage(int index, int colorIndex) {
        byte slot = slotForChar[colorIndex][index];
        if (slot == -1) {
            int free = -1;
            short oldest = -1;

            // Takes the first empty slot; if all 100 are full, keeps the slot with the smallest
            // stamp, and the first slot is accepted at once because free is still -1.
            for (int i = 0; i < 100; ++i) {
                if (glyphImages[colorIndex][i] == null) {
                    free = i;
                    break;
                }
                short stamp = lastUsed[colorIndex][i];
                if (free == -1 || oldest > stamp) {
                    oldest = stamp;
                    free = i;
                }
            }
            short evicted;
            // The evicted glyph's reverse mapping is cleared so its next use loads it again
            // instead of reading this slot.
            if ((evicted = slotChar[colorIndex][free]) != -1) {
                slotForChar[colorIndex][evicted] = (byte) -1;
                System.out.println(new StringBuffer().append("WARNING: Loading character index ")
                        .append(index).append(" UNLOADING OTHER CHAR \"")
                        .append(charForIndex(index)).append("\"").toString());
            }

            Image image;
            try {
                image = (glyphImages[colorIndex][free] = createImage(index, colors[colorIndex], true, 0));
            } catch (OutOfMemoryError error) {
                System.out.println("WARNING: Trying to processing out of memory error");
                clearAllPages(-1);
                System.gc();
                image = (glyphImages[colorIndex][free] = createImage(index, colors[colorIndex], true, 0));
            }
            // Recorded after loading, since clearing the pages for memory empties the slot records.
            lastUsed[colorIndex][free] = this.nextUseStamp();
            // Both directions of the slot mapping are updated together, and the hit path above
            // relies on them agreeing.
            slotChar[colorIndex][free] = (short) index;
            slotForChar[colorIndex][index] = (byte) free;
            return image;
        }
        lastUsed[colorIndex][slot] = this.nextUseStamp();
        return glyphImages[colorIndex][slot];
    }

    /**
     * Returns the next stamp; at 32767 it resets every stamp on every page to 0 and restarts at 1,
     * so older glyphs still compare as older than the one stamped now, though their order among
     * themselves is lost.
     */
    private short nextUseStamp() {
        if (useCounter < 32767) {
            ++useCounter;
        } else {
            for (int page = 0; page < pageCount; ++page) {
                for (int slot = 0; slot < 100; ++slot) {
                    lastUsed[page][slot] = 0;
                }
            }
            useCounter = 1;
        }
        return (short) useCounter;
    }

    /**
     * Draws a string at the specified position.
     */
    public final void drawString(Graphics g, String text, int x, int y, int colorIndex) {
        // Spaces draw nothing and advance by spaceWidth plus letterSpacing; any other character
        // outside the ranges throws IllegalArgumentException, after any earlier characters have
        // already been drawn.
        int penX = x;
        for (int ci = 0; ci < text.length(); ++ci) {
            char ch;
            if ((ch = text.charAt(ci)) != ' ') {
                int index;
                if ((index = this.findGlyphIndex(ch)) == -1) {
                    throw new IllegalArgumentException(new StringBuffer()
                            .append("Can't find character: U+").append(Integer.toHexString(ch))
                            .append("'").append(ch).append("'").toString());
                }

                byte adv = this.glyphAdvance[index];
                Image img;
                if ((img = this.getGlyphImage(index, colorIndex)) != null) {
                    // Shift left by half the cell width the glyph does not use
                    g.drawImage(img, penX - (this.cellWidth - adv) / 2, y, Graphics.TOP | Graphics.LEFT);
                }
                // For "ab" with advances 6 and 5 and spacing 1, the pen moves 7 and then 6, which
                // is 13 pixels in all.
                penX += adv + this.letterSpacing;
            } else {
                penX += this.spaceWidth + this.letterSpacing;
            }
        }
    }

    /**
     * Draws a subset of characters from an array.
     */
    public final void drawChars(Graphics g, char[] chars, int x, int y, int colorIndex, int offset, int count) {
        // Draws chars[offset] through chars[offset + count - 1] with the same spacing and space
        // rules as drawString.
        int penX = x;
        for (int ci = 0; ci < count; ++ci) {
            char ch;
            if ((ch = chars[offset + ci]) != ' ') {
                int index;
                if ((index = this.findGlyphIndex(ch)) == -1) {
                    throw new IllegalArgumentException(new StringBuffer()
                            .append("Can't find character: U+").append(Integer.toHexString(ch))
                            .append("'").append(ch).append("'").toString());
                }

                byte adv = this.glyphAdvance[index];
                Image img = this.getGlyphImage(index, colorIndex);
                // With cellWidth 12 and an advance of 8, the image is drawn 2 pixels left of the
                // pen, so the glyph's used width sits centred on its pen span.
                g.drawImage(img, penX - (cellWidth - adv) / 2, y, Graphics.TOP | Graphics.LEFT);
                penX += adv + this.letterSpacing;
            } else {
                penX += this.spaceWidth + this.letterSpacing;
            }
        }
    }

    public final int measureString(String text) {
        return this.measureSubstring(text, 0, text.length());
    }

    /**
     * Sums the same advances the draw methods use for length characters from offset, then drops
     * the spacing after the last character. For "ab" with advances 6 and 5 and spacing 1: 7 + 6 =
     * 13, less 1 gives 12.
     */
    public final int measureSubstring(String text, int offset, int length) {
        int width = 0;
        for (int ci = 0; ci < length; ++ci) {
            char ch;
            if ((ch = text.charAt(offset + ci)) != ' ') {
                int index;
                if ((index = this.findGlyphIndex(ch)) == -1) {
                    throw new IllegalArgumentException(new StringBuffer()
                            .append("Can't find character: U+").append(Integer.toHexString(ch))
                            .append("'").append(ch).append("'").toString());
                }
                width += this.glyphAdvance[index] + this.letterSpacing;
            } else {
                width += this.spaceWidth + this.letterSpacing;
            }
        }
        // The subtraction only happens when width exceeds the spacing, so an empty range measures
        // 0 rather than a negative width.
        if (width > this.letterSpacing) {
            width -= this.letterSpacing;
        }
        return width;
    }

    /**
     * Char-array form of measureSubstring, with the same trailing-spacing rule.
     */
    public final int measureChars(char[] chars, int offset, int count) {
        int width = 0;
        for (int ci = 0; ci < count; ++ci) {
            char ch;
            if ((ch = chars[offset + ci]) != ' ') {
                int index;
                if ((index = this.findGlyphIndex(ch)) == -1) {
                    throw new IllegalArgumentException(new StringBuffer()
                            .append("Can't find character: U+").append(Integer.toHexString(ch))
                            .append("'").append(ch).append("'").toString());
                }
                width += this.glyphAdvance[index] + this.letterSpacing;
            } else {
                width += this.spaceWidth + this.letterSpacing;
            }
        }
        if (width > this.letterSpacing) {
            width -= this.letterSpacing;
        }
        return width;
    }

    /**
     * Returns the bare advance without letter spacing; a space gives spaceWidth and an unknown
     * character throws.
     */
    public final int getCharWidth(char ch) {
        if (ch != ' ') {
            int index;
            if ((index = this.findGlyphIndex(ch)) != -1) {
                return this.glyphAdvance[index];
            }
            throw new IllegalArgumentException(new StringBuffer()
                    .append("Can't find character: U+").append(Integer.toHexString(ch))
                    .append("'").append(ch).append("'").toString());
        }
        return this.spaceWidth;
    }

    public final int getLineHeight() {
        return this.lineHeight;
    }

    /**
     * Drops every image on one colour page and resets both mapping tables to -1, so later lookups
     * reload their glyphs.
     */
    private void clearPage(int colorIndex) {
        for (int slot = 0; slot < 100; ++slot) {
            glyphImages[colorIndex][slot] = null;
            lastUsed[colorIndex][slot] = (short) (slotChar[colorIndex][slot] = (short) -1);
        }
        for (int ci = 0; ci < charCount; ++ci) {
            slotForChar[colorIndex][ci] = (byte) (-1);
        }
    }

    /**
     * Clears each page except exceptColor; -1 matches no page, so every page is cleared.
     */
    private void clearAllPages(int exceptColor) {
        System.out.println(new StringBuffer().append("Clear font buffer except of color ")
                .append(exceptColor).toString());
        for (int page = 0; page < pageCount; ++page) {
            if (page == exceptColor) {
                continue;
            }
            this.clearPage(page);
        }
    }

    public final int getSpacing() {
        return this.letterSpacing;
    }

    /**
     * Returns the RGB that glyphs take in the given colour index.
     */
    final int getColor(int colorIndex) {
        // The mask keeps the low 24 bits and drops any alpha byte: 0xFF123456 gives 0x123456.
        return colors[colorIndex] & 0xFFFFFF;
    }
}
