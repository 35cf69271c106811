package ca.lanrazo.cam.operation.vcarve;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.vcarve.medialaxis.MedialAxisComputer;
import ca.lanrazo.polygon.ExecutionStrategy;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Caches the generated medial-axis result so repeated callers see the same
 * branch set. The invalidation key covers edge, islands, and the flat-bottom
 * fill offset -- the inputs passed to {@link MedialAxisComputer#compute}.
 *
 * <p>Held inside {@link VCarveOperation}; its readResolve constructs a fresh
 * instance after deserialisation.
 */
final class MedialAxisCache {

    private final Object lock = new Object();
    private MedialAxisComputer.MedialAxisResult cachedResult;
    private List<Path> cachedPathsOnly;
    private Path cachedEdge;
    private List<Path> cachedIslands;
    private double cachedFillOffset;

    /** Returns the cached medial-axis result, recomputing if {@code currentEdge},
     *  {@code currentIslands}, or {@code fillOffset} have changed since the last
     *  call. Returns {@code null} when the op has no closed edge yet. */
    @Nullable
    MedialAxisComputer.MedialAxisResult result(
            @Nullable Path currentEdge, List<Path> currentIslands,
            ExecutionStrategy strategy, double fillOffset) {
        // An open or missing edge is rejected before taking the lock and leaves the cached state
        // untouched.
        if (currentEdge == null || !currentEdge.isClosed()) return null;
        synchronized (lock) {
            if (isCacheValid(currentEdge, currentIslands, fillOffset)) {
                return cachedResult;
            }
            MedialAxisComputer computer = new MedialAxisComputer();
            computer.setExecutor(strategy.executor());
            // The compute runs while the lock is held, so concurrent callers wait and reuse this
            // result instead of computing it twice.
            cachedResult = computer.compute(currentEdge, currentIslands, fillOffset);
            // The memoised path list belongs to the old result, so it is dropped with it.
            cachedPathsOnly = null;
            cachedEdge = currentEdge;
            // Copied so that later changes to the caller's island list can't make the stored key
            // appear to match.
            cachedIslands = new ArrayList<>(currentIslands);
            cachedFillOffset = fillOffset;
            return cachedResult;
        }
    }

    private boolean isCacheValid(Path currentEdge, List<Path> currentIslands, double fillOffset) {
        // The edge is compared by identity: an equal but different Path instance forces a
        // recompute. Islands are compared by equals, with the size check first as a quick reject.
        return cachedResult != null
                && cachedEdge == currentEdge
                && cachedFillOffset == fillOffset
                && cachedIslands != null
                && cachedIslands.size() == currentIslands.size()
                && cachedIslands.equals(currentIslands);
    }

    /** Memoizes {@link MedialAxisComputer.MedialAxisResult#getPathsOnly()} so callers
     *  don't each rebuild the list. */
    List<Path> pathsOnly(MedialAxisComputer.MedialAxisResult result) {
        synchronized (lock) {
            // The result argument is not checked against cachedResult, so a result passed in after
            // a recompute can return the list cached for a different result.
            if (cachedPathsOnly == null) cachedPathsOnly = result.getPathsOnly();
            return cachedPathsOnly;
        }
    }

    /** Drops the cached result. Called when the edge or islands change. */
    void invalidate() {
        synchronized (lock) {
            // cachedFillOffset is left as is; clearing cachedResult alone is enough to make the
            // next call recompute.
            cachedResult = null;
            cachedPathsOnly = null;
            cachedEdge = null;
            cachedIslands = null;
        }
    }
}
