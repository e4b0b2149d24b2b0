/*
 * A push button with an icon, a wrapped label and an optional toggle checkbox; it calls its
 * listener's handleCommand half a second after a press. measureHeight lays out the content for a
 * width. layoutChanged fetches cached border skins for each state and the checkbox, and paint
 * draws the matching one. Key and pointer presses set pressed and toggle the checkbox, and tick
 * fires the command once the delay has passed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import torneza.TestController;

public final class Button
extends Component
{

	private String				label;

	private TextWrapper			labelText;

	private TestController		listener;

	private int					textWidth;

	private int					textHeight;

	private int					iconAreaWidth;

	private int					iconAreaHeight;

	private int					iconX;

	private int					iconY;

	private int					textX;

	private int					textY;

	private Image				icon;

	private BorderImage			normalImage;

	private BorderImage			pressedImage;

	private BorderImage			inactiveImage;

	private String				skinName	= "white_btn";

	private boolean				fillCenter;

	private boolean				pressed		= false;

	private int					actionId;

	private long				pressTime;

	private int					layoutWidth;

	private int					alignType	= ALIGN_CENTER;

	/**
	 * measureHeight accepts only this value and ALIGN_CENTER; any other alignType throws.
	 */
	private static int			ALIGN_LEFT	= 1;

	public static int			ALIGN_CENTER	= 2;

	private int					textAlign	= TextWrapper.ALIGN_CENTER;

	private int					boxAlign	= 0;

	private int					boxOffset	= 0;

	/**
	 * Every constructor overwrites this; the short constructor sets false.
	 */
	private boolean				hasCheckbox	= true;

	private BorderImage			uncheckedBoxImage;

	private BorderImage			checkedBoxImage;

	private int					checkboxX;

	private int					checkboxY;

	private int					checkboxSize;

	private int					checkboxSizeY;

	private boolean				checked		= false;

	private boolean				fired		= false;


	public Button(String text, Image image, TestController l, int actionId, boolean fillCenter,
					int align) {
		this(text, image, l, actionId, fillCenter, align, false, "white_btn");
	}


	public Button(String text, Image icon, TestController listener, int actionId,
					boolean fillCenter, int alignType, boolean hasCheckbox, String skinName) {
		this.actionId = actionId;
		this.hasCheckbox = hasCheckbox;
		this.label = text;
		this.icon = icon;
		this.listener = listener;
		this.fillCenter = fillCenter;
		this.alignType = alignType;
		this.skinName = skinName;
	}


	final int measureHeight(int width) {
		layoutWidth = width;

		// Prepare icon info
		if (icon != null) {
			// The icon gets two gaps of side margin, two more when there is no label, and three
			// gaps of vertical room.
			iconAreaWidth = icon.getWidth() + form.getGap() * 2;
			if (label == null)
				iconAreaWidth += form.getGap() * 2;
			iconAreaHeight = icon.getHeight() + form.getGap() * 3;
		} else {
			iconAreaHeight = 0;
			iconAreaWidth = 0;
		}

		// Prepare text info
		if (label != null) {
			textWidth = width - iconAreaWidth;
			labelText = new TextWrapper(label, form.getGap());
			labelText.wrap(textWidth, getFont(), false);

			// Check alignment
			if (alignType == Button.ALIGN_LEFT) {
				this.iconX = 0;
				this.textAlign = TextWrapper.ALIGN_LEFT;
			} else if (alignType == Button.ALIGN_CENTER) {
				// Shrinks the text box to its widest line, then centres icon and text together.
				// Width 200, icon area 40 and text 100 give iconX 30 and textX 70.
				labelText.updateWidth();
				textWidth = labelText.getWidth();
				this.iconX = (width - (iconAreaWidth + textWidth)) / 2;
				this.textAlign = TextWrapper.ALIGN_CENTER;
			} else {
				throw new IllegalArgumentException("Align type is not supported: " + alignType);
			}
			this.textHeight = labelText.getHeight() + form.getGap() * 2;
			this.textX = this.iconX + iconAreaWidth;
		} else {
			this.textWidth = 0;
			this.textHeight = 0;
			if (alignType == Button.ALIGN_LEFT)
				this.iconX = 0;
			else if (alignType == Button.ALIGN_CENTER)
				this.iconX = (width - (iconAreaWidth)) / 2;
			else
				throw new IllegalArgumentException("Align type is not supported: " + alignType);
		}

		// The taller of the icon and text areas, plus three gaps, with extra padding on wide
		// screens.
		int height = Math.max(this.iconAreaHeight, this.textHeight);
		height += form.getGap() * 3;
		if (DeviceUtil.wideScreen)
			height += 3 * DeviceUtil.getFontPadding();

		return height;
	}


	public final boolean isFocusable() {
		return false;
	}


	/**
	 * Re-measures only when the width has changed since the last measureHeight, then centres icon
	 * and text vertically.
	 */
	public final void relayoutIfWidthChanged() {
		if (getWidth() != this.layoutWidth)
			measureHeight(getWidth());
		this.iconY = (getHeight() - iconAreaHeight) / 2;
		this.textY = (getHeight() - textHeight) / 2;
	}


	public final int getPreferredWidth() {
		// Uses the label as last wrapped; until measureHeight has run, only the icon counts.
		int textWidth = labelText != null ? labelText.getMaxLineWidth() + form.getGap() * 2 : 0;

		// Extend min width
		int min = 2 * form.getWidth() / 3;
		// At least two thirds of the form width. On a 240 px form, a 40 px icon with 60 px of text
		// widens the text to 120.
		if (textWidth + iconAreaWidth < min)
			textWidth = min - iconAreaWidth;

		// Re-wraps at the chosen width so the layout matches the width returned.
		measureHeight(iconAreaWidth + textWidth);
		return iconAreaWidth + textWidth;
	}


	final void paint(Graphics g, int offsetX, int offsetY) {
		// An unfocused button always uses the inactive skin. layoutChanged must have run before
		// paint.
		BorderImage img = isFocused() ? (pressed ? pressedImage : normalImage) : inactiveImage;
		img.paint(g, 0, 0, fillCenter);
		// A pressed or checked button draws its content one pixel down and to the right.
		int upDx = pressed || this.checked ? 1 : 0;
		int dx;
		// Both branches give 0, which is passed as both label colours.
		if (isFocused()) {
			dx = 0;
		} else {
			dx = 0;
		}

		if (labelText != null)
			labelText.paint(g, textX + upDx, textY + form.getGap() + upDx, textAlign, dx, dx);

		if (icon != null)
			g.drawImage(icon, iconX + form.getGap() * 2 + upDx, iconY + form.getGap() + upDx,
				Graphics.LEFT | Graphics.TOP);

		if (hasCheckbox) {
			BorderImage boxToDraw = this.checked ? checkedBoxImage : uncheckedBoxImage;
			boxToDraw.paint(g, this.checkboxX + upDx, this.checkboxY + upDx, true);
		}
	}


	private BorderImage getStateImage(String suffix, int width, int height) {
		// Looks up the skin at this exact size. On a miss, setSize on the new BorderImage puts it
		// in the shared cache for later buttons.
		String id = BorderImage.cacheKey(this.skinName + suffix, width, height);
		BorderImage image = BorderImage.fromCache(id);
		if (image == null) {
			image = new BorderImage(this.skinName + suffix);
			image.setSize(width, height);
		}
		return image;
	}


	final void layoutChanged() {
		normalImage = getStateImage("", getWidth(), getHeight());
		pressedImage = getStateImage("_pressed", getWidth(), getHeight());
		inactiveImage = getStateImage("_inactive", getWidth(), getHeight());

		if (hasCheckbox) {
			// The checkbox scales at 24 px per 240 px of button width, so a 180 px button gets 18
			// px. It sits bottom-right, inset by 1.5 gaps.
			this.checkboxSize = 24 * getWidth() / 240;
			this.checkboxSizeY = this.checkboxSize;
			uncheckedBoxImage = getStateImage("_checkbox", this.checkboxSize, this.checkboxSizeY);
			checkedBoxImage = getStateImage("_checkbox_checked", this.checkboxSize,
				this.checkboxSizeY);
			this.checkboxX = getWidth() - this.checkboxSize - 3 * form.getGap() / 2;
			this.checkboxY = getHeight() - this.checkboxSizeY - 3 * form.getGap() / 2;
		}
	}


	public final boolean handleKeyPress(int keyCode, long time) {
		if (DeviceUtil.isSelectKey(keyCode)) {
			// Select presses that arrive while the button is still pressed are consumed without
			// effect, so a press toggles and fires only once.
			if (!pressed) {
				pressed = true;
				pressTime = time;

				if (hasCheckbox) {
					checked = !checked;
				}

				fired = false;
			}
			return true;
		}
		return false;
	}


	final void tick(long time) {
		if (pressed) {
			long dt = time - pressTime;
			// Fires once per press after 500 ms. Checkbox buttons clear pressed after firing;
			// other buttons stay pressed, which keeps canLoseFocus false.
			if (dt > 500 && !fired) {
				if (listener != null)
					listener.handleCommand(actionId, this);
				fired = true;
				if (hasCheckbox)
					pressed = false;
			}
		}
	}


	public final boolean isChecked() {
		return checked;
	}


	/**
	 * Focus cannot leave while pressed is set.
	 */
	final boolean canLoseFocus() {
		if (!pressed)
			return true;
		else
			return false;
	}


	/**
	 * The touch counterpart of handleKeyPress. It takes focus first.
	 */
	protected final void handlePointerPress(int x, int y, long time) {
		// The coordinates are ignored, and the same one-press guard as for keys applies.
		if (!pressed) {
			if (!isFocused())
				requestFocus();

			pressed = true;
			pressTime = time;

			if (hasCheckbox)
				checked = !checked;

			fired = false;
		}
	}
}
