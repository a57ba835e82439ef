package client;

/**
 * Stand-in for the Google Mobile Ads SDK's internal error description (the ads SDK is not used here;
 * ads/error maps exceptions to it through AdErrorMapper): a code and a message.
 */
public final class ErrorInfo {
    public final int code;
    public final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
