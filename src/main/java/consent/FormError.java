package consent;

public class FormError {
    private final int code;
    private final String message;

    public FormError(int code, String message) {
        this.code = code;
        this.message = message;
    }
    public String getMessage(){
        return message;
    }
}
