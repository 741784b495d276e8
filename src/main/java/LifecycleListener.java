/**
 * What the app's screen asks of the MIDlet: start or resume the game, exit, and idle.
 */
public interface LifecycleListener {
    /**
     * The screen calls this on every showing, so it can run more than once.
     */
    void startGame();

    void exit();

    void onIdle();
}
