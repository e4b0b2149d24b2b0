package torneza;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Contains test question and answers to it.
 */
public final class Question {

    private String text;
    private Image image;
    private int type = 0;
    private int mode = 0;
    private Answer[] answers;
    private GtfTestReader reader;

    /**
     * Creates new question for specified test
     *
     * @param gtfTestReader parrent test object.
     * @see Question
     */
    Question( GtfTestReader gtfTestReader ) {
        this.reader = gtfTestReader;
    }

    /**
     * Returns answers count to this question.
     *
     * @return answers count
     */
    public final int getAnswerCount() {
        // Valid only after read, because answers is null before that.
        return answers.length;
    }

    /**
     * Returns s certain answer to this question.
     *
     * @param i index of answer (0..getAnswerCount()-1)
     * @return wanted answer
     */
    public final Answer getAnswer( int i ) {
        return answers[i];
    }

    /**
     * Returns question's image.
     *
     * @return question's image
     */
    public final Image getImage() {
        return image;
    }

    /**
     * Returns type of question
     *
     * @return question type
     */
    public final int getType() {
        return type;
    }

    /**
     * Returns question's text
     *
     * @return question's text
     */
    public final String getText() {
        return text;
    }

    /**
     * Reads question structure from dataInput.
     *
     * @param inputStream inputStream
     * @throws IOException corrupted file
     */
    public final void read( DataInputStream inputStream ) throws IOException {

        // Blank or whitespace-only text becomes null, so getText may return null.
        text = inputStream.readUTF().trim();
        System.out.println("text = \"" + text + "\"");
        if (text.equals("")) text = null;

        // The image block holds several editions, and only the one for the current font size is
        // kept.
        image = reader.readImageAt(inputStream, GtfTestReader.getEdition());

        // The controller shows buttons for types 0 and 1, with 1 allowing several selections, and
        // a text field for other types.
        type = inputStream.readByte();
        mode = inputStream.readByte();

        // These two shorts are read only to advance the stream.
        inputStream.readShort();

        inputStream.readShort();

        // Answers follow back to back, one per count.
        short answersCount = inputStream.readShort();
        answers = new Answer[answersCount];

        for (int i = 0; i < answersCount; i++) {
            Answer answer = new Answer(reader);
            answer.read(inputStream);
            answers[i] = answer;
        }
    }

}
