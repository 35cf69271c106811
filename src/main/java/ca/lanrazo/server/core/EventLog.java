package ca.lanrazo.server.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

/**
 * A bounded, revision-ordered buffer of {@link RevisionedEvent}s, used to replay the events after a
 * client's last-seen revision.
 *
 * <h2>The bounded-replay contract</h2>
 *
 * <p>The buffer holds at most {@link #capacity} events (default {@value #DEFAULT_CAPACITY}); appending
 * past that evicts the oldest. A replay request from revision {@code since} is satisfiable iff the
 * retained window still covers every revision strictly after {@code since} - i.e. iff
 * {@code since >= oldestRetained - 1}. Otherwise {@link #since} returns {@link Optional#empty()},
 * NEVER a silently-partial list: a client asking for events that have already been evicted must
 * re-sync rather than apply a gapped delta.
 *
 * <p>A request AHEAD of the current revision ({@code since > currentRevision}) also yields
 * {@link Optional#empty()}.
 *
 * <p>All methods are synchronized on this log.
 */
public final class EventLog {

    /** Default retained-event cap - the replay window size. */
    public static final int DEFAULT_CAPACITY = 4096;

    private final int capacity;
    private final Deque<RevisionedEvent> buffer;

    /** The revision of the most recently appended event; starts at {@link Revision#INITIAL}. */
    private Revision current = Revision.INITIAL;

    /** An event log with the {@link #DEFAULT_CAPACITY default} window. */
    public EventLog() {
        this(DEFAULT_CAPACITY);
    }

    /** An event log retaining at most {@code capacity} events (must be positive). */
    public EventLog(int capacity) {
        // Zero would make append evict from an empty deque and throw.
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be positive, got: " + capacity);
        }
        this.capacity = capacity;
        this.buffer = new ArrayDeque<>(capacity);
    }

    /** The revision of the most recently recorded event ({@link Revision#INITIAL} when empty). */
    public synchronized Revision currentRevision() {
        return current;
    }

    /**
     * The oldest revision still replayable. Equal to the first buffered event's revision when non-empty,
     * and {@link Revision#INITIAL} when empty.
     */
    public synchronized Revision minReplayableRevision() {
        return buffer.isEmpty() ? Revision.INITIAL : buffer.peekFirst().revision();
    }

    /**
     * Append {@code event}, bump the revision, and return the NEW revision. When at capacity the oldest
     * buffered event is evicted to make room (the window slides forward), so
     * {@link #minReplayableRevision()} advances.
     */
    public synchronized Revision append(Event event) {
        // Evicts before adding, so the size never exceeds capacity; with capacity 3 and revisions
        // 1-3 held, appending 4 leaves 2-4.
        if (buffer.size() == capacity) {
            buffer.removeFirst();
        }
        current = current.next();
        buffer.addLast(new RevisionedEvent(current, event));
        return current;
    }

    /**
     * The events strictly after {@code lastSeen}, in revision order - or {@link Optional#empty()} when
     * the retained window can no longer serve a full replay.
     *
     * <p>A satisfiable range returns every buffered event with {@code revision > lastSeen}; an empty list
     * means the client is already caught up. Never returns a partial list.
     */
    public synchronized Optional<List<RevisionedEvent>> since(Revision lastSeen) {
        // A client claiming a revision the log never issued cannot be served a correct delta.
        if (lastSeen.compareTo(current) > 0) {
            // Ahead of the log's present: never "replayable".
            return Optional.empty();
        }
        // Replayable iff the oldest retained event is at most one step after lastSeen (a contiguous,
        // complete range).
        if (!buffer.isEmpty() && lastSeen.value() + 1 < minReplayableRevision().value()) {
            return Optional.empty();
        }
        List<RevisionedEvent> out = new ArrayList<>();
        for (RevisionedEvent re : buffer) {
            if (re.revision().compareTo(lastSeen) > 0) {
                out.add(re);
            }
        }
        return Optional.of(out);
    }
}
