/*
 * Entry point: on the first start it creates the game canvas, starts its thread and shows it, and
 * the static fields let other code reach the display, the MIDlet and the canvas.
 */
package Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class UngaMIDlet extends MIDlet {

    public static Display           midletDisplay = null;
    public static MIDlet            gameMidlet;
    public static GameCanvas        game_Canvas;
    public static boolean           isPaused = false;

    public UngaMIDlet() {
        gameMidlet = this;
    }

    @Override
    public void startApp() {
        // startApp can run again after a pause, so this check keeps it from building a second
        // canvas and thread.
        if (midletDisplay == null) {
            midletDisplay = Display.getDisplay(this);
            game_Canvas = new GameCanvas();
            game_Canvas.startThread();
            midletDisplay.setCurrent(game_Canvas);
        }
    }

    @Override
    public void pauseApp() {
    }

    @Override
    public void destroyApp(boolean unconditional) {
        exit();
    }

    public void exit() {
        System.gc();
        notifyDestroyed();
    }
}
