/*
 * Runs one test session. Commands reach handleCommand by number, and it builds the question order
 * and starts a worker thread that executes run. The worker walks questionOrder from currentIndex
 * and asks each question through gtfReader. It blocks on the reader's monitor until handleCommand,
 * on the UI side, reports an answer, Done or Cancel. Progress is saved to a record store after
 * each question. When every question is done the outcomes are read and the one matching the total
 * score is shown. A cancel leaves the saved position, so a later START can offer to continue.
 */
package torneza;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.BaseFont;
import unnamed.BorderImage;
import unnamed.Button;
import unnamed.Component;
import unnamed.DeviceUtil;
import unnamed.FormCanvas;
import unnamed.SoftKey;
import unnamed.TextInput;
import unnamed.TextItem;

/**
 * Handles user input during test.
 */
public final class TestController implements Runnable {

    private GtfTestReader gtfReader; // test file in GTF format
    private int[] questionOrder; // sequence of questions to show during one session
    private int currentIndex; // current question in this sequence
    private int score; // total score
    /**
     * Set by Cancel on the UI side and read by runTest and run once askQuestion returns; run
     * clears it at the start of each session.
     */
    private boolean cancelled = false; // run must be stopped
    private Thread worker;

    /**
     * Marks of the current question's answers, indexed like the answer buttons and answerTexts;
     * askQuestion rebuilds it for every question.
     */
    private int[] answerMarks;
    private boolean multipleChoice;
    /**
     * Non-null only for text-answer questions, so handleCommand can tell a Done on typed text from
     * a Done on ticked answers.
     */
    private String[] answerTexts;
    private int selectedMark = 0; // selected score in currently running question
    /**
     * Written and read under the gtfReader monitor; it is the condition the worker's wait loop
     * tests.
     */
    private boolean answered; // the question on screen has been answered or cancelled
    private TextInput textInput = null;

    /**
     * Creates a seeded random generator that is never used.
     */
    static {
        new Random(System.currentTimeMillis() * System.currentTimeMillis());
    }

    /**
     * Runs new test from beginning to end.
     *
     * @return user receives this score
     */
    private int runTest() {
        try{
            // A fresh reader is opened on every run because GtfTestReader only reads forward and
            // readOutcomes closes its stream.
            gtfReader = new GtfTestReader("/test/test.gtf");
        }catch (Exception e){
            System.err.println("Error loading test");
            e.printStackTrace();
        }

        // Starting at currentIndex resumes a restored session, and getQuestion skips the earlier
        // questions. This works only while questionOrder is ascending, as the 0..3 order built in
        // handleCommand is.
        for (int i = currentIndex; i < questionOrder.length; i++) {
            int mark = askQuestion(questionOrder[i], i);
            score += mark;
            System.out.println("Mark: " + score);
            BorderImage.clearCache();
            // On cancel askQuestion returned 0 and currentIndex was not advanced, so the saved
            // status points back at the interrupted question with the score unchanged.
            if (cancelled) {
                gtfReader.close();
                saveStatus();
                return -1;
            }
            currentIndex++;
            // Because the save follows the increment, after the last question currentIndex equals
            // questionOrder.length, and saveStatus clears the store instead of writing it.
            saveStatus();
        }

        return score;
    }

