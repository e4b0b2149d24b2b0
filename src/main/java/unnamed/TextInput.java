/*
 * Single-line text field with multi-tap entry, drawn inside a bordered label with a character
 * popup above the text line. Key and pointer callbacks mostly set held or pending flags, and tick,
 * called with the current time, turns them into edits. These edits are cursor moves, deletion
 * before the cursor, cycling through a digit key's characters, committing after a pause, and
 * opening an editor on a double select. Full-keyboard characters and pointer taps act at once.
 * updateScroll keeps the caret inside the visible text window by adjusting scrollX, and paint uses
 * geometry from measureHeight and relayoutIfWidthChanged, which must run before painting.
 */
package unnamed;

import torneza.TestController;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInput extends Component {
    private String labelPrefix = "text";
    private int inset;
    /**
     * Per digit key, the characters it cycles through; a null row leaves that key unused, and a
     * one-character row enters its character without a popup.
     */
    private char[][] keyChars;
    private int[] charWidths;
    private BorderImage labelNormal;
    /**
     * Height of the popup row; relayout places the text line directly below it.
     */
    private int rowHeight;
    private int popupY;
    /**
     * Current text; cursor is a position from 0 to its length.
     */
    private String text;
    private TestController handler;
    private boolean centered = true;
    private int mode = 0;
    private BorderImage labelActive;
    private int popupX;
    private int popupWidth;
    /**
     * Left and top of the visible text window, in component coordinates.
     */
    private int offsetLeft;
    private int offsetTop;
    private int visibleWidth;
    private int visibleHeight;
    private int scrollLimit;
    private int labelTop;
    private int labelWidth;
    private int labelHeight;
    private int lastWidth;
    /**
     * Caret x in component coordinates, set by updateScroll or a pointer tap; the popup also
     * starts here.
     */
    private int caretX;
    private int caretY;
    private int caretHeight;
    private boolean blinkOn = false;
    /**
     * Held flags mirror keys that are physically down, for key repeat; the pending flags below are
     * one-shot actions that tick consumes.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean digitHeld;
    private boolean clearHeld;
    private boolean okHeld;
    private boolean leftPending;
    private boolean rightPending;
    private boolean selectPending;
    private boolean clearPending;
    private boolean pressPending;
    private int cursor;
    /**
     * Time of the last queued action; a held key repeats once more than 300 ms have passed since
     * it.
     */
    private long lastEventTime;
    /**
     * Row and character shown in the popup; -1 means none, and selectedChar stays -1 until the
     * first tick after a digit press.
     */
    private int selectedRow = -1;
    private int selectedChar = -1;
    private int accentColor = 0x00F7DCB0;
    private int bgColor = 0x00FFFFFF;
    private int padding = 0;
    /**
     * Time of the last digit press; tick commits the pending character 1200 ms after it.
     */
    private long lastTime;
    private int maxLength;
    private int editorCommand;
    private boolean editorOpen = false;
    /**
     * Pixels of text hidden to the left of the window.
     */
    private int scrollX = 0;
    private String clearLabel = "Стереть";
    private String titleText = "Введите";
    private String acceptLabel = "Принять";
    private String cancelLabel = "Отменить";
    private int inputMode = 0;
    private boolean dirty = false;
    private int clearLabelWidth;
    /**
     * Time of the previous select press or tap; a second one within doubleTapMs, 750 ms, counts as
     * a double.
     */
    private long lastTapTime = 0L;
    private int doubleTapMs = 750;
    private boolean dragging = false;

    /**
     * maxLength 100 caps text entered through multi-tap; 0 would mean no limit. charWidths has one
     * entry per keyChars row and is filled in relayoutIfWidthChanged.
     */
    public TextInput(String initialText, TestController handler, int flags, String label, int padding, int width) {
        this.maxLength = 100;
        this.text = initialText;
        this.handler = handler;
        this.editorCommand = 1;
        this.keyChars = DeviceUtil.loadKeyboardMap(22, null);
        this.charWidths = new int[this.keyChars.length];
        setStyle(0);
    }

    private BorderImage createLabel(String suffix) {
        BorderImage label;
        // Reuses the border image cached under labelPrefix plus suffix at the current size, and
        // builds and sizes a new one only on a miss.
        if ((label = BorderImage.fromCache(BorderImage.cacheKey(this.labelPrefix + suffix, getWidth(), getHeight()))) == null) {
            (label = new BorderImage(this.labelPrefix + suffix)).setSize(getWidth(), getHeight());
        }
        return label;
    }

    /**
     * Popup row height is the line height plus one margin, with the popup inset half a margin. For
     * example, lineHeight 12, margin 4 and inset 10 give rowHeight 16 and a returned height
     * of 10 + 12 + 16 = 38. lastWidth lets relayoutIfWidthChanged skip remeasuring while the width is
     * unchanged.
     */
    final int measureHeight(int width) {
        BitmapFont font = getFont();
        int lineHeight = font.getLineHeight();
        this.rowHeight = lineHeight + form.getGap();
        this.popupY = form.getGap() / 2;
        this.labelNormal = this.createLabel("");
        this.labelActive = this.createLabel("_active");
        // The inset is the larger of the two labels' minimum sizes plus twice the font padding, so
        // the text clears the border of whichever label is drawn.
        this.inset = Math.max(this.labelNormal.getMinSize(), this.labelActive.getMinSize()) + 2 * DeviceUtil.getFontPadding();
        this.lastWidth = width;
        return this.inset + lineHeight + this.rowHeight;
    }

    final void paint(Graphics g, int ox, int oy) {
        // Focus without an open editor selects the active border.
        if (isFocused() && !this.editorOpen) {
            this.labelActive.paint(g, 0, this.labelTop, this.centered);
        } else {
            this.labelNormal.paint(g, 0, this.labelTop, this.centered);
        }
        // Clipping to the text window hides the parts of the text scrolled past either edge.
        g.clipRect(this.offsetLeft, this.offsetTop, this.visibleWidth, this.visibleHeight);
        BitmapFont font = this.getFont();
        font.drawString(g, this.text, this.offsetLeft - this.scrollX, this.offsetTop, 0);
        if (this.blinkOn && isFocused() && !this.editorOpen) {
            g.setColor(this.getForegroundColor());
            // A zero-width rectangle draws the caret as a vertical line at caretX, which is
            // already in component coordinates.
            g.drawRect(this.caretX, this.caretY, 0, this.caretHeight);
        }
        // The clip is reset to the whole component so the popup can be drawn above the text
        // window.
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        // Only rows with more than one character get a popup; single-character rows are committed
        // in tick without one.
        if (this.selectedRow >= 0 && this.selectedChar >= 0 && this.keyChars[this.selectedRow].length > 1) {
            char[] chars = this.keyChars[this.selectedRow];
            int charX = this.popupX + form.getGap() / 2;
            int charY = this.popupY + form.getGap() / 2;
            g.setColor(this.bgColor);
            g.fillRect(this.popupX, this.popupY, this.popupWidth, this.rowHeight);
            font.drawChars(g, chars, charX, charY, 0, 0, chars.length);
            // The highlight starts at the width of the characters before the selection and reaches
            // one pixel past each side of the selected character, which is then redrawn on top of
            // the accent fill.
            int prefixWidth = font.measureChars(chars, 0, this.selectedChar);
            int selWidth = font.measureChars(chars, this.selectedChar, 1) + 2;
            g.setColor(this.accentColor);
            g.fillRect(charX + prefixWidth - 1, this.popupY, selWidth, this.rowHeight);
            font.drawChars(g, chars, charX + prefixWidth, charY, 0, this.selectedChar, 1);
            g.setColor(this.getForegroundColor());
            g.drawRect(this.popupX, this.popupY, this.popupWidth, this.rowHeight);
        }
    }

    final void relayoutIfWidthChanged() {
        // measureHeight reruns only when the width has changed, and it must come first because
        // inset and rowHeight come from it.
        if (this.lastWidth != this.getWidth()) {
            this.measureHeight(this.getWidth());
        }
        // The label is sized to the full width and to one text line plus an inset border above
        // and below; layoutChanged applies labelWidth and labelHeight.
        this.labelHeight = this.getFont().getLineHeight() + 2 * this.inset;
        this.labelWidth = this.getWidth();
        this.scrollLimit = 0;
        // labelTop + inset equals rowHeight, so the text line starts just below the popup
        // row.
        this.labelTop = this.rowHeight - this.inset;
        this.visibleWidth = this.getWidth() - 2 * this.inset;
        this.visibleHeight = this.getFont().getLineHeight();
        this.offsetLeft = this.inset;
        this.offsetTop = this.labelTop + this.inset;
        // The caret is two pixels shorter than a line and centred vertically: with lineHeight 12
        // it is 10 tall and starts one pixel below offsetTop.
        this.caretHeight = this.getFont().getLineHeight() - 2;
        this.caretY = this.offsetTop + (this.visibleHeight - this.caretHeight) / 2;
        // updatePopup reads caretX from the previous updateScroll, and updateScroll then sets
        // caretX for the current cursor.
        this.updatePopup();
        this.updateScroll();
        // Row widths give updatePopup its popup width; null rows keep width 0.
        for (int row = 0; row < this.keyChars.length; ++row) {
            if (this.keyChars[row] != null) {
                this.charWidths[row] = this.getFont().measureChars(this.keyChars[row], 0, this.keyChars[row].length);
            }
        }
        // clearLabelWidth places the clear label in paintOverlay and its hit area in
        // notifyPointerPress.
        this.clearLabelWidth = this.getFont().measureString(this.clearLabel);
    }

    /**
     * The popup starts at the caret x but is pulled left so its right edge stays a margin inside
     * the component. For example, width 176, margin 4, popupWidth 40 and caret at 150 give popupX
     * 132.
     */
    private void updatePopup() {
        if (this.selectedRow >= 0) {
            // Adding one margin leaves half a margin on each side, matching the half-margin offset
            // of the characters drawn in paint.
            this.popupWidth = this.charWidths[this.selectedRow] + form.getGap();
            this.popupX = this.caretX;
            if (this.popupX + this.popupWidth > this.getWidth() - form.getGap()) {
                this.popupX = this.getWidth() - form.getGap() - this.popupWidth;
            }
        }
    }

    final void layoutChanged() {
        // Applies the size computed in relayoutIfWidthChanged to both borders.
        this.labelNormal.setSize(this.labelWidth, this.labelHeight);
        this.labelActive.setSize(this.labelWidth, this.labelHeight);
    }

    final boolean canTraverse() {
        return false;
    }

    /**
     * Applies at most one of the press, left and right actions per call, then handles clear or
     * select and returns early; otherwise it checks the pause commit and lets queueAction schedule
     * a key repeat.
     */
    final void tick(long now) {
        // The caret shows for the part of each second after 400 ms, which is 599 of every 1000 ms.
        this.blinkOn = now % 1000L > 400L;
        if (this.pressPending) {
            // A double select with a character pending commits that character instead of opening
            // an editor.
            if (this.selectedRow >= 0 && this.selectedChar >= 0) {
                this.commitSelection();
            } else if (this.handler != null && this.handler.handleCommand(this.editorCommand, this) == null) {
                this.editorOpen = true;
            } else {
                this.openEditor();
            }
            this.pressPending = false;
        } else if (this.leftPending) {
            if (this.cursor > 0) {
                --this.cursor;
            }
            this.updateScroll();
            this.leftPending = false;
        } else if (this.rightPending) {
            if (this.cursor < this.text.length()) {
                ++this.cursor;
            }
            this.updateScroll();
            this.rightPending = false;
        }
        if (this.clearPending) {
            // With a popup open, clear cancels the pending character without inserting it;
            // otherwise it deletes the character before the cursor. For "abc" with cursor 2 the
            // text becomes "ac" and the cursor moves to 1.
            if (this.selectedRow >= 0) {
                this.selectedRow = -1;
            } else if (this.cursor > 0) {
                String head = this.text.substring(0, this.cursor - 1);
                if (this.cursor < this.text.length()) {
                    head = head + this.text.substring(this.cursor);
                }
                this.text = head;
                --this.cursor;
                this.updateScroll();
            }
            this.clearPending = false;
            return;
        }
        if (this.selectPending) {
            this.lastTime = now;
            this.lastEventTime = now;
            // At the length limit, a digit press drops the selection instead of cycling.
            if (this.maxLength == 0 || this.text.length() < this.maxLength) {
                if (this.selectedRow >= 0) {
                    if (this.keyChars[this.selectedRow].length == 1) {
                        this.selectedChar = 0;
                        this.commitSelection();
                    } else {
                        // Each press of the same digit moves to the next character and wraps, so a
                        // row "abc" gives a, b, c, a over four presses, the first press moving
                        // from -1 to 0.
                        ++this.selectedChar;
                        if (this.selectedChar >= this.keyChars[this.selectedRow].length) {
                            this.selectedChar = 0;
                        }
                        this.updatePopup();
                    }
                }
            } else {
                this.selectedRow = -1;
            }
            this.selectPending = false;
            return;
        }
        // Commit the pending multi-tap character after a pause
        if ((this.maxLength == 0 || this.text.length() < this.maxLength) && this.selectedRow >= 0 && now - this.lastTime >= 1200L && this.keyChars[this.selectedRow].length > 1) {
            this.commitSelection();
        }
        // Passing false applies the 300 ms repeat delay to keys that are still held.
        this.queueAction(now, false);
    }

    /**
     * Keeps the caret at least one margin inside both edges of the text window and scrolls only as
     * far as needed. With visibleWidth 100, margin 4, scrollX 0 and the caret 120 pixels into the
     * text, rel 120 exceeds 96, so caretX becomes 96 and scrollX 24.
     */
    private void updateScroll() {
        int caret = this.getFont().measureSubstring(this.text, 0, this.cursor);
        int rel = caret - this.scrollX;
        if (rel > this.visibleWidth - form.getGap()) {
            this.caretX = this.visibleWidth - form.getGap();
            this.scrollX = caret - this.caretX;
        } else if (rel < form.getGap()) {
            this.caretX = form.getGap();
            this.scrollX = caret - this.caretX;
        } else {
            this.caretX = rel;
        }
        // caretX is worked out relative to the window and converted to component coordinates last.
        this.caretX += this.offsetLeft;
    }

    private void queueAction(long time, boolean allowRepeat) {
        // The XOR is true when an odd number of the four keys are held, which covers a single held
        // key; allowRepeat, passed on the first press, skips the 300 ms wait. The held flags are
        // copied into the pending ones and pressPending is cleared.
        if (this.leftHeld ^ this.rightHeld ^ this.digitHeld ^ this.clearHeld && (allowRepeat || time - this.lastEventTime > 300L)) {
            this.leftPending = this.leftHeld;
            this.rightPending = this.rightHeld;
            this.selectPending = this.digitHeld;
            this.clearPending = this.clearHeld;
            this.pressPending = false;
            this.lastEventTime = time;
        }
    }

    /**
     * The row number is the key's position in DeviceUtil.digitKeyCodes, so keyChars needs at least
     * that many rows; an unlisted key or a null row gives -1.
     */
    private int findRowForKey(int keyCode) {
        for (int index = 0; index < DeviceUtil.digitKeyCodes.length; ++index) {
            if (keyCode == DeviceUtil.digitKeyCodes[index]) {
                if (this.keyChars[index] != null) {
                    return index;
                }
                return -1;
            }
        }
        return -1;
    }

    final boolean handleKeyPress(int keyCode, long time) {
        if (DeviceUtil.isSelectKey(keyCode)) {
            // Only a second select within doubleTapMs queues a press; a single select just records
            // its time.
            if (time - this.lastTapTime < this.doubleTapMs) {
                this.pressPending = true;
                return true;
            }
            this.lastTapTime = time;
            return true;
        }
        if (DeviceUtil.isLeftKey(keyCode)) {
            this.leftHeld = true;
            this.queueAction(time, true);
            return true;
        }
        if (DeviceUtil.isRightKey(keyCode)) {
            this.rightHeld = true;
            this.queueAction(time, true);
            return true;
        }
        if (DeviceUtil.isClearKey(keyCode)) {
            this.clearHeld = true;
            this.queueAction(time, true);
            return true;
        }
        int ch;
        // A full-keyboard character is inserted at the cursor immediately, without the multi-tap
        // popup or waiting for tick.
        if ((ch = DeviceUtil.getFullKeyboardCode(keyCode)) > 0) {
            this.text = new StringBuffer().append(this.text.substring(0, this.cursor)).append((char) ch).append(this.text.substring(this.cursor)).toString();
            ++this.cursor;
            this.updateScroll();
            return true;
        }
        int row;
        if ((row = this.findRowForKey(keyCode)) >= 0) {
            this.digitHeld = true;
            // Pressing a different digit commits the pending character first; pressing the same
            // one keeps selectedChar so tick advances it; and pressing one with nothing pending
            // starts from -1 so tick lands on the first character.
            if (this.selectedRow >= 0) {
                if (this.selectedRow != row) {
                    this.commitSelection();
                }
            } else {
                this.selectedChar = -1;
            }
            this.selectedRow = row;
            this.selectPending = true;
            return true;
        }
        return false;
    }

    /**
     * Clearing a held flag stops queueAction from repeating that key; a pending action set on
     * press stays until tick consumes it.
     */
    final boolean handleKeyRelease(int keyCode) {
        if (DeviceUtil.isSelectKey(keyCode)) {
            this.okHeld = false;
            return true;
        }
        if (DeviceUtil.isLeftKey(keyCode)) {
            this.leftHeld = false;
            return true;
        }
        if (DeviceUtil.isRightKey(keyCode)) {
            this.rightHeld = false;
            return true;
        }
        if (DeviceUtil.isClearKey(keyCode)) {
            this.clearHeld = false;
            return true;
        }
        if (this.findRowForKey(keyCode) >= 0) {
            this.digitHeld = false;
            return true;
        }
        return false;
    }

    /**
     * Inserts the selected character of the current row at the cursor and moves the cursor past
     * it; with no character selected it does nothing. Reaching maxLength drops the row so no popup
     * stays open.
     */
    private void commitChar() {
        if (this.selectedChar >= 0) {
            this.text = new StringBuffer().append(this.text.substring(0, this.cursor)).append(this.keyChars[this.selectedRow][this.selectedChar]).append(this.text.substring(this.cursor)).toString();
            ++this.cursor;
            this.selectedChar = -1;
            this.updateScroll();
            if (this.maxLength != 0 && this.text.length() >= this.maxLength) {
                this.selectedRow = -1;
            }
        }
    }

    /**
     * Unlike commitChar alone, this always closes the popup, even when no character was chosen.
     */
    private void commitSelection() {
        this.commitChar();
        this.selectedRow = -1;
    }

    public final String getText() {
        return this.text;
    }

    final boolean canLoseFocus() {
        // Focus is kept while an editor is marked open.
        if (!this.editorOpen) {
            return true;
        }
        return false;
    }

    public final void paintOverlay(Graphics g) {
        // The clear label sits at the bottom right of the form, one margin from the right edge,
        // and shows only while the field is focused with the cursor past the start; on wide
        // screens it sits one extra margin higher.
        if (DeviceUtil.wideScreen) {
            if (this.cursor > 0 && isFocused()) {
                this.getFont().drawString(g, this.clearLabel, form.getWidth() - this.clearLabelWidth - form.getGap(), form.getHeight() - this.getFont().getLineHeight() - 2 * form.getGap(), 0);
            }
        } else {
            if (this.cursor > 0 && isFocused()) {
                this.getFont().drawString(g, this.clearLabel, form.getWidth() - this.clearLabelWidth - form.getGap(), form.getHeight() - this.getFont().getLineHeight() - form.getGap(), 0);
            }
        }
    }

    /**
     * Uses the same position as paintOverlay, so a tap below and to the right of the clear label's
     * top-left corner queues a delete for tick.
     */
    protected final void notifyPointerPress(int x, int y) {
        if (this.cursor > 0 && isFocused()) {
            int clearX = form.getWidth() - this.clearLabelWidth - form.getGap();
            int clearY = DeviceUtil.wideScreen ? form.getHeight() - this.getFont().getLineHeight() - 2 * form.getGap() : form.getHeight() - this.getFont().getLineHeight() - form.getGap();
            if (x > clearX && y > clearY) {
                this.clearPending = true;
            }
        }
    }

    /**
     * A tap on an unfocused field requests focus and then places the cursor like any other tap. A
     * second tap within doubleTapMs inside the window, kept away from both edges by twice the font
     * padding, queues a press instead.
     */
    protected final void handlePointerPress(int x, int y, long time) {
        if (!isFocused()) {
            this.requestFocus();
        } else if (time - this.lastTapTime < this.doubleTapMs) {
            int pad = 2 * DeviceUtil.getFontPadding();
            if (x > this.offsetLeft + pad && x < this.offsetLeft + this.visibleWidth - pad) {
                this.pressPending = true;
                return;
            }
        }
        this.lastTapTime = time;
        this.dragging = true;
        BitmapFont font = this.getFont();
        // The pointer position in text coordinates, which includes the part scrolled out of view.
        int dragX = x - this.offsetLeft + this.scrollX;
        if (this.text.length() > 0) {
            // Binary search for the character boundary under the pointer
            int length = this.text.length();
            int index = 0;
            int pixelX = 0;
            // Each pass halves the candidate span; pixelX is the width up to index plus the
            // spacing before the next character, so the search ends on the single character under
            // the pointer. For "abcd" with advances 6, spacing 1 and dragX 15, the first half
            // measures 13, which is below 15, so index becomes 2 and pixelX 13; the next half "c"
            // measures 6 + 1, and 20 is not below 15, which leaves "c".
            while (length > 1) {
                int half = length / 2;
                int w = font.measureSubstring(this.text, index, half);
                if (index > 0) {
                    w += font.getSpacing();
                }
                if (pixelX + w < dragX) {
                    index += half;
                    pixelX += w;
                    length -= half;
                } else {
                    length = half;
                }
            }
            int w = font.measureSubstring(this.text, index, 1);
            // The cursor goes to the nearer edge of that character: in the example 15 is not past
            // 13 + 3, so the cursor stays at 2, between "b" and "c".
            if (dragX > pixelX + w / 2) {
                pixelX += w;
                if (index > 0) {
                    pixelX += font.getSpacing();
                }
                ++index;
            }
            this.caretX = this.offsetLeft + pixelX - this.scrollX;
            this.cursor = index;
            // Scrolling is redone only when the caret landed on or past an edge of the window.
            if (this.caretX <= this.offsetLeft) {
                this.updateScroll();
            } else if (this.caretX >= this.offsetLeft + this.visibleWidth) {
                this.updateScroll();
            }
        }
    }

    protected final void handlePointerRelease() {
        // Ends the drag that handlePointerPress started.
        this.dragging = false;
    }

    /**
     * Runs the same search as handlePointerPress but moves the cursor only when the boundary under
     * the pointer is at or beyond a window edge, so dragging past an edge scrolls the text while
     * dragging inside the window changes nothing.
     */
    public final void handlePointerDrag(int x) {
        if (this.dragging) {
            BitmapFont font = this.getFont();
            int relX = x - this.offsetLeft + this.scrollX;
            if (this.text.length() > 0) {
                // Binary search for the character boundary under the pointer
                int length = this.text.length();
                int index = 0;
                int pixelX = 0;
                while (length > 1) {
                    int half = length / 2;
                    int w = font.measureSubstring(this.text, index, half);
                    if (index > 0) {
                        w += font.getSpacing();
                    }
                    if (pixelX + w < relX) {
                        index += half;
                        pixelX += w;
                        length -= half;
                    } else {
                        length = half;
                    }
                }
                int w = font.measureSubstring(this.text, index, 1);
                if (relX > pixelX + w / 2) {
                    pixelX += w;
                    if (index > 0) {
                        pixelX += font.getSpacing();
                    }
                    ++index;
                }
                // Caret x that the found boundary would have, in component coordinates.
                int scroll = this.offsetLeft + pixelX - this.scrollX;
                if (scroll <= this.offsetLeft) {
                    this.caretX = scroll;
                    this.cursor = index;
                    this.updateScroll();
                } else if (scroll >= this.offsetLeft + this.visibleWidth) {
                    this.caretX = scroll;
                    this.cursor = index;
                    this.updateScroll();
                }
            }
        }
    }

    private void openEditor() {
        // The native editor allows up to 255 characters, and TextBoxListener receives the result.
        TextBox box = new TextBox(this.titleText, this.text, 255, this.inputMode);
        Command accept = new Command(this.acceptLabel, Command.OK, 0);
        Command cancel = new Command(this.cancelLabel, Command.CANCEL, 0);
        box.addCommand(accept);
        box.addCommand(cancel);
        box.setCommandListener(new TextBoxListener(this, box));
        // Replaces the current screen of the MIDlet given by DeviceUtil with the TextBox.
        Display.getDisplay(DeviceUtil.getMidlet()).setCurrent(box);
    }

    public final void setLabels(String title, String accept, String cancel, int extra) {
        this.acceptLabel = accept;
        this.cancelLabel = cancel;
        this.titleText = title;
        // Input constraints are set to TextField.ANY, which accepts any text.
        this.inputMode = TextField.ANY;
    }

    /**
     * Static access to the private text and cursor. assignText and setCursor do not rescroll, so
     * refreshScroll should follow them, and the cursor must stay between 0 and the text length for
     * later substring calls.
     */
    static void assignText(TextInput input, String text) {
        input.text = text;
    }

    static String readText(TextInput input) {
        return input.text;
    }

    static int getCursor(TextInput input) {
        return input.cursor;
    }

    static void setCursor(TextInput input, int cursor) {
        input.cursor = cursor;
    }

    static void refreshScroll(TextInput input) {
        input.updateScroll();
    }
}
