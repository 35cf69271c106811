package ca.lanrazo.client;

import ca.lanrazo.api.dto.JobDto;
import ca.lanrazo.api.dto.OperationDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.event.JobEvent;
import ca.lanrazo.api.event.ProjectEvent;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes project events to the registered {@link ProjectListener}s. Two kinds of input reach it:
 *
 * <ul>
 *   <li>Job transitions ({@code toolpath.job.*}), which carry their own {@code job} payload and are handled by {@link #job}.</li>
 *   <li>State events, handed over as a {@code (state, event)} pair. {@link #granular} looks the touched entity up in that snapshot to
 *       fire a keyed callback, and returns whether a coarse {@code onStateChanged} should follow.</li>
 * </ul>
 *
 * <p>Listener exceptions are caught and logged as warnings.
 */
final class ProjectCallbacks {
    private static final Logger LOG = LoggerFactory.getLogger(ProjectCallbacks.class);

    private final LanraZoClient client;
    private final String projectId;
    /**
     * Copy-on-write lets listeners be added or removed from any thread, even from inside a
     * callback, while each() walks a fixed snapshot; a listener added during a dispatch first
     * hears the next one.
     */
    private final List<ProjectListener> listeners = new CopyOnWriteArrayList<>();

    ProjectCallbacks(LanraZoClient client, String projectId) {
        this.client = client;
        this.projectId = projectId;
    }

    void addListener(ProjectListener listener) {
        listeners.add(listener);
    }

    void removeListener(ProjectListener listener) {
        listeners.remove(listener);
    }

    void onStateChanged(ProjectStateDto snapshot) {
        each((l) -> l.onStateChanged(snapshot));
    }

    /**
     * Job events read their own job payload instead of a state snapshot. If that payload fails to
     * convert, the whole event is dropped before any listener runs.
     */
    void job(JobEvent je) {
        JobDto job;
        try {
            job = client.json().convertValue(je.data().get("job"), JobDto.class);
        } catch (RuntimeException e) {
            LOG.warn("dropping unparseable job event {} on project {}", je.type(), projectId, e);
            return;
        }
        // Job types not listed here fire no callback and are not logged.
        switch (je.type()) {
            case "toolpath.job.started" -> each((l) -> l.onToolpathJobStarted(job));
            case "toolpath.job.progress" -> each((l) -> l.onToolpathJobProgress(job));
            case "toolpath.job.completed" -> each((l) -> l.onToolpathJobCompleted(job));
            case "toolpath.job.cancelled" -> each((l) -> l.onToolpathJobCancelled(job));
            case "toolpath.job.failed" -> each((l) -> l.onToolpathJobFailed(job));
            default -> {
            }
        }
    }

    /**
     * Routes one state event to its keyed callback, reading the entity from {@code s}, the state snapshot paired with this event.
     * Returns {@code false} for undo-state and tool-preset changes, which are not routed; returns {@code true} for every other event,
     * marking a coarse {@link ProjectListener#onStateChanged} as due.
     */
    boolean granular(ProjectStateDto s, ProjectEvent ev) {
        String type = ev.type();
        // These two types return before any router runs, so on their own they never make a coarse
        // update due.
        if ("project.undo.state.changed".equals(type) || "project.tool_preset.changed".equals(type)) return false;
        JsonNode d = ev.data();
        // The routers are chained with ||, so the first that recognises the type stops the rest;
        // each type must be claimed by exactly one router. The method returns true whether or not
        // any router matched.
        boolean unused =
            project(type, s)
                || part(type, s, d)
                || operation(type, s, d)
                || group(type, s, d);
        return true;
    }

    private boolean project(String type, ProjectStateDto s) {
        switch (type) {
            case "project.setup.changed" -> each((l) -> l.onSetupChanged(s.project()));
            case "project.persistence.changed" -> each((l) -> l.onPersistenceChanged(s.project()));
            case "project.opened", "project.closed" -> each((l) -> l.onClientsChanged(s.project()));
            default -> {
                return false;
            }
        }
        return true;
    }

    private boolean part(String type, ProjectStateDto s, JsonNode d) {
        switch (type) {
            // The part is looked up in the snapshot paired with this event; if it is absent there,
            // no callback fires.
            case "part.imported" -> s.part(d.path("part_id").asText()).ifPresent((p) -> each((l) -> l.onPartImported(p)));
            case "part.modifiers.changed", "path.renamed", "path.modifier.changed", "path_group.created", "path_group.renamed",
                "path_group.deleted", "path_group.changed" -> s.part(d.path("part_id").asText()).ifPresent((p) -> each((l) -> l.onPartChanged(p)));
            // Deletions hand over only the id from the payload, not an entity looked up in the
            // snapshot.
            case "part.deleted" -> each((l) -> l.onPartDeleted(d.path("part_id").asText()));
            default -> {
                return false;
            }
        }
        return true;
    }

    private boolean operation(String type, ProjectStateDto s, JsonNode d) {
        switch (type) {
            // Created and duplicated events carry the id nested under operation.id, unlike the
            // other operation events, which use operation_id.
            case "operation.created", "operation.duplicated" ->
                s.operation(d.path("operation").path("id").asText()).ifPresent((o) -> each((l) -> l.onOperationCreated(o)));
            case "operation.deleted" -> each((l) -> l.onOperationDeleted(d.path("operation_id").asText()));
            case "operation.renamed", "operation.enabled.changed", "operation.properties.changed", "operation.entry_point.changed",
                "operation.entry_strategy.changed", "operation.target.changed", "operation.tool_preset.changed", "operation.tabs.changed",
                "operation.selector.changed", "operation.group.changed" ->
                s.operation(d.path("operation_id").asText()).ifPresent((o) -> each((l) -> l.onOperationChanged(o)));
            case "operation_order.changed" -> {
                // Copied so listeners get an unmodifiable list that does not depend on the
                // snapshot's own list.
                List<OperationDto> ops = List.copyOf(s.operations());
                each((l) -> l.onOperationsReordered(ops));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private boolean group(String type, ProjectStateDto s, JsonNode d) {
        switch (type) {
            // Created events carry the id nested under group.id; rename, change and delete use
            // group_id.
            case "group.created" -> s.group(d.path("group").path("id").asText()).ifPresent((g) -> each((l) -> l.onGroupCreated(g)));
            case "group.renamed", "group.properties.changed" ->
                s.group(d.path("group_id").asText()).ifPresent((g) -> each((l) -> l.onGroupChanged(g)));
            case "group.deleted" -> each((l) -> l.onGroupDeleted(d.path("group_id").asText()));
            default -> {
                return false;
            }
        }
        return true;
    }


    /**
     * Each listener is isolated: a RuntimeException from one is logged and the rest still run.
     * Errors are not caught and escape to the notify loop.
     */
    private void each(Consumer<ProjectListener> action) {
        for (ProjectListener listener : listeners) {
            try {
                action.accept(listener);
            } catch (RuntimeException e) {
                LOG.warn("project listener threw on {}", projectId, e);
            }
        }
    }
}
