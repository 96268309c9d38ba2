/*
 * Extends the LCDUI Command with a key, title and hint, alongside the label, command type and
 * priority that are passed to Command.
 */
import javax.microedition.lcdui.Command;

final class NamedCommand extends Command {

    private final String key;
    private final String hint;
    private final String title;
    private final Runnable action;

    public final String getKey() {
        return key;
    }

    public final String getHint() {
        return hint;
    }

    public final String getTitle() {
        return title;
    }

    public final Runnable getAction() {
        return action;
    }

    /**
     * Both public constructors delegate here; the four-argument one leaves key and hint null.
     */
    private NamedCommand(String key, int commandType, int priority, String title,
            String hint, String label, Runnable runnable) {
        super(label, commandType, priority);
        this.key = key;
        this.title = title;
        this.hint = hint;
        action = null;
    }

    public NamedCommand(String key, int commandType, int priority, String title,
            String hint, String label) {
        this(key, commandType, priority, title, hint, label, null);
    }

    public NamedCommand(String title, String label,
            int commandType, int priority) {
        this(null, commandType, priority, title, null, label, null);
    }
}
