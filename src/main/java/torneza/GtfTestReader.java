package torneza;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.DeviceUtil;

/**
 * Allows to read tests distributed as *.gtf files
 * @see Question
 * @see Answer
 * @see Outcome
 */
public final class GtfTestReader {

    private DataInputStream dataInput;
    private int questionsCount;
    private int outcomesCount;

    /**
     * Every stream must begin with these three bytes, and readHeader rejects anything else.
     */
    private static byte[] header = new byte[]{71, 84, 70};
    private byte[] buf;

    private int[] questionsSeek;
    private int[] questionsSizes;

    private int nextQuestion = 0;

    /**
     * Creates new test from source
     *
     * @param source jar entry with test
     * @throws IOException if source is corrupted
     */
    public GtfTestReader( String source ) throws IOException {
        InputStream testInput;
        testInput = getClass().getResourceAsStream(source);
        if (testInput == null) {
            throw new IOException("Source jar entry not found");
        }
        dataInput = new DataInputStream(testInput);
        readHeader(dataInput);
    }
    /**
     * Reads image with specified index in the bytearray storage
     *
     * @param inputStream input stream
     * @param n index of the image to load
     * @return  image
     */
    public final Image readImageAt( DataInputStream inputStream, int n ) {
        try {
            // Block layout is an unsigned count byte, then count entries of an int length plus
            // bytes. Entry n is read into buf and the others are skipped, so the stream ends after
            // the block. Without a non-empty entry n there is no image.
            int count = inputStream.readUnsignedByte();
            System.out.println("Images count = " + count);
            if (count == 0) {
                return null;
            }

            int len;
            boolean found = false;
            for (int i = 0; i < count; i++) {
                len = inputStream.readInt();
                if (len > 0) {
                    if (i == n) {
                        found = true;
                        int k = 0;
                        while (k < len) {
                            // read may return fewer bytes than asked, so keep reading until len
                            // bytes are in buf.
                            k = k + inputStream.read(buf, k, len - k);
                        }
                    } else {
                        skipFully(inputStream, len);
                    }
                }
            }
           
            return found ? Image.createImage(new ByteArrayInputStream(buf)) : null;

        } catch (Throwable t) {
            // Rethrows IO and decoding errors unchecked, so callers see them without a throws
            // clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads image from DataInputStream byte array.
     *
     * @param inputStream input
     * @return image (or null)
     */
    public final Image readImage( DataInputStream inputStream ) {
        try {
            // A length of zero or less means no image, and only the int is consumed.
            int len = inputStream.readInt();
            if (len > 0) {

                int k = 0;
                while (k < len) {
                    k = k + inputStream.read(buf, k, len - k);
                }
                return Image.createImage(new ByteArrayInputStream(buf));
            } else {
                return null;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    /**
     * Reads test header, reads questions length and it's offsets.
     *
     * @param inputStream input stream
     * @throws IOException if test is corrupted
     */
    private void readHeader( DataInputStream inputStream ) throws IOException {
        for (int i = 0; i < header.length; i++) {
            if (inputStream.read() != header[i]) {
                throw new IOException("Это не похоже на GTF файл");
            }
        }

        // These two ints and four strings are read only to advance the stream.
        inputStream.readInt();
        inputStream.readInt();

        inputStream.readUTF();
        inputStream.readUTF();
        inputStream.readUTF();
        inputStream.readUTF();

        // This int sizes the one image buffer shared by all reads, so it must be read before any
        // image.
        buf = new byte[inputStream.readInt()];
        // The result is discarded; the call only moves past the image.
        readImage(inputStream);

        int bgLen = inputStream.readInt();
        if (bgLen > 0) {
            inputStream.skipBytes(bgLen);
        }


        // Each question has an int offset and an int size, and only the sizes are used, to skip.
        questionsCount = inputStream.readShort();
        System.out.println("Test loading, questions count = " + questionsCount);
        questionsSeek = new int[questionsCount];
        questionsSizes = new int[questionsCount];

        for (int i = 0; i < questionsCount; i++) {
            questionsSeek[i] = inputStream.readInt();
            questionsSizes[i] = inputStream.readInt();
        }

        inputStream.readInt();

    }

    /**
     * A 'souped-up' version of InputStream.skip, guaranteed to skip by len bytes.
     * @param in InputStream from read data
     * @param len bytes to skip
     * @throws IOException if can't read from input
     */
    private static void skipFully( InputStream in, int len ) throws IOException {
        // skip may skip less than asked, so repeat until len bytes are gone.
        while (len > 0) {
            len -= in.skip(len);
        }
    }

    /**
     * Reads question with specified index from input.
     *
     * @param n right index is [0..questionsCount-1]
     * @return question
     * @throws IOException if index is bad or test is corrupted
     */
    public final Question getQuestion( int n ) throws IOException {
        // The stream cannot rewind, so questions must be requested in ascending order.
        if (n < nextQuestion) {
            throw new IllegalStateException("Bad question index: " + n);
        }

        // Skips whole questions by size. For example, with nextQuestion at 0, asking for 2 skips
        // sizes[0] and sizes[1].
        while (nextQuestion < questionsCount && nextQuestion < n) {
            skipFully(dataInput, questionsSizes[nextQuestion++]);
        }

        if (nextQuestion >= questionsCount) {
            throw new IOException("Bad question index: end of questions");
        }

        Question q = new Question(this);
        q.read(dataInput);
        nextQuestion++;
        return q;
    }

    /**
     * Returns index of the image edition to use for current font size.
     *
     * @return 1 for fonts larger than 20, otherwise 0
     */
    public static int getEdition() {
        // A font size of 24 gives edition 1, and 20 gives 0.
        return (DeviceUtil.getFontSize()> 20)? 1:0;
    }


    /**
     * Reads outcomes and returns outcomes array
     *
     * @return array of outcomes
     * @throws IOException corrupted file
     */
    public final Outcome[] readOutcomes() throws IOException {
        // Outcomes follow the last question, so any unread questions are skipped first.
        while (nextQuestion < questionsCount) {
            skipFully(dataInput, questionsSizes[nextQuestion++]);
        }
        outcomesCount = dataInput.readShort();
        Outcome[] res = new Outcome[outcomesCount];
        for (int i = 0; i < outcomesCount; i++) {
            Outcome o = new Outcome(this);
            o.read(dataInput);
            res[i] = o;

        }
        dataInput.close();
        return res;
    }

    /**
     * Closes test input
     */
    public final void close() {
        try {
            dataInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rethrows any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T) thrown;
    }

}