    /**
     * Shows question index and blocks the worker until it is answered. nQuestion is the zero-based
     * position in the session and is used only in the title. Returns the chosen mark, or 0 when
     * cancelled or when the question cannot be read or shown.
     */
    private int askQuestion(int index, int nQuestion) {
        Question q;
        int res = 0;
        try {
            q = gtfReader.getQuestion(index);
            System.out.println("ВОПРОС "+ (nQuestion+1)+" \""+q.getText()+"\"");
            TextItem questionBlock = new TextItem(q.getText(),q.getImage());
            Vector comps = new Vector();
            comps.addElement(questionBlock);
            int type = q.getType();


            // Commands 1 and 2 come back to handleCommand as Done and Cancel, while answer buttons
            // use negative commands.
            Button doneBtn = new Button("Готово",null,this,1,false,Button.ALIGN_CENTER,false,"white_btn");
            Button cancelBtn = new Button("Прервать",null,this,2,false,Button.ALIGN_CENTER,false,"white_btn");

            // types 0 and 1 show answer buttons, other types a text field
            if (type == 0 || type == 1) {

                answerMarks = new int[q.getAnswerCount()];
                this.multipleChoice = (q.getType() == 1);

                for (int i = 0; i < q.getAnswerCount(); i++) {
                    Answer answer = q.getAnswer(i);
                    answerMarks[i] = answer.getMark();
                    // Answer i sends command -(i+1), so answers never clash with the menu
                    // commands. For example, the third answer (i = 2) sends -3, which
                    // handleCommand maps back to index 2. multipleChoice is passed to the button,
                    // and for type 1 handleCommand reads its checked state.
                    Button answerBtn = new Button(answer.getText(), answer.getImage(), this, -(i + 1), false, Button.ALIGN_CENTER, multipleChoice, "white_btn");
                    comps.addElement(answerBtn);

                }
                // A null answerTexts marks a button question for handleCommand.
                answerTexts = null;
            } else {
                multipleChoice = false;
                textInput = new TextInput("",this,22,null, 100,1);
                comps.addElement(textInput);
                answerMarks = new int[q.getAnswerCount()];
                // Parallel to answerMarks: the text at index i earns the mark at index i.
                answerTexts = new String[q.getAnswerCount()];

                for (int i = 0; i < q.getAnswerCount(); i++) {
                    Answer answer = q.getAnswer(i);
                    answerMarks[i] = answer.getMark();
                    answerTexts[i] = answer.getText();

                }
                textInput.setLabels("Введите ответ","Принять","Отменить",0);
            }

            // Type 0 finishes on the first answer pressed, so only types 1 and 2 get a Done
            // button; any other type gets none.
            if (type == 1 || type == 2) {
                comps.addElement(doneBtn);
            }
            comps.addElement(cancelBtn);

            Component[] comp = new Component[comps.size()];
            comps.copyInto(comp);

            FormCanvas form = new FormCanvas(comp,"ВОПРОС "+(nQuestion+1),null,null);
            form.setSprites("active","inactive","scroller");
            // Index 0 is the question block, so focus starts on the first answer button or the
            // text field.
            form.focusItem(1);
            // Both resets happen before show because the UI side may answer as soon as the form is
            // visible. A leftover true in answered would let the worker skip the wait.
            selectedMark = 0;
            answered = false;
            form.show();


            // The worker blocks here until handleCommand calls notifyAll after an answer, Done or
            // Cancel, unless that came first.
            synchronized (gtfReader) {
                try {
                    while (!answered) gtfReader.wait();
                } catch (InterruptedException e) {

                }
            }


            if (cancelled) {
                return 0;
            } else {
                res = selectedMark;
            }


        } catch (Exception e) {
            System.err.println("Error loading question: "+index);
            e.printStackTrace();
            return res;
        }
        return res;
    }

