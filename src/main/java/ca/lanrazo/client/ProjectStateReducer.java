package ca.lanrazo.client;

import ca.lanrazo.api.dto.ProjectStateDto;
import ca.lanrazo.api.event.ProjectEvent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Folds a {@link ProjectEvent} into a {@link ProjectStateDto}, producing a new snapshot
 * without mutating the old. Events are offered to the envelope, part, operation and group
 * reducers in turn; the first one that handles the event wins.
 */
final class ProjectStateReducer {
    private final ReducerJson json;
    private final EnvelopeReducer envelope;
    private final PartReducer part;
    private final OperationReducer operation;
    private final GroupReducer group;

    ProjectStateReducer(ObjectMapper mapper) {
        json = new ReducerJson(mapper);
        envelope = new EnvelopeReducer(json);
        part = new PartReducer(json);
        operation = new OperationReducer(json);
        group = new GroupReducer(json);
    }

    ProjectStateDto apply(ProjectStateDto s, ProjectEvent ev) {
        JsonNode d = ev.data();
        // A snapshot replaces the state outright, with no revision guard.
        if ("project.snapshot".equals(ev.type())) {
            return StateOps.withDerivedChildIds(
                    json.convert(d.get("project"), ProjectStateDto.class));
        }
        // An event at the current revision passes this check; the replica drops duplicates before
        // it gets here.
        if (s.project().revision() > ev.revision()) {
            throw new IllegalStateException(
                    "out-of-order event: state@" + s.project().revision() + " > event@" + ev.revision());
        }
        ProjectStateDto next = dispatch(s, ev.type(), d);
        // The folded state carries the event's revision.
        return StateOps.withDerivedChildIds(StateOps.withProject(next,
                StateBuilders.env(next.project()).revision(ev.revision()).build()));
    }

    private ProjectStateDto dispatch(ProjectStateDto state, String type, JsonNode d) {
        // The order matters: the first reducer that returns something other than null takes the
        // event, so a type that two reducers handle goes to the earlier one.
        ProjectStateDto next = envelope.handle(state, type, d);
        if (next != null) {
            return next;
        }
        next = part.handle(state, type, d);
        if (next != null) {
            return next;
        }
        next = operation.handle(state, type, d);
        if (next != null) {
            return next;
        }
        next = group.handle(state, type, d);
        if (next != null) {
            return next;
        }
        // ProjectReplica catches this and runs a full reconcile, so an event type the client does
        // not model never leaves the replica stale.
        throw new IllegalArgumentException("unhandled event: " + type);
    }
}
