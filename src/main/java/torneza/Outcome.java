package torneza;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Keeps detailed test description
 */
public final class Outcome {

    private String text;
    /**
     * The lowest score for which this outcome applies. The controller picks the last one reached.
     */
    private int threshold;
    private GtfTestReader reader;

    /**
     * Creates outcome object with invalid parameters.
     *
     * @param gtfTestReader "parrent" test object
     */
    public Outcome( GtfTestReader gtfTestReader ) {
        this.reader = gtfTestReader;
    }

    /**
     * Returns outcome description
     *
     * @return text to report
     */
    public final String getText() {
        return text;
    }

    /**
     * Returns threshold of using this outcome.
     *
     * @return threshold
     */
    public final int getThreshold() {
        return threshold;
    }

    /**
     * Reads outcome description from datastream.
     *
     * @param inputStream in data
     * @throws IOException data corrupted
     */
    public final void read( DataInputStream inputStream ) throws IOException {
        // Order is UTF text, short threshold, then an image block that is read and discarded to
        // keep the stream aligned.
        text = inputStream.readUTF();
        threshold = inputStream.readShort();
        reader.readImage(inputStream);

    }
}
