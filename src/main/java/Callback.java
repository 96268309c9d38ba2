/**
 * Receives start, finish and failure notices, the failure one carrying its exception.
 */
interface Callback {

    void onStart();

    void onFinish();

    void onError(Exception exception);
}
