package ca.lanrazo.client;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.dto.library.OptimizationConfigDto;

import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Nullable;

/**
 * Reducer for the {@code env} family of project events:
 * {@code project.opened} / {@code project.closed} (client-count
 * patch), {@code project.setup.changed} (setup-envelope settings),
 * {@code project.persistence.changed} (dirty / path), and the two
 * labels {@code project.undo.state.changed} and
 * {@code project.tool_preset.changed}, which leave the state unchanged.
 */
final class EnvelopeReducer {

    private final ReducerJson json;

    EnvelopeReducer(ReducerJson json) {
        this.json = json;
    }

    /**
     * Applies one event for this state slice.
     *
     * @param state    the current evaluated state
     * @param eventType the wire event type label
     * @param data     the event's {@code data} payload
     * @return the successor state, or {@code null} when the event is
     *         not for this slice
     */
    @Nullable
    ProjectStateDto handle(ProjectStateDto state, String eventType, JsonNode data) {
        // A null result tells the caller this slice does not handle the event, letting other
        // reducers try it. The two label events return the same state to mark them as handled.
        return switch (eventType) {
            // A missing clients field reads as 0 via path/asInt.
            case "project.opened", "project.closed" -> StateOps.withProject(state,
                    StateBuilders.env(state.project())
                            .clients(data.path("clients").asInt())
                            .build());
            case "project.setup.changed" -> setupChanged(state, data);
            case "project.persistence.changed" -> persistenceChanged(state, data);
            case "project.undo.state.changed", "project.tool_preset.changed" -> state;
            default -> null;
        };
    }

    private ProjectStateDto setupChanged(ProjectStateDto state, JsonNode data) {
        StateBuilders.EnvBuilder b = StateBuilders.env(state.project());
        // Only keys present in the payload are applied, so a partial setup event leaves the other
        // fields as they were.
        ReducerJson.applyIf(data, "name", n -> b.name(n.asText()));
        ReducerJson.applyIf(data, "machine_id", n -> b.machineId(ReducerJson.nodeTextOrNull(n)));
        ReducerJson.applyIf(data, "material", n -> b.material(ReducerJson.nodeTextOrNull(n)));
        ReducerJson.applyIf(data, "stock", n -> b.stock(json.convert(n, Vec3.class)));
        ReducerJson.applyIf(data, "clearance", n -> b.clearance(n.asDouble()));
        ReducerJson.applyIf(data, "safe_z", n -> b.safeZ(n.asDouble()));
        ReducerJson.applyIf(data, "stock_color", n -> b.stockColor(ReducerJson.nodeTextOrNull(n)));
        ReducerJson.applyIf(data, "notes", n -> b.notes(ReducerJson.nodeTextOrNull(n)));
        ReducerJson.applyIf(data, "entry_strategy",
                n -> b.entryStrategy(n.isNull() ? null : json.convert(n, EntryStrategyDto.class)));
        ReducerJson.applyIf(data, "execution_strategy", n -> b.executionStrategy(n.asText()));
        ReducerJson.applyIf(data, "optimization",
                n -> b.optimization(json.convert(n, OptimizationConfigDto.class)));
        ReducerJson.applyIf(data, "auto_generate_toolpaths", n -> b.autoGenerateToolpaths(n.asBoolean()));
        ReducerJson.applyIf(data, "generation_debounce_ms", n -> b.generationDebounceMs(n.asLong()));
        return StateOps.withProject(state, b.build());
    }

    private ProjectStateDto persistenceChanged(ProjectStateDto state, JsonNode data) {
        // A missing dirty field reads as false, and the path is set to null when absent, so a
        // persistence event always overwrites both values.
        return StateOps.withProject(state,
                StateBuilders.env(state.project())
                        .dirty(data.path("dirty").asBoolean())
                        .path(ReducerJson.textOrNull(data, "path"))
                        .build());
    }
}
