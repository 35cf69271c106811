package ca.lanrazo.server.core;

/**
 * A project's monotonically increasing revision number. Each event appended to an
 * {@link EventLog} advances the revision by one, starting from {@link #INITIAL}.
 *
 * @param value the revision number; {@link #INITIAL} is 0
 */
public record Revision(long value) implements Comparable<Revision> {

    /** The revision of a project with no events yet. */
    public static final Revision INITIAL = new Revision(0);

    /** The revision that follows this one. */
    public Revision next() {
        return new Revision(value + 1);
    }

    @Override
    public int compareTo(Revision other) {
        // Long.compare avoids the overflow that subtracting and casting to int could cause, and
        // this ordering agrees with the record's equals.
        return Long.compare(value, other.value);
    }
}
