package ca.lanrazo.cam.toolpath.entry;

import ca.lanrazo.cam.geometry.PathSegment;

import java.util.Collections;
import java.util.List;

/**
 * Entry strategy that generates no entry moves.
 */
public class NoEntry implements EntryStrategy {

    @Override
    public String getName() {
        // Produces nothing, so the cut starts directly at whatever Z the tool is already at.
        return "None";
    }

    /**
     * Returns an empty list - no entry moves are generated.
     *
     * @param context the entry context (unused)
     * @return an empty list
     */
    @Override
    public List<PathSegment> generateEntry(EntryContext context) {
        // The empty list cannot be modified, so callers must copy it before adding segments.
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "NoEntry";
    }
}
