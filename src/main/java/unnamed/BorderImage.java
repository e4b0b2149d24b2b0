/*
 * Builds a resizable frame from skin tiles: a corner, a horizontal edge, and optional vertical
 * edge and centre images. The constructor loads the tiles. prepareSize renders the edge strips and
 * mirrored corners for one size, takes the fill colour from the corner, and stores the instance in
 * a static cache keyed by name and size. paint then draws fill, corners, strips and centre, and
 * needs prepareSize or setSize to have run first.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BorderImage
{

	private int		width;

	private int		height;

	private Image	cornerImage;

	private Image	repeatedImage;

	private Image	repeatedVertImage;

	private Image	topFillImage;

	private Image	leftFillImage;

	private Image	topLeftImage;

	private Image	topRightImage;

	private Image	bottomLeftImage;

	private Image	bottomRightImage;

	private Image	centerImage;

	private int		minSize;

	private int		fillColor;

	private String	name;

	/**
	 * Shared by all instances and keyed by cacheKey. prepareSize adds entries and clearCache
	 * removes them.
	 */
	private static Hashtable cache = new Hashtable();


	public BorderImage(String name) {
		// Load images
		this.name = name;
		// The corner and horizontal tiles are read without a null check; the vertical and centre
		// tiles may be absent, which leaves their fields null.
		try {
			// Corner
			InputStream in = DeviceUtil.openBorderStream(DeviceUtil.getFontSize(), name, "corn", true);
			try {
				cornerImage = Image.createImage(in);
			} finally {
				if (in != null)
					in.close();
			}

			// Repeated vertical modifier
			in = DeviceUtil.openBorderStream(
				DeviceUtil.getFontSize(), name, "repeated_vert", false);
			try {
				if (in != null)
					repeatedVertImage = Image.createImage(in);
			} finally {
				if (in != null)
					in.close();
			}

			// Repeated
			in = DeviceUtil.openBorderStream(DeviceUtil.getFontSize(), name, "repeated", true);
			try {
				repeatedImage = Image.createImage(in);
			} finally {
				if (in != null)
					in.close();
			}

			// Center
			in = DeviceUtil.openBorderStream(DeviceUtil.getFontSize(), name, "center", false);
			try {
				if (in != null)
					centerImage = Image.createImage(in);
			} finally {
				if (in != null)
					in.close();
			}

		} catch (Exception e) {
			// Any exception while loading becomes an IllegalArgumentException naming the border.
			e.printStackTrace();
			throw new IllegalArgumentException("Can't load border: " + name);
		}

		// Find minimum size
		minSize = Math.max(repeatedImage.getHeight(), cornerImage.getHeight());
		// The smallest side that still holds a corner and the edge thickness in both directions.
		minSize = Math.max(Math.max(repeatedVertImage != null ? repeatedVertImage.getWidth() : 0,
			cornerImage.getWidth()), minSize);
	}


	public final int getMinSize() {
		return minSize;
	}


	public final void setSize(int newWidth, int newHeight) {
		// Reuses the fill colour from the last prepareSize; before any has run, it is the field's
		// default 0.
		this.prepareSize(newWidth, newHeight, fillColor);
	}


	public final void prepareSize(int newWidth, int newHeight, int newFillColor) {
		this.width = newWidth;
		this.height = newHeight;

		int ciw = cornerImage.getWidth();
		int cih = cornerImage.getHeight();

		int riw = repeatedImage.getWidth();
		int rih = repeatedImage.getHeight();

		// The space between two corners: a width of 100 with 10 px corners leaves 80. A value of
		// zero or less means no strip.
		int horFillWidth = width - ciw * 2;
		int vertFillHeight = height - cih * 2;

		// Strips of an earlier, larger size are dropped.
		this.topFillImage = null;
		this.leftFillImage = null;
		// Create top
		if (horFillWidth > 0)
			this.topFillImage = Image.createImage(horFillWidth, rih);
		// Without a vertical tile, the side strip is as wide as the horizontal tile is tall,
		// matching that tile turned 270 degrees.
		if (vertFillHeight > 0) {
			if (this.repeatedVertImage == null)
				this.leftFillImage = Image.createImage(rih, vertFillHeight);
			else
				this.leftFillImage = Image.createImage(
					this.repeatedVertImage.getWidth(), vertFillHeight);
		}

		// Draw images
		if (topFillImage != null) {
			Graphics g = topFillImage.getGraphics();
			g.setColor(newFillColor);
			// The strip is filled first so that transparent parts of the tiles show the fill
			// colour. A last tile that runs past the strip is clipped.
			g.fillRect(0, 0, topFillImage.getWidth(), topFillImage.getHeight());

			for (int x = 0; x < horFillWidth; x += riw)
				g.drawImage(repeatedImage, x, 0, Graphics.LEFT | Graphics.TOP);

			// Copies the mutable strip into an immutable image.
			topFillImage = Image.createImage(topFillImage);
		}

		if (leftFillImage != null) {
			Graphics g = leftFillImage.getGraphics();
			g.setColor(newFillColor);
			g.fillRect(0, 0, leftFillImage.getWidth(), leftFillImage.getHeight());
			Image vertToUse = this.repeatedVertImage != null ? this.repeatedVertImage : DeviceUtil
				.rotateImage(repeatedImage, Sprite.TRANS_ROT270);
			// Steps by the tile's height, which for the rotated horizontal tile is riw.
			for (int y = 0; y < vertFillHeight; y += vertToUse.getHeight())
				g.drawImage(vertToUse, 0, y, Graphics.LEFT | Graphics.TOP);

			leftFillImage = Image.createImage(leftFillImage);
		}

		this.topLeftImage = cornerImage;
		// The other corners are mirrored or rotated copies of the single corner tile, so all four
		// share its size.
		this.topRightImage = DeviceUtil.rotateImage(cornerImage, Sprite.TRANS_MIRROR);
		this.bottomLeftImage = DeviceUtil.rotateImage(cornerImage, Sprite.TRANS_MIRROR_ROT180);
		this.bottomRightImage = DeviceUtil.rotateImage(cornerImage, Sprite.TRANS_ROT180);

		// Find fill color
		int pixels[] = new int[ciw * cih];
		cornerImage.getRGB(pixels, 0, ciw, 0, 0, ciw, cih);
		// The corner's bottom-right pixel becomes the colour for the interior and for the gaps
		// beside the side strips.
		this.fillColor = pixels[ciw * cih - 1];

		// Put to cache
		String id = cacheKey(this.name, newWidth, newHeight);
		// A later entry with the same name and size replaces the earlier one.
		BorderImage.cache.put(id, this);
	}


	public final void paint(Graphics g, int x, int y, boolean fillCenter) {
		int topFillHeight = topFillImage != null ? topFillImage.getHeight() : 0;
		int leftFillWidth = leftFillImage != null ? leftFillImage.getWidth() : 0;
		int ciw = cornerImage.getWidth();
		int cih = cornerImage.getHeight();

		int horFillWidth = width - ciw * 2;
		// Interior height is measured from the top strip's thickness, not from the corner height.
		int vertFillHeight = height - topFillHeight * 2;

		// Fill image
		g.setColor(fillColor);
		if (fillCenter)
			g.fillRect(x + ciw, y + topFillHeight, horFillWidth, vertFillHeight);

		// Fill the gaps between the side edges and the corners
		int vertCrop = ciw - leftFillWidth;
		// Fills the columns between a side strip and the corner width. With 10 px corners and a 6
		// px strip, 4 px are filled at x+6 and at x+width-10.
		int vertHeight = height - cih * 2;
		g.fillRect(x + leftFillWidth, y + cih, vertCrop, vertHeight);
		g.fillRect(x + width - ciw, y + cih, vertCrop, vertHeight);

		// Draw borders
		g.drawImage(topLeftImage, x, y, Graphics.LEFT | Graphics.TOP);
		g.drawImage(bottomLeftImage, x, y + height - bottomLeftImage.getHeight(), Graphics.LEFT
			| Graphics.TOP);
		g.drawImage(topRightImage, x + width - topRightImage.getWidth(), y, Graphics.LEFT
			| Graphics.TOP);
		g.drawImage(bottomRightImage, x + width - topRightImage.getWidth(), y + height
			- bottomLeftImage.getHeight(), Graphics.LEFT | Graphics.TOP);

		// Draw edges
		if (topFillImage != null) {
			int edgeX = x + topLeftImage.getWidth();
			g.drawImage(topFillImage, edgeX, y, Graphics.LEFT | Graphics.TOP);
			// The bottom edge is the top strip flipped vertically.
			int region[] = new int[] {
				0, 0, topFillImage.getWidth(), topFillImage.getHeight(), Sprite.TRANS_MIRROR_ROT180,
				edgeX, y + height - topFillImage.getHeight() };
			g.drawRegion(topFillImage, region[0], region[1], region[2], region[3], region[4],
				region[5], region[6], Graphics.LEFT | Graphics.TOP);
		}

		if (leftFillImage != null) {
			int edgeY = y + topLeftImage.getHeight();
			g.drawImage(leftFillImage, x, edgeY, Graphics.LEFT | Graphics.TOP);
			int w = leftFillImage.getWidth();
			// The right edge is the left strip mirrored, placed so that it ends at the frame's
			// right side.
			int region[] = new int[] {
				0, 0, w, leftFillImage.getHeight(), Sprite.TRANS_MIRROR, x + width - w, edgeY };
			g.drawRegion(leftFillImage, region[0], region[1], region[2], region[3], region[4],
				region[5], region[6], Graphics.LEFT | Graphics.TOP);
		}

		// Draw center
		if (centerImage != null) {
			// Centres the centre image on the whole frame. It overwrites x and y, so it has to
			// stay the last step.
			x = x + (width - centerImage.getWidth()) / 2;
			y = y + (height - centerImage.getHeight()) / 2;
			g.drawImage(centerImage, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}


	/**
	 * Keys look like white_btn_pressed-200x40.
	 */
	static String cacheKey(String name, int width, int height) {
		StringBuffer sb = new StringBuffer();
		sb.append(name).append("-").append(width).append("x").append(height);
		return sb.toString();
	}


	static BorderImage fromCache(String id) {
		return (BorderImage )BorderImage.cache.get(id);
	}


	public static void clearCache() {
		BorderImage.cache.clear();
	}
}
