package ca.lanrazo.tenon.server.design;

/**
 * The cut exports refused to run because the layout is incomplete or invalid — manual
 * mode with unplaced or invalidly posed pieces.
 */
public final class LayoutIncompleteException extends RuntimeException {

    /**
     * Fixed serial version for this exception type.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The message is passed through unchanged to RuntimeException.
     */
    public LayoutIncompleteException(String what) {
        super(what);
    }
}
