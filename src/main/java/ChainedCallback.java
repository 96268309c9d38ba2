/**
 * Wraps another callback: the host's progress display is shown on start and hidden on finish or
 * error, before the wrapped callback runs. With no wrapped callback, errors go to host.showError.
 */
final class ChainedCallback implements Callback {

    private final Callback next;
    private final GameContext host;

    public ChainedCallback(GameContext host, Callback next) {
        this.host = host;
        this.next = next;
    }

    public final void onFinish() {
        host.hideProgress();
        if (next != null)
            next.onFinish();
    }

    public final void onError(Exception exception) {
        host.hideProgress();
        if (next != null) {
            next.onError(exception);
        } else {
            host.showError(exception);
        }
    }

    public final void onStart() {
        host.showProgress();
        if (next != null)
            next.onStart();
    }

}
