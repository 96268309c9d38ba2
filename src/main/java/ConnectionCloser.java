/*
 * Thread whose run closes the connection, output stream and input stream, in that order, through
 * GameContext helpers.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class ConnectionCloser extends Thread {

    HttpConnection connection;
    OutputStream output;
    InputStream input;

    public final void run() {
        GameContext.closeConnection(connection);
        GameContext.closeOutput(output);
        GameContext.closeInput(input);
    }

}
