/*
 * Callback that adds its command to the host once work finishes and passes errors to
 * host.handleError; onStart does nothing.
 */
import javax.microedition.lcdui.Command;

final class CommandCallback implements Callback {

    private final Command command;
    private final GameContext host;

    public CommandCallback(GameContext host, Command cmd) {
        this.host = host;
        command = cmd;
    }

    public final void onFinish() {
        host.addCommand(command);
    }

    public final void onStart() {

    }

    public final void onError(Exception e) {
        host.handleError(e);
    }

}
