/**
 * Runs fetch on a new thread after calling onStart on the caller's thread. An Exception from fetch
 * goes to onError, and otherwise onFinish is called. start must be called first, because it sets
 * the callback that run uses.
 */
abstract class AdTask implements Runnable {

    protected final GameContext owner;
    private Callback callback;

    public AdTask(GameContext owner) {
        this.owner = owner;
    }

    protected abstract void fetch();

    public final void start(Callback callback) {
        this.callback = callback;
        callback.onStart();
        new Thread(this).start();
    }

    public final void run() {
        try {
            fetch();
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        callback.onFinish();
    }
}
