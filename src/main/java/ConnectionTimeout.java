/*
 * Timer task that, when fired, interrupts the watched thread if it is still alive, then closes and
 * clears the shared BaseballCanvas.connection.
 */
import java.io.IOException;
import java.util.TimerTask;

public final class ConnectionTimeout extends TimerTask {

    private Thread thread;

    public ConnectionTimeout(Thread thread) {
        this.thread = thread;
    }

    public final void run() {
        try {
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
                // Clearing the reference means a later run does not interrupt that thread again.
                thread = null;
            }
            if (BaseballCanvas.connection != null) {
                BaseballCanvas.connection.close();
                BaseballCanvas.connection = null;
                // Both branches throw, so control always reaches the catch block, which closes any
                // connection still set and leaves the field null.
                throw new Exception("input connection is not null");
            }
            throw new Exception("input connection is null");
        } catch (Exception exception) {
            if (BaseballCanvas.connection != null) {
                try {
                    BaseballCanvas.connection.close();
                } catch (IOException ioexception) {
                    // empty catch clause
                }
            }
            BaseballCanvas.connection = null;
        } finally {
            Thread.yield();
        }
    }

}
