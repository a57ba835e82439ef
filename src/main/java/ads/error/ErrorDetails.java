package ads.error;

/** An ads error as handed to the app: the message and code an ErrorParcel carries. */
public final class ErrorDetails {
    public final String message;
    public final int code;

    ErrorDetails(String message, int code) {
        this.message = message;
        this.code = code;
    }
}
