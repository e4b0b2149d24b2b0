/*
 * Shows two logos on a full-screen canvas, then creates a TestController and calls showMainMenu.
 * initLayout loads and places the logos and calls run once. After that, each paint queues run
 * through callSerially, and each run advances progress and repaints, so the two alternate. With at
 * least 256 alpha levels the logos fade in one after the other; otherwise both appear at once.
 * closeSplash ends the loop about 4.5 seconds after construction.
 */
package torneza;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.BaseFont;
import unnamed.DeviceUtil;
import unnamed.TextWrapper;

public final class SplashCanvas
extends GameCanvas
implements Runnable
{

	private Midlet			midlet;

	private BaseFont		frames[];

	/**
	 * The 4500 ms window in run is counted from construction, not from initLayout.
	 */
	private long			startTime	= System.currentTimeMillis();

	private long			lastTime;

	/**
	 * Animation position from 0 to 1000. The start value 1 means no run yet, and 0 stops the
	 * callSerially loop in paint.
	 */
	private int				progress	= 1;

	private int				frameX[]	= new int[2];

	private int				frameY[]	= new int[2];

	private TextWrapper		loadingText;


	public SplashCanvas(Midlet midlet) {
		super(true);
		this.midlet = midlet;
		setFullScreenMode(true);
	}


	public final void initLayout() {
		frames = new BaseFont[] {
			new BaseFont(DeviceUtil.openImageStream(DeviceUtil.getFontSize(), "gs-logo", ".spp")),
			new BaseFont(DeviceUtil.openImageStream(DeviceUtil.getFontSize(), "nomoc-logo", ".spp")) };

		// Only a first call drives run directly; later steps come from paint.
		if (progress == 1) {
			lastTime = System.currentTimeMillis();
			run();
		}

		// Calculate positions
		int height = 0;
		for (int i = 0; i < frames.length; i++) {
			BaseFont font = frames[i];
			frameX[i] = (getWidth() - font.getWidth()) / 2;
			// Each logo takes 5/4 of its height, which leaves a gap below it. Logos 40 and 80 px
			// tall on a 320 px canvas total 150, so they start at y 85 and 135.
			height += font.getHeight() * 5 / 4;
		}

		int y = (getHeight() - height) / 2;
		for (int i = 0; i < frames.length; i++) {
			BaseFont font = frames[i];
			frameY[i] = y;
			y += font.getHeight() * 5 / 4;
		}

		// Draw loading screen until intro is loaded
		loadingText = new TextWrapper(
			"\u0417\u0410\u0413\u0420\u0423\u0417\u041a\u0410...",
			DeviceUtil.getFontPadding());

		loadingText.wrap(getWidth(), DeviceUtil.getDefaultFont(), false);
		repaint();
	}


	public final void paint(Graphics g) {
		try {
			if (frames != null) {
				// Draw frames
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());

				for (int i = 0; i < frames.length; i++) {
					int mask;
					if (i == 0) {
						// The first logo fades in over progress 0 to 500 and the second over 500
						// to 1000; at 750 they get 1000 and 500.
						mask = progress * 2;
						if (mask > 1000)
							mask = 1000;
					} else {
						if (progress <= 500)
							mask = 1;
						else
							mask = (progress - 500) * 2;
					}

					Image img = null;
					if (DeviceUtil.isSeries60()) {
						// Apply the fade alpha to the opaque pixels manually
						img = frames[i].createImage(0, 0, false, 1000);
						int pixels[] = new int[img.getWidth() * img.getHeight()];
						img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
						int offset = 0;
						// Scales 0 to 1000 down to a byte alpha, so 500 becomes 127. Transparent
						// pixels and pixels whose RGB is 0x00FFFF are cleared.
						mask = mask * 255 / 1000;
						for (int y = 0; y < img.getHeight(); y++) {
							for (int x = 0; x < img.getWidth(); x++) {
								int pixel = pixels[offset];
								if ((pixel & 0xFF000000) != 0 &&
									(pixel & 0xFFFFFF) != 0xFFFF)
									pixels[offset++] = (mask << 24) | (pixel & 0x00FFFFFF);
								else
									pixels[offset++] = 0x00000000;
							}
						}

						img = Image.createRGBImage(pixels, img.getWidth(), img.getHeight(), true);
					} else {
						img = frames[i].createImage(0, 0, false, mask);
					}
					g.drawImage(img, frameX[i], frameY[i], Graphics.LEFT | Graphics.TOP);
				}
			} else {
				g.setColor(0x849A9C); // Gray
				g.fillRect(0, 0, getWidth(), getHeight());
				if (loadingText != null)
					loadingText.paint(g, (getWidth() - loadingText.getWidth()) / 2,
						(getHeight() - loadingText.getHeight()) / 2, TextWrapper.ALIGN_CENTER, 1, 1);
			}

			// Continue workflow
			if (progress > 0) {
				// Queues run to follow this paint. closeSplash sets progress to 0, which breaks
				// the loop.
				Display.getDisplay(midlet).callSerially(this);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			closeSplash();
		}
	}


	public final void run() {
		try {
			// Check alpha level
			if (Display.getDisplay(midlet).numAlphaLevels() >= 256) {
				// Check times
				long now = System.currentTimeMillis();
				long idleTime = 4500 - (now - startTime);
				if (idleTime > 0) {
					if (progress < 1000) {
						// The step grows with elapsed time and with progress. 30 ms since the last
						// step at progress 120 gives 1 + 2 = 3, then 3 + 3*2/2 = 6.
						int dt = 1 + (int) (now - lastTime) / 15;
						dt = dt + (dt * (progress / 60)) / 2;
						progress += dt;
						if (progress > 1000)
							progress = 1000;
						lastTime = now;
						repaint();
					} else {
						try {
							// Keeps the finished logos up for the rest of the 4500 ms, blocking
							// the thread that called run.
							Thread.sleep(idleTime);
						} catch (InterruptedException ex) {}
						closeSplash();
					}
				} else {
					closeSplash();
				}
			} else {
				// Without enough alpha levels, the first run sets 1000 so paint draws both logos
				// opaque. The run queued by that paint sets 0, waits out the window and closes.
				if (progress != 1) {
					progress = 0;
					long idleTime = 4500 - (System.currentTimeMillis() - startTime);
					try {
						Thread.sleep(idleTime);
					} catch (InterruptedException ex) {}
					closeSplash();
				} else {
					progress = 1000;
					repaint();
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			closeSplash();
		}
	}


	private void closeSplash() {
		// With frames null, any later paint shows the gray loading screen.
		frames = null;
		progress = 0;

		TestController controller = new TestController();
		controller.showMainMenu();
	}
}
