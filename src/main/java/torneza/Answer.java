package torneza;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Contains all data about one answer.
 */
public final class Answer {

    private String text;
    private Image image;
    private int mark;

    private GtfTestReader reader;

    /**
     * Creates answer
     *
     * @param gtfTestReader parrent test
     */
    Answer(GtfTestReader gtfTestReader) {
        this.reader = gtfTestReader;
    }

    /**
     * Returns answer text, if it exists.
     *
     * @return answer text or null
     */
    public  final String getText() {
        return text;
    }

    /**
     * Returns mark for this answer.
     *
     * @return mark
     */
    public final int getMark() {
        return mark;
    }
    /**
     * Returns answer image if it exists.
     *
     * @return image or null
     */
    public final Image getImage() {
        return image;
    }

    /**
     * Reads answer data from datainput stream.
     *
     * @param inputStream inputStream
     * @throws IOException corrupted file
     */
    public final void read(DataInputStream inputStream) throws IOException {

       
        // Blank text is stored as null, so getText can return null.
        text = inputStream.readUTF().trim();
        if( text.equals("") ) text = null;
        // This signed short is added to the score when the answer is chosen or matched.
        mark = inputStream.readShort();
        System.out.println("Read answer image... mark is "+mark);
        // From the image block, only the edition for the current font size is decoded.
        image =  reader.readImageAt(inputStream,GtfTestReader.getEdition());

    }

}
