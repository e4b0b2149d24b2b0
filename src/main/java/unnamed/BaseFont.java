package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A set of PNG pictures ("frames") with optional metadata, read from a resource. Layout, big-endian:
 * int metadata length (0 = none), the metadata, short frame count, then per frame an int length
 * and that many bytes of PNG.
 */
public class BaseFont {

    /** The metadata bytes, or null when the file has none. */
    protected byte[] metadata;

    private byte[][] frames;

    private int width;

    private int height;

    /**
     * Reads the jar entry resourceName, and throws IOException when it is missing.
     */
    public BaseFont(String resourceName) throws IOException {
        InputStream in = getClass().getResourceAsStream(resourceName);
        if (in == null) {
            throw new IOException("Jar entry not found: " + resourceName);
        }
        read(in);
    }

    public BaseFont(InputStream in) {
        try {
            read(in);
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't read frames: " + e);
        }
    }

    private void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        try {
            int length = in.readInt();
            if (length > 0) {
                metadata = new byte[length];
                in.readFully(metadata);
            }
            frames = new byte[in.readShort()][];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new byte[in.readInt()];
                in.readFully(frames[i]);
            }
        } finally {
            in.close();
        }
        Image first = Image.createImage(frames[0], 0, frames[0].length);
        width = first.getWidth();
        height = first.getHeight();
    }

    /**
     * Decodes frame. With tint every pixel takes the RGB of colour's low 24 bits and keeps its own
     * alpha; an alpha of 1..1000 scales every pixel's alpha by alpha/1000, and 0 leaves it as it
     * is.
     */
    public final Image createImage(int frame, int colour, boolean tint, int alpha) {
        Image image = Image.createImage(frames[frame], 0, frames[frame].length);
        if (!tint && alpha == 0) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            if (tint) {
                pixel = (pixel & 0xFF000000) | (colour & 0xFFFFFF);
            }
            if (alpha > 0) {
                pixel = ((pixel >>> 24) * alpha / 1000) << 24 | (pixel & 0xFFFFFF);
            }
            pixels[i] = pixel;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    /** Width of frame 0. */
    public final int getWidth() {
        return width;
    }

    /** Height of frame 0. */
    public final int getHeight() {
        return height;
    }
}