    /**
     * Message processing
     */
    public final Object handleCommand( int command, Object argument ) {
        // Negative commands are answer buttons, so command -1 is answer 0.
        if (command < 0) {
            int aindex = -(command + 1);
            // A single-choice press ends the question at once: the mark is stored, the loading
            // screen replaces the form and the waiting worker is woken.
            if (!multipleChoice) {
                selectedMark = answerMarks[aindex];
                Midlet.showLoadingScreen();
                synchronized (gtfReader) {
                    answered = true;
                    gtfReader.notifyAll();
                }
            } else {
                // A tick adds the answer's mark and an untick takes it off again.
                selectedMark += ((Button) argument).isChecked() ? answerMarks[aindex] : -answerMarks[aindex];
            }
            return null;
        }
        switch (command) {
            case 1:
            case 2:
                // For button questions, Done keeps the mark already summed from the ticks.
                if (command == 1) {
                    // For text questions, the typed text and each answer are trimmed and
                    // upper-cased, and the first match gives the mark. For example, "  rose "
                    // matches "Rose". No match leaves 0. A Done whose argument is the TextInput
                    // returns without ending the question.
                    if (answerTexts != null) {
                        if (argument instanceof TextInput){
                            return this;
                        }
                        System.out.println(argument);
                        String usrAnswer = textInput.getText();
                        selectedMark = 0;
                        for (int i = 0; i < answerTexts.length; i++) {
                            if (usrAnswer.trim().toUpperCase().equals(answerTexts[i].trim().toUpperCase())) {
                                selectedMark = answerMarks[i];
                                break;
                            }
                        }
                    }
                } else {
                    // Cancel only sets the flag; askQuestion then returns 0, and runTest saves and
                    // stops.
                    cancelled = true;
                }
                
                Midlet.showLoadingScreen();
                // Because answered is set under the monitor the worker waits on, a wake-up sent
                // before the worker reaches wait is not lost.
                synchronized (gtfReader) {
                    answered = true;
                    gtfReader.notifyAll();
                }
                break;
                
            case 10: // RESTART
            case 11: // CONTINUE
            case 8: // START
                // A START with a saved session shows a continue, restart and back menu (commands
                // 11, 10 and 9) and starts nothing yet. By then restoreStatus has already loaded
                // the saved fields.
                if(command == 8 && restoreStatus()){
                     try{
                       Button[] items = {new Button("ПРОДОЛЖИТЬ",null,this,11, true, Button.ALIGN_CENTER),
                            new Button("НАЧАТЬ ЗАНОВО",null,this,10, true, Button.ALIGN_CENTER),
                             new Button("НАЗАД",null,this,9, true, Button.ALIGN_CENTER)
                        };

                      Image softkey = Image.createImage(DeviceUtil.openPngStream(DeviceUtil.getFontSize(), "bottom"));
                      Image title = Image.createImage(DeviceUtil.openPngStream(DeviceUtil.getFontSize(), "title"));
                      SoftKey softKeys = new SoftKey(null,0,null,0,null,DeviceUtil.getFont(),softkey);
                      FormCanvas fc = new FormCanvas(items,null,title,softKeys);
                      fc.setSprites("active","inactive", "scroller");
                      fc.show();
                    }catch (Exception e){
                       System.err.println("Error creating testing menu");
                       e.printStackTrace();
                    }
                  return null;
                 }else if (command==10 || command == 8){
                    // RESTART, or START with nothing saved, begins a new session over questions 0
                    // to 3 with a zero score.
                    questionOrder = new int[4];
                    for (int i = 0; i < 4; i++) questionOrder[i] = -1;
                    for (int i = 0; i < questionOrder.length; i++) {
                        questionOrder[i] = i;
                    }
                    score = 0;
                    currentIndex = 0;
                 }else{
                     // CONTINUE reloads the saved index, score and order.
                     restoreStatus();
                 }

                Midlet.showLoadingScreen();
                // Only one worker runs at a time; run clears worker when it ends, which allows the
                // next session to start.
                if (worker == null) {
                    worker = new Thread(this);
                    worker.start();
                } else System.err.println("Can't start test again");
                break;

            case 9: // BACK
                showMainMenu();
                break;
               
            case 12: // HELP
               SoftKey skeys = new SoftKey("Закрыть",9,null,0,this,DeviceUtil.getFont(),null);
               Component[] items = {new TextItem("#HL# Что подарить? #?HL# \n Для подбора подарка, Вам необходимо ответить на 4 простых вопроса о человеке, которому вы хотите  сделать сюрприз. После этого программа предложит на выбор около 10 возможных вариантов оригинальных подарков именно для вашей ситуации, из которых вы можете выбрать.",null)};
               FormCanvas helpCanvas = new FormCanvas(items,"ПОМОЩЬ",null,skeys);
               helpCanvas.setSprites("active","inactive", "scroller");
               helpCanvas.show();
            break;
               
            case 13: // ABOUT
                SoftKey skeys2 = new SoftKey("Закрыть",9,null,0,this,DeviceUtil.getFont(),null);
                Image developerLogo = null;
                Image publisherLogo = null;
                // The logos are loaded only when the font size is at least 20.
                if (DeviceUtil.getFontSize() >= 20)
                {
                    developerLogo = new BaseFont(DeviceUtil.openImageStream(10,"gs-logo",".spp")).createImage(0, 0,false, 0);
                    publisherLogo = new BaseFont(DeviceUtil.openImageStream(10,"nomoc-logo",".spp")).createImage(0, 0,false, 0);
                }
                Component[] items2 = {new TextItem("#HL# Что подарить #?HL#",null),new TextItem("#HL# Версия 1.0 #?HL#",null),new TextItem("© Разработчик: \n #HL# Acme Soft #?HL# \n www.acme.example",developerLogo),new TextItem("© Издатель: \n #HL# Blue Harbor #?HL# \n www.blueharbor.example",publisherLogo),new TextItem(DeviceUtil.describeDevice(),null)};
                FormCanvas aboutCanvas = new FormCanvas(items2,"О ПРОГРАММЕ",null,skeys2);
                aboutCanvas.setSprites("active","inactive", "scroller");
                aboutCanvas.show(); 
            break;
            
            case 14: // EXIT
                Midlet.closeMidlet();
                break;
        }
        return null;
    }


