package ca.lanrazo.tenon.client;

/** A {@code 404} response: the requested resource does not exist. */
public final class NotFoundException extends TenonException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String code, String message) {
        // The status is fixed at 404, whatever code the error body gave.
        super(404, code, message);
    }
}
