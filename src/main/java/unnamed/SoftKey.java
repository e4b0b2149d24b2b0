/*
 * Draws a bottom bar with an optional centred icon and optional left and right text soft keys, and
 * turns key or pointer presses on those keys into commands. setCanvas must run before layout,
 * because layout reads the canvas height, and layout must run before paint or input handling,
 * since both use the widths and positions it computes. A press only marks one side as pressed and
 * records its time. paint then draws that side highlighted, and tick later passes the side's
 * command to the listener and clears the mark.
 */
package unnamed;

import torneza.TestController;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoftKey {

    private String leftText;
    private String rightText;
    private int leftCommand;
    private int rightCommand;
    private BitmapFont font;
    private TestController listener;
    private int width;
    private int height;
    private Canvas canvas;
    private Image icon;
    private int leftWidth;
    private int rightWidth;
    private int leftX;
    private int rightX;
    private int top;
    private boolean leftPressed;
    private boolean rightPressed;
    private int offsetX = 0;
    private int offsetY = 0;
    private int textColor = 0xffffff;
    private int highlightColor = 0xcecece;
    private boolean visible = false;

    public SoftKey(String leftText,
			       int leftCommand,
			       String rightText,
			       int rightCommand,
			       TestController listener,
			       BitmapFont font,
			       Image icon) {
	this.leftCommand = leftCommand;
	this.rightCommand = rightCommand;
	this.leftText = leftText;
	this.rightText = rightText;
	this.font = font;
	this.listener = listener;
	this.icon = icon;
    }
    
    final void setCanvas(Canvas canvas) {
	this.canvas = canvas;
    }

    /**
     * The bar height is the font line height plus one padding, with three more paddings on wide
     * screens. The left key starts at x=0 and the right key ends at the display width. For
     * example, with padding 4 and text measuring 30, the key is 38 wide, and on a 240-wide display
     * the right key starts at 202. With no texts, the height comes from the icon, which must then
     * be non-null.
     */
    public final void layout(int display_width) {
	int height = this.font.getLineHeight() + DeviceUtil.getFontPadding();
	if (DeviceUtil.wideScreen) {
	    height += 3 * DeviceUtil.getFontPadding();
	}
	this.height = height;
	this.width = display_width;

	if (this.leftText != null) {
	    this.leftWidth = 2 * DeviceUtil.getFontPadding() + this.font.measureString(this.leftText);
	    this.leftX = 0;
	}

	if (this.rightText != null) {
	    this.rightWidth = (2 * DeviceUtil.getFontPadding()) + this.font.measureString(this.rightText);
	    this.rightX = this.width - this.rightWidth;
	}
	if (this.leftText == null && this.rightText == null) {
	    this.height = this.icon.getHeight() + DeviceUtil.getFontPadding();
	}
	// The top edge is set half a padding below the bar's edge, and paint adds another half padding
	// before drawing the text.
	this.top = this.canvas.getHeight() - this.height + DeviceUtil.getFontPadding() / 2;
    }

    final void paint(Graphics g) {
	if (this.icon != null) {
	    g.drawImage(this.icon,
			((this.width - this.icon.getWidth()) / 2),
			canvas.getHeight() - this.height + (this.height - this.icon.getHeight()) / 2,
			Graphics.LEFT | Graphics.TOP);
	}

	if (this.leftText != null) {
	    // A pressed key's text shifts one pixel right and down so it looks pushed in.
	    int offset = (this.leftPressed) ? 1 : 0;
	    if (this.leftPressed) {
		g.setColor(this.highlightColor);
		g.fillRect(0, this.top, this.leftWidth, this.height);
	    }
	    this.font.drawString(g,
				 this.leftText,
				 this.leftX + offset + DeviceUtil.getFontPadding(),
				 this.top + offset + DeviceUtil.getFontPadding()/2,
				 0);
	}
	if (this.rightText != null) {
	    int offset = (this.rightPressed) ? 1 : 0;

	    if (this.rightPressed) {
		g.setColor(this.highlightColor);
		g.fillRect(this.rightX,
			   this.top,
			   this.rightWidth,
			   this.height);
	    }
	    this.font.drawString(g,
				 this.rightText,
				 this.rightX + offset + DeviceUtil.getFontPadding(),
				 this.top + offset + DeviceUtil.getFontPadding()/2,
				 0);
	}
    }

    public final int getHeight() {
	return this.height;
    }

    final boolean handleKeyPress(int keyCode,
				 long timestamp) {
	boolean handled = false;

	// Only one side can be pressed at a time, and new presses are ignored until tick clears the
	// current one. The back and select keys also count as the left key. The method returns true
	// only when a side becomes pressed.
	if (!this.leftPressed && !this.rightPressed) {
	    if ((DeviceUtil.isLeftSoftKey(keyCode) ||
		 DeviceUtil.isBackKey(keyCode) ||
		 DeviceUtil.isSelectKey(keyCode)) && this.leftText != null) {
		this.leftPressed = true;
		this.pressTime = timestamp;
		handled = true;
	    } else if (DeviceUtil.isRightSoftKey(keyCode) && this.rightText != null) {
		this.rightPressed = true;
		this.pressTime = timestamp;
		handled = true;
	    }

	}
	return handled;
    }

    protected final void handlePointerPress(int x, long timestamp) {
	if (!this.leftPressed && !this.rightPressed) {
	    // Both bounds are exclusive, so x=0 and x=leftWidth both miss the left key.
	    if (this.leftText != null &&
		x > 0 &&
		x < 0 + this.leftWidth) {
		this.leftPressed = true;
		this.pressTime = timestamp;
	    } else if (this.rightText != null &&
		       x > this.rightX &&
		       x < this.rightX + this.rightWidth) {
		this.rightPressed = true;
		this.pressTime = timestamp;
	    }
	}
    }
 
    /**
     * Both sides share this field: a press sets it and tick reads it.
     */
    private long pressTime;

    // fires the pressed key's command once it has been shown pressed for 500 ms
    final void tick(final long timestamp) {
	// For a press at 1000, a tick at 1500 does not fire, but a tick at 1501 does. The pressed flag
	// is cleared even when there is no listener.
	if (timestamp - this.pressTime > 500) {
	    if (this.leftPressed) {
		if (this.listener != null) {
		    this.listener.handleCommand(this.leftCommand, this);
		}
		this.leftPressed = false;
	    } else if (this.rightPressed) {
		if (this.listener != null) {
		    this.listener.handleCommand(this.rightCommand, this);
		}
		this.rightPressed = false;
	    }
	}
    }
}
