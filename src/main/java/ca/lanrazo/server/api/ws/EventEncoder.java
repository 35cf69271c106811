/*
 * Turns each domain event into the two parts of a wire frame: a dotted type string and an ordered
 * data map of named fields. typeOf picks the string with one pattern switch over the concrete
 * event class. dataOf tries five grouped helpers in turn, and each one fills the map and returns
 * true only for the events it knows. Both methods are stateless and independent, so a caller runs
 * both on the same event to build one frame. An event class missing from either switch makes that
 * method throw IllegalArgumentException instead of producing a partial frame.
 */
package ca.lanrazo.server.api.ws;

import ca.lanrazo.server.core.Event;
import ca.lanrazo.server.core.events.group.GroupCreatedEvent;
import ca.lanrazo.server.core.events.group.GroupDeletedEvent;
import ca.lanrazo.server.core.events.group.GroupPropertiesChangedEvent;
import ca.lanrazo.server.core.events.group.GroupRenamedEvent;
import ca.lanrazo.server.core.events.library.LibraryItemChangedEvent;
import ca.lanrazo.server.core.events.library.LibraryItemDeletedEvent;
import ca.lanrazo.server.core.events.operation.OperationCreatedEvent;
import ca.lanrazo.server.core.events.operation.OperationDeletedEvent;
import ca.lanrazo.server.core.events.operation.OperationDuplicatedEvent;
import ca.lanrazo.server.core.events.operation.OperationEnabledChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationEntryPointChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationEntryStrategyChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationGroupChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationOrderChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationPropertiesChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationRenamedEvent;
import ca.lanrazo.server.core.events.operation.OperationSelectorChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationSurfaceChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationTabsChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationTargetChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationToolPresetChangedEvent;
import ca.lanrazo.server.core.events.part.PartDeletedEvent;
import ca.lanrazo.server.core.events.part.PartImportedEvent;
import ca.lanrazo.server.core.events.part.PartModifiersChangedEvent;
import ca.lanrazo.server.core.events.path.PathGroupChangedEvent;
import ca.lanrazo.server.core.events.path.PathGroupCreatedEvent;
import ca.lanrazo.server.core.events.path.PathGroupDeletedEvent;
import ca.lanrazo.server.core.events.path.PathGroupRenamedEvent;
import ca.lanrazo.server.core.events.path.PathModifierChangedEvent;
import ca.lanrazo.server.core.events.path.PathRenamedEvent;
import ca.lanrazo.server.core.events.project.ProjectClosedEvent;
import ca.lanrazo.server.core.events.project.ProjectOpenedEvent;
import ca.lanrazo.server.core.events.project.ProjectPersistenceChangedEvent;
import ca.lanrazo.server.core.events.project.ProjectSetupChangedEvent;
import ca.lanrazo.server.core.events.project.ProjectSnapshotEvent;
import ca.lanrazo.server.core.events.project.ProjectToolPresetChangedEvent;
import ca.lanrazo.server.core.events.project.UndoStateChangedEvent;
import ca.lanrazo.server.core.events.toolpath.ToolpathJobCancelledEvent;
import ca.lanrazo.server.core.events.toolpath.ToolpathJobCompletedEvent;
import ca.lanrazo.server.core.events.toolpath.ToolpathJobFailedEvent;
import ca.lanrazo.server.core.events.toolpath.ToolpathJobProgressEvent;
import ca.lanrazo.server.core.events.toolpath.ToolpathJobStartedEvent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps an internal {@link Event} to its wire {@code type} string and its
 * serialisable {@code data} map.
 */
public final class EventEncoder {

    /**
     * Private constructor, because the class only holds static methods and is never instantiated.
     */
    private EventEncoder() {}

