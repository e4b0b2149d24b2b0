/*
 * Word-wraps a string to a pixel width with a BitmapFont and paints the lines with an alignment.
 * wrap splits the text into words and passes each to appendWord, which builds lines in shared
 * fields and hyphenates words too wide for a line. wrap then strips highlight markers and measures
 * each line. paint and getHeight use the font that wrap sets, so wrap has to run first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextWrapper
{

	private String text;

	String lines[];

	private int padding = 2;

	private int width = 0;

	private BitmapFont font;

	/**
	 * The partial line carried between appendWord calls; wrap clears it when done.
	 */
	private String current = "";

	private int currentWidth = 0;

	private int lineWidths[];

	private int maxLineWidth;

	private boolean highlighted[];

	public static final int ALIGN_LEFT = 1;

	public static final int ALIGN_CENTER = 2;

	public static final int ALIGN_RIGHT = 3;

	private static final String HL_START = "#HL#";

	private static final String HL_END = "#?HL#";


	public TextWrapper(String text, int padding) {
		this.text = text;
		normalizeNewlines();

		// Initialize state
		this.lines = new String[1];
		// Holds the argument as given, before newline normalisation, until wrap replaces it.
		lines[0] = text;
		this.padding = padding;
	}


	private void normalizeNewlines() {
		String substr = "\\n";

		int idx = text.indexOf(substr);
		while (idx >= 0) {
			StringBuffer sb = new StringBuffer();
			sb.append(text.substring(0, idx)).append('\n').append(text.substring(idx + 2));
			text = sb.toString();
			// A backslash followed by n becomes one newline character. The search resumes at idx
			// because the text just got one character shorter.
			idx = text.indexOf(substr, idx);
		}
	}


	private void appendWord(String word, int maxLineWidth, BitmapFont font, int spaceWidth,
							boolean nonBreaking, Vector lines) {
		int wordWidth = font.measureString(word);
		// A word joins the current line only if it fits strictly. A word followed by a newline
		// then ends its line.
		if (currentWidth + wordWidth + spaceWidth < maxLineWidth) {
			// The first word on a line gets a leading space here, which trim removes when the line
			// is emitted. With width 100, a current line of 60, a word of 30 and a space of 5, the
			// total is 95 and the word fits.
			current = current + " " + word;
			currentWidth += (wordWidth + spaceWidth + font.getSpacing());
		} else if (wordWidth >= maxLineWidth && !word.endsWith(HL_END)) {
			// Split word
			int hyphenWidth = font.getCharWidth('-');
			int i = 0;
			// Finds the first prefix length i that no longer fits with a hyphen. The i-1
			// characters before it end this line, and the rest is wrapped again.
			for (i = 1; i <= word.length(); i++) {
				String part = word.substring(0, i);
				int partLength;

				if (part.length() == 1)
					partLength = font.getCharWidth(part.charAt(0)) + font.getSpacing();
				else
					partLength = font.measureString(part);

				if (currentWidth + spaceWidth + partLength + hyphenWidth >= maxLineWidth) {
					break;
				}
			}

			String add = word.substring(0, i - 1);
			if (!add.equals(""))
				add += '-';
			String next = word.substring(i - 1);

			// Emits the current line with the hyphenated prefix and continues on an empty line.
			lines.addElement((current + " " + add).trim());
			this.current = "";
			this.currentWidth = 0;
			appendWord(next, maxLineWidth, font, spaceWidth, false, lines);
		} else {
			// The word starts a new line; the previous line is emitted unless it is empty.
			String trimCurrent = this.current.trim();
			if (!trimCurrent.equals("")) {
				lines.addElement(trimCurrent);
			}
			this.current = word;
			currentWidth = wordWidth + font.getSpacing();
		}
		if (nonBreaking) {
			if (!current.trim().equals(""))
				lines.addElement(current.trim());
			this.current = "";
			this.currentWidth = 0;
		}
	}


	public final void wrap(int totalWidth, BitmapFont font, boolean useHighlight) {
		this.font = font;
		this.width = totalWidth;

		// Wrap text
		int startWord = 0;
		int spaceWidth = font.getCharWidth(' ') + font.getSpacing();
		// Padding comes off both sides: a width of 200 with padding 2 leaves 196.
		int maxLineWidth = totalWidth - (this.padding << 1);
		Vector lines = new Vector();
		int i = 0;
		scan: while (i < text.length()) {
			for (int j = i; j < text.length(); j++) {
				char c = text.charAt(j);
				// Each space or newline ends a word, so two spaces in a row pass an empty word.
				if (c == ' ' || c == '\n') {
					String word = text.substring(startWord, j);
					appendWord(word, maxLineWidth, font, spaceWidth, c == '\n', lines);

					i = startWord = j + 1;
					continue scan;
				}
			}
			// The text after the last delimiter. If the text ends in a delimiter, the loop ends
			// above without reaching this.
			appendWord(text.substring(startWord), maxLineWidth, font, spaceWidth, false, lines);
			break;
		}

		if (!current.trim().equals("")) {
			lines.addElement(current.trim());
		}

		this.lines = new String[lines.size()];
		for (int j = 0; j < this.lines.length; j++) {
			String element = (String )lines.elementAt(j);
			this.lines[j] = new String(element);
		}

		// Initialize highlighting
		this.current = "";
		this.currentWidth = 0;
		this.maxLineWidth = 0;
		this.lineWidths = new int[this.lines.length];

		// Find lines
		boolean isHighlighted = false;
		this.highlighted = useHighlight ? new boolean[this.lines.length] : null;
		for (int j = 0; j < this.lines.length; j++) {
			String lineToMove = this.lines[j];

			// Complete highlighting
			if (useHighlight) {
				// A line that starts with the start marker opens a highlighted run. The run covers
				// each following line until one that ends with the end marker, and the markers are
				// removed before measuring.
				boolean currentHighlight = lineToMove.startsWith(HL_START);
				if (isHighlighted || currentHighlight) {
					// Extract highlighted part
					if (currentHighlight) {
						isHighlighted = true;
						lineToMove = lineToMove.substring(HL_START.length()).trim();
					}

					if (lineToMove.endsWith(HL_END)) {
						isHighlighted = false;
						lineToMove = lineToMove.substring(0, lineToMove.length() - HL_END.length())
							.trim();
					}

					this.highlighted[j] = true;
				} else {
					this.highlighted[j] = false;
				}
			}

			this.lineWidths[j] = font.measureString(lineToMove);
			int lineWidth = this.lineWidths[j];
			if (lineWidth > this.maxLineWidth)
				this.maxLineWidth = lineWidth;
			this.lines[j] = lineToMove;
		}
	}


	public final int getWidth() {
		return this.width;
	}


	public final void paint(Graphics g, int x, int y, int align, int normalColor, int hlColor) {
		paintLines(g, x, y, align, normalColor, hlColor, 0, lines.length - 1);
	}


	public final void paintLines(Graphics g, int x, int y, int align, int normalColor, int hlColor,
									int firstLine, int lastLine) {
		for (int i = 0; i < this.lines.length; i++) {
			String line = this.lines[i];
			int lineWidth = lineWidths[i];
			if (!(i >= firstLine && i <= lastLine))
				continue;
			// The row position uses the line's index in the whole text, not its offset from
			// firstLine.
			int yy = y + i * this.font.getLineHeight();
			int xx;
			switch (align) {
				case ALIGN_LEFT:
					xx = x + this.padding;
					break;
				case ALIGN_CENTER:
					xx = x + (this.width - lineWidth) / 2;
					break;
				case ALIGN_RIGHT:
					xx = (x + (this.width - lineWidth)) - this.padding;
					break;
				default:
					// An unknown alignment draws at x 0 and ignores the given x.
					xx = 0;
			}
			int color = (highlighted != null && highlighted[i]) ? hlColor : normalColor;
			this.font.drawString(g, line, xx, yy, color);
		}
	}


	public final int getMaxLineWidth() {
		return maxLineWidth;
	}


	public final void updateWidth() {
		// Shrinks the box to the widest line plus padding, so ALIGN_CENTER then centres within the
		// text's own width.
		this.width = this.maxLineWidth + 2 * this.padding;
	}


	public final int getHeight() {
		return this.lines.length * font.getLineHeight();
	}
}
