/*
 * startGame binds the display and this MIDlet into GameEngine, then either resumes after pauseApp
 * or, guarded by the static started flag, starts the engine only once. startApp only creates the
 * AppController.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point: initializes display, starts the game engine, and manages state.
 */
public class MainMidlet extends MIDlet implements LifecycleListener {

    private static boolean started;
    private boolean paused;
    public static AppController controller;

    protected void destroyApp(boolean unconditional) {
        started = false;
    }

    protected void pauseApp() {
        paused = true;
    }

    public void startGame() {
        GameEngine.display = Display.getDisplay(this);
        GameEngine.midlet = this;
        GameEngine.setColorCount(GameEngine.display.numColors());
        if (paused) {
            paused = false;
        } else if (!started) {
            started = true;
            GameEngine.init();
            new GameEngine(GameEngine.mainEntry(), false).start();
        }
    }

    public final void exit() {
        // destroyApp clears started before the platform is notified.
        destroyApp(false);
        notifyDestroyed();
    }

    public void startApp() {
        if (controller == null)
            controller = new AppController(this);
    }

    public void onIdle() {
    }
}