    /** The dotted wire type for {@code event}. */
    public static String typeOf(Event event) {
        // Each case maps one concrete event class to a fixed string. Dots separate segments and
        // underscores join words inside a segment, as in "project.tool_preset.changed". The two
        // library cases are the only ones whose string depends on the event's fields.
        return switch (event) {
            case ProjectOpenedEvent e -> "project.opened";
            case ProjectClosedEvent e -> "project.closed";
            case ProjectSetupChangedEvent e -> "project.setup.changed";
            case ProjectPersistenceChangedEvent e -> "project.persistence.changed";
            case ProjectToolPresetChangedEvent e -> "project.tool_preset.changed";
            case ProjectSnapshotEvent e -> "project.snapshot";
            case PartImportedEvent e -> "part.imported";
            case PartModifiersChangedEvent e -> "part.modifiers.changed";
            case PartDeletedEvent e -> "part.deleted";
            case PathRenamedEvent e -> "path.renamed";
            case PathModifierChangedEvent e -> "path.modifier.changed";
            case PathGroupCreatedEvent e -> "path_group.created";
            case PathGroupRenamedEvent e -> "path_group.renamed";
            case PathGroupDeletedEvent e -> "path_group.deleted";
            case PathGroupChangedEvent e -> "path_group.changed";
            case OperationCreatedEvent e -> "operation.created";
            case OperationDeletedEvent e -> "operation.deleted";
            case OperationDuplicatedEvent e -> "operation.duplicated";
            case OperationRenamedEvent e -> "operation.renamed";
            case OperationEnabledChangedEvent e -> "operation.enabled.changed";
            case OperationPropertiesChangedEvent e -> "operation.properties.changed";
            case OperationEntryPointChangedEvent e -> "operation.entry_point.changed";
            case OperationEntryStrategyChangedEvent e -> "operation.entry_strategy.changed";
            case OperationToolPresetChangedEvent e -> "operation.tool_preset.changed";
            case OperationTargetChangedEvent e -> "operation.target.changed";
            case OperationTabsChangedEvent e -> "operation.tabs.changed";
            case OperationSelectorChangedEvent e -> "operation.selector.changed";
            case OperationSurfaceChangedEvent e -> "operation.surface.changed";
            // Operation order uses the "operation_order" prefix, not "operation.", so a client
            // that filters on the "operation." prefix does not receive this event.
            case OperationOrderChangedEvent e -> "operation_order.changed";
            case GroupCreatedEvent e -> "group.created";
            case GroupRenamedEvent e -> "group.renamed";
            case GroupPropertiesChangedEvent e -> "group.properties.changed";
            case GroupDeletedEvent e -> "group.deleted";
            // Group membership of an operation sits under the operation.* prefix, while its data
            // is written by putOperationData, not putGroupData.
            case OperationGroupChangedEvent e -> "operation.group.changed";
            // The undo state is named under the project.* prefix, but putJobOrLibraryData writes
            // its data, so the helpers are grouped by code and not by wire prefix.
            case UndoStateChangedEvent e -> "project.undo.state.changed";
            case ToolpathJobStartedEvent e -> "toolpath.job.started";
            case ToolpathJobProgressEvent e -> "toolpath.job.progress";
            case ToolpathJobCompletedEvent e -> "toolpath.job.completed";
            case ToolpathJobCancelledEvent e -> "toolpath.job.cancelled";
            case ToolpathJobFailedEvent e -> "toolpath.job.failed";
            // The type is built from the event's kind and action. For example, kind "tool" with
            // action "updated" gives "library.tool.updated", so the set of library types is
            // open-ended.
            case LibraryItemChangedEvent e -> "library." + e.kind() + "." + e.action();
            // Deletion fixes the last segment to "deleted" whatever the kind, so a kind "tool"
            // gives "library.tool.deleted".
            case LibraryItemDeletedEvent e -> "library." + e.kind() + ".deleted";
            // The default catches any Event subclass not listed above. A new event type needs a
            // case here and in one of the put helpers, or both methods fail at runtime for it.
            default -> throw new IllegalArgumentException(
                    "unmapped event type: " + event.getClass());
        };
    }

