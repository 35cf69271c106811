package ca.lanrazo.server.core;

import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.server.core.events.operation.OperationCreatedEvent;
import ca.lanrazo.server.core.events.operation.OperationDeletedEvent;
import ca.lanrazo.server.core.events.operation.OperationDuplicatedEvent;
import ca.lanrazo.server.core.events.operation.OperationEntryPointChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationEntryStrategyChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationPropertiesChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationRenamedEvent;
import ca.lanrazo.server.core.events.operation.OperationSelectorChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationTabsChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationTargetChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationToolPresetChangedEvent;
import ca.lanrazo.server.core.events.project.ProjectClosedEvent;
import ca.lanrazo.server.core.events.project.ProjectOpenedEvent;
import ca.lanrazo.server.core.events.project.ProjectPersistenceChangedEvent;
import ca.lanrazo.server.core.events.project.UndoStateChangedEvent;
import ca.lanrazo.server.core.events.toolpath.ToolpathJobCancelledEvent;
import ca.lanrazo.server.core.events.toolpath.ToolpathJobCompletedEvent;
import ca.lanrazo.server.core.events.toolpath.ToolpathJobFailedEvent;
import ca.lanrazo.server.core.events.toolpath.ToolpathJobProgressEvent;
import ca.lanrazo.server.core.events.toolpath.ToolpathJobStartedEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Per-operation cache for two precomputed projections:
 *
 * <ul>
 *   <li>the {@link OperationDto} view, and</li>
 *   <li>the operation's region outline ({@link PolygonSetDto}).</li>
 * </ul>
 *
 * <p>{@link #invalidate(Event)} is the single invalidation entry point for
 * both. The cache is backed by unsynchronized {@link HashMap}s and is not
 * thread-safe; callers must confine access accordingly.</p>
 */
public final class OperationProjectionCache {

    private final Map<String, OperationDto> byId = new HashMap<>();

    /**
     * Per-operation region outline cache, keyed by operation id.
     *
     * <p>Holds {@link Optional} so an operation without a region caches as
     * "empty" rather than being recomputed on every read.</p>
     */
    private final Map<String, Optional<PolygonSetDto>> regionById = new HashMap<>();

    /** Returns the cached view for {@code id}; a miss falls through to a fresh build, which is cached. */
    public OperationDto computeIfAbsent(String id, Supplier<OperationDto> compute) {
        // A null result from compute is stored but reads as a miss, so it is recomputed on every
        // call.
        final OperationDto cached = byId.get(id);
        if (cached != null) {
            return cached;
        }
        final OperationDto fresh = compute.get();
        byId.put(id, fresh);
        return fresh;
    }

    /**
     * Returns the cached region outline for {@code operationId}, computing +
     * caching it if absent.
     *
     * <p>A {@code null} map value means "miss"; a cached empty
     * {@link Optional} means "computed, no region".</p>
     */
    public Optional<PolygonSetDto> region(
            String operationId, Supplier<Optional<PolygonSetDto>> compute) {
        // The Optional wrapper is needed because a null value here already means absent.
        final Optional<PolygonSetDto> cached = regionById.get(operationId);
        if (cached != null) {
            return cached;
        }
        final Optional<PolygonSetDto> fresh = compute.get();
        regionById.put(operationId, fresh);
        return fresh;
    }

    /** Drop one operation's cached entries; the next read recomputes them. */
    private void evict(String operationId) {
        byId.remove(operationId);
        regionById.remove(operationId);
    }

    /** Flush every cached entry. */
    private void clearAll() {
        byId.clear();
        regionById.clear();
    }

    /**
     * Invalidate the cache for one event.
     *
     * <p>Operation events evict only the affected operation. Undo-state,
     * persistence, project open/close and toolpath job events leave the
     * cache untouched. A {@code null} event or any other event type clears
     * the whole cache.</p>
     */
    public void invalidate(Event event) {
        switch (event) {
            // The null case is written explicitly because a pattern switch without it would throw
            // NullPointerException.
            case null -> clearAll();
            // Events that leave every cached projection as it is.
            case UndoStateChangedEvent ignored -> {}
            case ProjectPersistenceChangedEvent ignored -> {}
            case ProjectOpenedEvent ignored -> {}
            case ProjectClosedEvent ignored -> {}
            case ToolpathJobStartedEvent ignored -> {}
            case ToolpathJobProgressEvent ignored -> {}
            case ToolpathJobCompletedEvent ignored -> {}
            case ToolpathJobFailedEvent ignored -> {}
            case ToolpathJobCancelledEvent ignored -> {}
            case OperationCreatedEvent e -> evict(e.operationId());
            // Evicting the duplicate's own id clears any stale entry left under that id.
            case OperationDuplicatedEvent e -> evict(e.operation().id());
            case OperationRenamedEvent e -> evict(e.operationId());
            case OperationPropertiesChangedEvent e -> evict(e.operationId());
            case OperationToolPresetChangedEvent e -> evict(e.operationId());
            case OperationSelectorChangedEvent e -> evict(e.operationId());
            case OperationTabsChangedEvent e -> evict(e.operationId());
            case OperationTargetChangedEvent e -> evict(e.operationId());
            case OperationEntryPointChangedEvent e -> evict(e.operationId());
            case OperationEntryStrategyChangedEvent e -> evict(e.operationId());
            case OperationDeletedEvent e -> evict(e.operationId());
            // Unknown event types clear everything, so a new event kind errs toward recomputation,
            // not stale data.
            default -> clearAll();
        }
    }
}
