package ca.lanrazo.step.iso10303;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * One logical entity. Simple entities carry a single record; complex (multi-keyword) entities
 * carry one per constituent supertype.
 */
public record StepEntity(int id, List<StepRecord> records) {
    public StepEntity {
        // Copied so the record stays immutable; an empty list is rejected, so records.get(0) is
        // always valid.
        records = List.copyOf(records);
        if (records.isEmpty()) {
            throw new IllegalArgumentException("entity #" + id + " has no records");
        }
    }

    public boolean isComplex() {
        return records.size() > 1;
    }

    public boolean hasType(String keyword) {
        for (var r : records) {
            if (r.keyword().equals(keyword)) {
                return true;
            }
        }
        return false;
    }

    /** The record for a (super)type keyword. Throws when absent. */
    public StepRecord record(String keyword) {
        // The first record with the keyword wins if a keyword repeats.
        for (var r : records) {
            if (r.keyword().equals(keyword)) {
                return r;
            }
        }
        throw new NoSuchElementException("entity #" + id + " has no " + keyword + " record");
    }

    /** The sole record of a simple entity. Throws for complex entities. */
    public StepRecord single() {
        if (isComplex()) {
            throw new IllegalStateException("entity #" + id + " is complex");
        }
        return records.get(0);
    }

    /** The type keyword of a simple entity. Throws for complex entities. */
    public String type() {
        return Objects.requireNonNull(single().keyword());
    }
}
