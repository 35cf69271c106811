/*
 * Immutable outcome of checking one entry distance along a clearing path: whether it is safe, the
 * distance tried, and a reason message. Instances come only from the safe and unsafe factories,
 * and the entry point validator collects the unsafe ones to report when no candidate passes.
 */
package ca.lanrazo.cam.operation.pocket.clearing;

/**
 * Result of validating an entry point for a pocket operation.
 */
public final class EntryValidationResult {

    private final boolean safe;
    private final double entryDistance;
    /**
     * Null for every safe result, so read it only after isSafe returns false.
     */
    private final String reason;

    private EntryValidationResult(boolean safe, double entryDistance, String reason) {
        this.safe = safe;
        this.entryDistance = entryDistance;
        this.reason = reason;
    }

    /**
     * Creates a safe validation result.
     */
    public static EntryValidationResult safe(double entryDistance) {
        return new EntryValidationResult(true, entryDistance, null);
    }

    /**
     * Creates an unsafe validation result with a reason.
     */
    public static EntryValidationResult unsafe(double entryDistance, String reason) {
        return new EntryValidationResult(false, entryDistance, reason);
    }

    public boolean isSafe() {
        return safe;
    }

    public double getEntryDistance() {
        return entryDistance;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        if (safe) {
            return "EntryValidationResult[safe, distance=" + entryDistance + "]";
        } else {
            return "EntryValidationResult[unsafe, distance=" + entryDistance + ", reason=" + reason + "]";
        }
    }
}
