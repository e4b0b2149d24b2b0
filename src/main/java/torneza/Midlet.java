/*
 * Starts the application: the first startApp builds the splash canvas, passes it and this midlet
 * to DeviceUtil, lays it out and shows it. The static helpers then reuse that single instance.
 */
package torneza;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DeviceUtil;

/**
 * TorneZa main midlet class
 */
public class Midlet extends MIDlet {

    private static Midlet instance;
    private SplashCanvas mainScreen;

    protected void startApp() {
        // The instance check stops a later startApp, such as after a pause, from rebuilding the
        // screen.
        if (instance == null) {
           instance = this;
           mainScreen = new SplashCanvas(this);
           DeviceUtil.init(instance,mainScreen);
           mainScreen.initLayout();
           showLoadingScreen();
        }
    }

    public static void showLoadingScreen(){
        Display.getDisplay(instance).setCurrent(instance.mainScreen);
    }

    protected void pauseApp() {

    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public static void closeMidlet() {
        instance.destroyApp(true);
    }


}
