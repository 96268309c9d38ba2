/**
 * Fixed user-facing strings; errorTitle titles GameContext's error alerts.
 */
final class Texts {

    static final String errorTitle = "Error";
    static final String errorMessage = "The ads could not be loaded. Check the connection and choose Retry.";
}
