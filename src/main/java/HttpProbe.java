/*
 * Runnable that opens the given URL as an HTTP connection and stores it in
 * BaseballCanvas.connection. It reports the outcome through BaseballCanvas.commandState: 97 for
 * response code 200, 105 when a SecurityException is thrown, and 98 for any other code or failure.
 * The connection is closed again in finally, before the thread yields.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpProbe implements Runnable {

    private String url;

    public HttpProbe(String url) {
        this.url = url;
    }

    public final void run() {
        try {
            // Keeping the connection in the shared static field lets ConnectionTimeout close it
            // from another thread.
            BaseballCanvas.connection = (HttpConnection) Connector.open(url);
            if (BaseballCanvas.connection == null)
                throw new Exception("get connection null");
            if (BaseballCanvas.connection.getResponseCode() == 200) {
                if (BaseballCanvas.connection != null)
                    BaseballCanvas.connection.close();
                BaseballCanvas.commandState = 97;
            } else {
                if (BaseballCanvas.connection != null)
                    BaseballCanvas.connection.close();
                BaseballCanvas.commandState = 98;
            }
        } catch (SecurityException securityexception) {
            BaseballCanvas.commandState = 105;

        } catch (Exception exception) {
            BaseballCanvas.commandState = 98;

        } finally {
            if (BaseballCanvas.connection != null)
                try {
                    BaseballCanvas.connection.close();
                } catch (IOException ioexception) {
                    // empty catch clause
                }
            Thread.yield();
        }
    }

}
