/*
 * A full-screen canvas paints itself white and passes each showing and each command to the MIDlet
 * through the lifecycle interface. It makes itself the current screen while it is being built.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The app's screen. Each showing starts or resumes the game, and Exit ends the MIDlet.
 */
public final class AppController extends Canvas implements CommandListener {

    private final LifecycleListener listener;

    public AppController(MainMidlet midlet) {
        listener = midlet;
        addCommand(new Command("Exit", Command.EXIT, 1));
        setCommandListener(this);
        // The listener and command are set before the canvas is shown, because showing it can call
        // showNotify and so startGame.
        Display.getDisplay(midlet).setCurrent(this);
    }

    protected void showNotify() {
        listener.startGame();
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Every command ends the MIDlet, whichever one fired.
     */
    public void commandAction(Command c, Displayable d) {
        listener.exit();
    }
}
