/*
 * Puts a GameContext gate in front of CPBL: the first startApp attaches and validates a context,
 * and later starts reach the game only after quit or restart clear the shared verified flag.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends CPBL {
    private boolean started;
    private static boolean verified;

    /**
     * Any MIDlet other than a WRAPPER is destroyed; otherwise a new context is attached and
     * activated.
     */
    public static void launch(MIDlet m) {
        if (!(m instanceof WRAPPER)) {
            m.notifyDestroyed();
            return;
        }
        verified = true;
        GameContext gc = new GameContext(m);
        gc.setKey("YOUR_APP_ID");
        gc.attach((WRAPPER) m);
        gc.activate();
    }

    public final void quit() {
        verified = false;
        notifyDestroyed();
    }

    public void startApp() {
        if (started) {
            if (!verified) {
                try {
                    super.startApp();
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
            return;
        }
        verified = true;
        started = true;
        GameContext gc = new GameContext(this);
        gc.setKey("YOUR_APP_ID");
        gc.attach(this);
        gc.validate();
    }

    /**
     * Clears verified and the pause flag, then calls startApp, which passes through to
     * CPBL.startApp on an already started instance.
     */
    public final void restart() {
        verified = false;
        try {
            super.paused = false;
        } catch (Exception e) {
            throw new Error(e.toString());
        }
        try {
            startApp();
        } catch (Exception e) {
            throw new Error(e.getMessage());
        }
    }
}
