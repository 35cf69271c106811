package ca.lanrazo.server.core;

import ca.lanrazo.api.dto.CapturedExceptionDto;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A bounded, in-memory store of recently captured exceptions (debug observability). It lives outside
 * any project's event lifecycle: entries are never numbered by a revision. Entries carry their own id,
 * used as the {@code since}/{@code get} cursor.
 */
public final class ExceptionStore {

    /** Default retained-record cap. */
    public static final int DEFAULT_CAPACITY = 200;

    private final int capacity;
    private final Deque<CapturedExceptionDto> buffer = new ArrayDeque<>();
    private long seq;

    public ExceptionStore() {
        this(DEFAULT_CAPACITY);
    }

    public ExceptionStore(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be >= 1");
        }
        this.capacity = capacity;
    }

    /** The next store-assigned id ({@code exc-1}, {@code exc-2}, ...). */
    public synchronized String nextId() {
        // Ids only increase and are not reused after clear, so an old sinceId never matches a
        // newer record.
        return "exc-" + (++seq);
    }

    /** Append a captured record, evicting from the front when over capacity. */
    public synchronized void add(CapturedExceptionDto captured) {
        buffer.addLast(captured);
        // A loop rather than a single removal, so the size is back within capacity even if it was
        // exceeded.
        while (buffer.size() > capacity) {
            buffer.removeFirst();
        }
    }

    /**
     * Retained records newer than the record with id {@code sinceId} (all records when {@code sinceId}
     * is null), filtered by a non-null {@code projectId}, returned newest-first and capped at
     * {@code limit} (a non-positive {@code limit} means no cap).
     */
    public synchronized List<CapturedExceptionDto> list(
            int limit, @Nullable String projectId, @Nullable String sinceId) {
        List<CapturedExceptionDto> out = new ArrayList<>();
        // With an unknown or evicted sinceId, the cursor is never reached and the result is empty.
        boolean pastCursor = sinceId == null;
        Iterator<CapturedExceptionDto> it = buffer.iterator();
        while (it.hasNext()) {
            CapturedExceptionDto e = it.next();
            if (!pastCursor) {
                if (e.id().equals(sinceId)) {
                    pastCursor = true;
                }
                continue;
            }
            // Filtering happens after the cursor, so a sinceId from another project still acts as
            // the cursor.
            if (projectId != null && !projectId.equals(e.projectId())) {
                continue;
            }
            out.add(e);
        }
        Collections.reverse(out);
        // Capped after reversing, so the newest records are kept; for example limit 2 over
        // exc-1..exc-5 gives exc-5, exc-4.
        if (limit > 0 && out.size() > limit) {
            return List.copyOf(out.subList(0, limit));
        }
        return List.copyOf(out);
    }

    /** The single record with the given {@code id}, or empty if not retained. */
    public synchronized Optional<CapturedExceptionDto> get(String id) {
        for (CapturedExceptionDto e : buffer) {
            if (e.id().equals(id)) {
                return Optional.of(e);
            }
        }
        return Optional.empty();
    }

    /** Clear every retained record; returns how many were removed. Id counter preserved. */
    public synchronized int clear() {
        int n = buffer.size();
        buffer.clear();
        return n;
    }

    public synchronized int size() {
        return buffer.size();
    }
}
