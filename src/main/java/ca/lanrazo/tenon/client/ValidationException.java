package ca.lanrazo.tenon.client;

/**
 * A {@code 400}: the caller's input failed validation. {@link #code()} names
 * the specific failure.
 */
public final class ValidationException extends TenonException {

    private static final long serialVersionUID = 1L;

    public ValidationException(String code, String message) {
        // The status is fixed at 400; only the code and message vary.
        super(400, code, message);
    }
}