    /**
     * Test execution procedure.
     */
    public final void run() {
        // Clearing cancelled here stops a cancel from an earlier session from ending this one at
        // once.
        cancelled = false;
        int mark = 0;
        try {
            mark = runTest();
        } catch (Exception t) {
            t.printStackTrace();
        }

        // A cancelled session goes back to the main menu without reading outcomes.
        if (cancelled) {
            Midlet.showLoadingScreen();
            showMainMenu()
            ;
        } else {
            final int finalScore = mark;
            try {


                // readOutcomes skips any questions not yet read and closes the reader.
                Outcome[] outcomes = gtfReader.readOutcomes();
                TextItem[] comp = new TextItem[2];
                Outcome chosenOutcome = null;

                // Picks the last outcome whose threshold the score reaches and falls back to the
                // first. For example, thresholds 0, 5 and 10 with a score of 7 give index 1, the
                // highest one reached when thresholds ascend. An empty list makes outcomes[0]
                // throw, and the catch below prints the error.
                int l = -1;
                for (int i = 0; i < outcomes.length; i++) {
                    if (finalScore >= outcomes[i].getThreshold()) {
                        l = i;
                    }

                }
                if (l == -1) {
                    l = 0;
                }
                chosenOutcome = outcomes[l];


                comp[0] = new TextItem("Рекомендуем следующие варианты подарка:",null);
                comp[1] = new TextItem(chosenOutcome.getText(),null);

                SoftKey skeys2 = new SoftKey("Закрыть",9,null,0,this,DeviceUtil.getFont(),null);
                FormCanvas rCanvas = new FormCanvas(comp,"РЕЗУЛЬТАТ",null,skeys2);
                rCanvas.setSprites("active","inactive", "scroller");
                rCanvas.focusItem(0);
                rCanvas.show();
                rCanvas.scrollTo(0);
                
            } catch (Exception e) {
                System.err.println("Can't show test results");
                e.printStackTrace();
            }
        }
        // Clearing worker lets the next START create a new thread.
        worker = null;
    }

        /**
         * Builds the four-button main menu, whose commands 8, 12, 13 and 14 come back to
         * handleCommand as START, HELP, ABOUT and EXIT.
         */
        public final void showMainMenu(){
            try{
               Button[] items = {new Button("ПОДОБРАТЬ",null,this,8, true, Button.ALIGN_CENTER),
                    new Button("ПОМОЩЬ",null,this,12, true, Button.ALIGN_CENTER),
                    new Button("О ПРОГРАММЕ",null,this,13, true, Button.ALIGN_CENTER),
                    new Button("ВЫХОД",null,this,14, true, Button.ALIGN_CENTER)
              };
              Image softkey = Image.createImage(DeviceUtil.openPngStream(DeviceUtil.getFontSize(), "bottom"));
              Image title = Image.createImage(DeviceUtil.openPngStream(DeviceUtil.getFontSize(), "title"));
              SoftKey softKeys = new SoftKey(null,0,null,0,null,DeviceUtil.getFont(),softkey);
              FormCanvas fc = new FormCanvas(items,null,title,softKeys);
              fc.setSprites("active","inactive", "scroller");
              fc.show();
            }catch (Exception e){
                System.err.println("Error creating main menu");
               e.printStackTrace();
            }

                 
        }

        /**
         * Keeps at most one record. An existing record is overwritten in place and extra records
         * are deleted. Once the session is finished all records are removed, so the next START
         * begins fresh. The layout is currentIndex, score and the order length as ints, then each
         * order entry as a short, so entries must fit in a short.
         */
        private void saveStatus(){
            RecordStore rs = null;
            try{
                rs =  RecordStore.openRecordStore("torneza_storage",true,0,false);
                RecordEnumeration re = rs.enumerateRecords(null,null,false);
                if(currentIndex >= questionOrder.length){
                    while(re.hasNextElement()){
                        rs.deleteRecord(re.nextRecordId());
                    }
                    return;
                }
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bo);
                dos.writeInt(currentIndex);
                dos.writeInt(score);
                dos.writeInt(questionOrder.length);
                for(int i=0; i< questionOrder.length; i++){
                    dos.writeShort(questionOrder[i]);
                }
                dos.flush();
                byte[] data = bo.toByteArray();
                if(re.hasNextElement()){
                    rs.setRecord(re.nextRecordId(),data,0,data.length);
                    while(re.hasNextElement()){
                        rs.deleteRecord(re.nextRecordId());
                    }
                    return;
                }
                rs.addRecord(data,0,data.length);
            }catch(Exception e){
               System.err.println("Can't save status");
               e.printStackTrace();
            }finally{
                closeStore(rs);
            }
        }

    /**
     * Reads the first record back in the layout saveStatus writes and returns true. It returns
     * false when the store is empty, and also when it is missing or unreadable, since opening
     * without create throws and the exception is caught.
     */
    private boolean restoreStatus(){
        RecordStore rs = null;
        try{
            rs =  RecordStore.openRecordStore("torneza_storage",false);
            RecordEnumeration re = rs.enumerateRecords(null,null,false);
            if(!re.hasNextElement())
            return false;
            byte[] data  = re.nextRecord();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            currentIndex = dis.readInt();
            score = dis.readInt();
            int qlen = dis.readInt();
            questionOrder = new int[qlen];
            for(int i=0; i<qlen; i++){
                questionOrder[i] = dis.readShort();
            }
            return true;
        }catch(Exception e){
           System.err.println("Can't restore status");
           e.printStackTrace();
        }finally{
            closeStore(rs);
        }
        return false;
    }

    /**
     * Called from finally blocks, so rs is null when opening failed; close errors are only
     * printed.
     */
    private static void closeStore(RecordStore rs){
        try{
            if(rs != null) rs.closeRecordStore();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