    /** The serialisable {@code data} map for {@code event}. */
    public static Map<String, Object> dataOf(Event event) {
        // A LinkedHashMap keeps insertion order, so the fields come out in the order the helper
        // puts them. Unlike Map.of, it also accepts a null value from an event accessor.
        Map<String, Object> data = new LinkedHashMap<>();
        // The && chain stops at the first helper that returns true. A helper that returns false
        // has put nothing, so each later helper starts with an empty map.
        if (!putProjectData(data, event)
                && !putPartData(data, event)
                && !putOperationData(data, event)
                && !putGroupData(data, event)
                && !putJobOrLibraryData(data, event)) {
            // Reached only when all five helpers returned false, so an event known to typeOf but
            // absent from every helper still fails here.
            throw new IllegalArgumentException(
                    "unmapped event data: " + event.getClass());
        }
        return data;
    }

    /**
     * Handles the project lifecycle, setup, persistence, preset and snapshot events. It writes
     * their fields and returns true, or returns false without touching the map.
     */
    private static boolean putProjectData(Map<String, Object> data, Event event) {
        switch (event) {
            case ProjectOpenedEvent e -> data.put("clients", e.clients());
            case ProjectClosedEvent e -> data.put("clients", e.clients());
            // The changed map's entries are copied as top-level keys, so this frame has no fixed
            // shape. An empty changed map still counts as handled and yields empty data.
            case ProjectSetupChangedEvent e -> data.putAll(e.changed());
            case ProjectPersistenceChangedEvent e -> {
                data.put("dirty", e.dirty());
                data.put("path", e.path());
                // The autosave_error key is present only when there is an error, so a reader must
                // treat a missing key as no error. dirty and path are always written.
                if (e.autosaveError() != null) {
                    data.put("autosave_error", e.autosaveError());
                }
            }
            case ProjectToolPresetChangedEvent e -> data.put("preset", e.preset());
            case ProjectSnapshotEvent e -> data.put("project", e.project());
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Covers parts, paths and path groups, since every one of these frames carries part_id.
     */
    private static boolean putPartData(Map<String, Object> data, Event event) {
        switch (event) {
            // An import and a modifier change send the same three keys: the id, the part and its
            // paths.
            case PartImportedEvent e -> {
                data.put("part_id", e.partId());
                data.put("part", e.part());
                data.put("paths", e.paths());
            }
            case PartModifiersChangedEvent e -> {
                data.put("part_id", e.partId());
                data.put("part", e.part());
                data.put("paths", e.paths());
            }
            // A deletion sends only the id, because there is no longer a part to describe.
            case PartDeletedEvent e -> data.put("part_id", e.partId());
            case PathRenamedEvent e -> {
                data.put("part_id", e.partId());
                data.put("path_id", e.pathId());
                data.put("name", e.name());
            }
            case PathModifierChangedEvent e -> {
                data.put("part_id", e.partId());
                data.put("path", e.path());
            }
            // A created path group sends the whole group, while a rename or delete sends only
            // group_id.
            case PathGroupCreatedEvent e -> {
                data.put("part_id", e.partId());
                data.put("group", e.group());
            }
            case PathGroupRenamedEvent e -> {
                data.put("part_id", e.partId());
                data.put("group_id", e.groupId());
                data.put("name", e.name());
            }
            case PathGroupDeletedEvent e -> {
                data.put("part_id", e.partId());
                data.put("group_id", e.groupId());
            }
            // Membership is sent as the full path_ids value of the group, not as an added or
            // removed delta.
            case PathGroupChangedEvent e -> {
                data.put("part_id", e.partId());
                data.put("group_id", e.groupId());
                data.put("path_ids", e.pathIds());
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Nearly every case here is keyed by operation_id. The exceptions are duplication, which uses
     * source_operation_id, and order, which uses group_id.
     */
    private static boolean putOperationData(Map<String, Object> data, Event event) {
        switch (event) {
            case OperationCreatedEvent e -> {
                data.put("operation_id", e.operationId());
                data.put("operation", e.operation());
            }
            case OperationDeletedEvent e -> data.put("operation_id", e.operationId());
            // A duplicate carries the id of the operation it was copied from plus the new
            // operation object, and no operation_id key.
            case OperationDuplicatedEvent e -> {
                data.put("source_operation_id", e.sourceOperationId());
                data.put("operation", e.operation());
            }
            case OperationRenamedEvent e -> {
                data.put("operation_id", e.operationId());
                data.put("name", e.name());
            }
            case OperationEnabledChangedEvent e -> {
                data.put("operation_id", e.operationId());
                data.put("enabled", e.enabled());
            }
            // Properties are sent both as given and as resolved, under separate keys.
            case OperationPropertiesChangedEvent e -> {
                data.put("operation_id", e.operationId());
                data.put("properties", e.properties());
                data.put("resolved", e.resolved());
            }
            case OperationEntryPointChangedEvent e -> {
                data.put("operation_id", e.operationId());
                data.put("entry_point", e.entryPoint());
            }
            case OperationEntryStrategyChangedEvent e -> {
                data.put("operation_id", e.operationId());
                data.put("op_entry_strategy", e.opEntryStrategy());
            }
            // The broken flag travels with the preset id in the same frame.
            case OperationToolPresetChangedEvent e -> {
                data.put("operation_id", e.operationId());
                data.put("tool_preset_id", e.toolPresetId());
                data.put("broken", e.broken());
            }
            case OperationTargetChangedEvent e -> {
                data.put("operation_id", e.operationId());
                data.put("edge", e.edge());
                data.put("islands", e.islands());
            }
            case OperationTabsChangedEvent e -> {
                data.put("operation_id", e.operationId());
                data.put("tabs", e.tabs());
            }
            case OperationSelectorChangedEvent e -> {
                data.put("operation_id", e.operationId());
                data.put("selector", e.selector());
            }
            case OperationSurfaceChangedEvent e -> {
                data.put("operation_id", e.operationId());
                data.put("surface_attached", e.surfaceAttached());
            }
            // Order belongs to a group, so it is keyed by group_id and the order value.
            case OperationOrderChangedEvent e -> {
                data.put("group_id", e.groupId());
                data.put("order", e.order());
            }
            case OperationGroupChangedEvent e -> {
                data.put("operation_id", e.operationId());
                data.put("parent_group_id", e.parentGroupId());
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static boolean putGroupData(Map<String, Object> data, Event event) {
        switch (event) {
            // A created group sends a node and a group object and no group_id key, unlike the
            // other three group events.
            case GroupCreatedEvent e -> {
                data.put("node", e.node());
                data.put("group", e.group());
            }
            case GroupRenamedEvent e -> {
                data.put("group_id", e.groupId());
                data.put("name", e.name());
            }
            case GroupPropertiesChangedEvent e -> {
                data.put("group_id", e.groupId());
                data.put("properties", e.properties());
            }
            // Deletion lists the operations left detached from the group, so a client can update
            // them without a further request.
            case GroupDeletedEvent e -> {
                data.put("group_id", e.groupId());
                data.put("detached_operation_ids", e.detachedOperationIds());
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static boolean putJobOrLibraryData(Map<String, Object> data, Event event) {
        switch (event) {
            // Handled here with the job and library events rather than in putProjectData, although
            // its wire type starts with "project.".
            case UndoStateChangedEvent e -> data.put("state", e.state());
            // All five toolpath job events share a single "job" key, so a reader takes the job
            // from the same place in any of them.
            case ToolpathJobStartedEvent e -> data.put("job", e.job());
            case ToolpathJobProgressEvent e -> data.put("job", e.job());
            case ToolpathJobCompletedEvent e -> data.put("job", e.job());
            case ToolpathJobCancelledEvent e -> data.put("job", e.job());
            case ToolpathJobFailedEvent e -> data.put("job", e.job());
            // The data key is the kind itself. For example, kind "tool" gives {"tool": item}, so
            // the key varies with the event.
            case LibraryItemChangedEvent e -> data.put(e.kind(), e.item());
            case LibraryItemDeletedEvent e -> {
                // The id key is built from the kind, so kind "tool" gives "tool_id", and
                // "references" is written alongside it.
                data.put(e.kind() + "_id", e.id());
                data.put("references", e.references());
            }
            default -> {
                return false;
            }
        }
        return true;
    }
}
