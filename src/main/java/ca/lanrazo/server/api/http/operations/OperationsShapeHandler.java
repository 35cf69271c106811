/*
 * Serves five per-operation routes: two reads (the operation region and the computed tab markers)
 * and three writes (entry point, entry strategy and selector). Each handler runs inside
 * support.withOperation, which hands it the session, a path and the resolved operation. The write
 * handlers all follow one order: gate on the operation's type, parse and validate the body, then
 * check the revision, then execute an UndoableMutation through the session and acknowledge the new
 * revision. Each mutation reads the operation's prior value on its first forward application and
 * writes it back on inverse, returning a change event built from the op id.
 */
package ca.lanrazo.server.api.http.operations;

import ca.lanrazo.api.dto.EntryStrategyDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.PolygonSetDto;
import ca.lanrazo.api.dto.geometry.TabMarkerDto;
import ca.lanrazo.api.dto.geometry.TabPositionsDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.api.json.JsonMappers;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.BaseOperation;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.contour.OperationTabMarkers;
import ca.lanrazo.cam.operation.contour.TabMarker;
import ca.lanrazo.cam.operation.contour.Tabs;
import ca.lanrazo.cam.operation.selector.PathSelector;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.cam.toolpath.entry.EntryStrategy;
import ca.lanrazo.server.api.http.HttpCaptures;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.core.Event;
import ca.lanrazo.server.core.UndoableMutation;
import ca.lanrazo.server.core.events.operation.OperationEntryPointChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationEntryStrategyChangedEvent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.http.Context;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Operation shape / entry / selector routes:
 *
 * <ul>
 *   <li>{@code GET /projects/{id}/operations/{opId}/region} — the operation region;</li>
 *   <li>{@code GET /projects/{id}/operations/{opId}/tabs/positions} — the computed tab markers;</li>
 *   <li>{@code PUT /projects/{id}/operations/{opId}/entry_point} — the entry-point override;</li>
 *   <li>{@code PUT /projects/{id}/operations/{opId}/entry_strategy} — the entry-strategy override;</li>
 *   <li>{@code PUT /projects/{id}/operations/{opId}/selector} — the typed selector.</li>
 * </ul>
 */
final class OperationsShapeHandler {

    /**
     * Shared mapper for the treeToValue conversions of Vec3, EntryStrategyDto and PathSelectorDto
     * bodies.
     */
    private static final ObjectMapper JSON = JsonMappers.newObjectMapper();

    private final OperationSupport support;

    OperationsShapeHandler(OperationSupport support) {
        this.support = support;
    }

    List<Route> routes() {
        return List.of(
                Route.put("/projects/{id}/operations/{opId}/entry_point", "setOperationEntryPoint",
                        this::setEntryPoint),
                Route.put("/projects/{id}/operations/{opId}/entry_strategy", "setOperationEntryStrategy",
                        this::setEntryStrategy),
                Route.put("/projects/{id}/operations/{opId}/selector", "setOperationSelector",
                        this::setSelector),
                Route.get("/projects/{id}/operations/{opId}/region", "getOperationRegion", this::getRegion),
                Route.get("/projects/{id}/operations/{opId}/tabs/positions", "getOperationTabPositions",
                        this::getTabPositions));
    }

    private void getRegion(Context ctx) {
        support.withOperation(ctx, (s, affectedPath, op) -> {
            // The region is read inside s.read and looked up through the operation cache keyed by
            // the op id string. The supplier wraps a null region as Optional.empty, so a missing
            // region flows through the same value type as a present one.
            java.util.Optional<PolygonSetDto> region = s.read(() ->
                    s.operationCache().region(op.getId().toString(), () -> {
                        var r = op.getOperationRegion();
                        return r == null ? java.util.Optional.<PolygonSetDto>empty()
                                : java.util.Optional.of(PolygonSetDto.from(r));
                    }));
            // An operation with no region answers 204 with no body rather than a JSON null.
            if (region.isEmpty()) {
                ctx.status(204); // the operation has no region
                return;
            }
            ctx.json(region.get());
        });
    }

    private void getTabPositions(Context ctx) {
        support.withOperation(ctx, (s, affectedPath, op) -> {
            // Both values are needed: the markers give the positions and the tabs give the width
            // and height put into the response.
            Tabs tabs = OperationReflect.readTabs(op);
            List<TabMarker> markers = OperationTabMarkers.forOperation(op);
            // 204 covers two cases: no tabs configured, or tabs configured but no markers computed
            // for this operation.
            if (tabs == null || markers.isEmpty()) {
                ctx.status(204);
                return;
            }
            List<TabMarkerDto> dtos = new java.util.ArrayList<>(markers.size());
            for (TabMarker marker : markers) {
                // The origin enum name is lower-cased with Locale.ROOT, so the wire string does
                // not depend on the server's default locale.
                dtos.add(new TabMarkerDto(Vec3.from(marker.position()),
                            marker.origin().name().toLowerCase(java.util.Locale.ROOT)));
            }
            ctx.json(new TabPositionsDto(dtos, tabs.getWidth(), tabs.getHeight()));
        });
    }

    private void setEntryPoint(Context ctx) {
        support.withOperation(ctx, (s, affectedPath, op) -> {
            // Only BaseOperation carries an entry point; the cast in the execute call below relies
            // on this check having passed.
            if (!(op instanceof BaseOperation)) {
                OperationHttp.error(ctx, 422, "validation_failed", "groups have no entry point");
                return;
            }
            JsonNode body = OperationHttp.parseBody(ctx);
            if (body == null) {
                OperationHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            // has() separates an absent key from an explicit null. For example, {"point":null}
            // clears the override, while {} is rejected with 422.
            if (!body.has("point")) {
                OperationHttp.error(ctx, 422, "validation_failed",
                        "body must contain a \"point\" (Vec3 or null)");
                return;
            }
            Point3D point;
            JsonNode pointNode = body.get("point");
            if (pointNode.isNull()) {
                point = null; // clears the override
            } else {
                try {
                    // Vec3 is converted field by field into a Point3D. Any runtime or JSON mapping
                    // failure is recorded with HttpCaptures and answered as 422.
                    Vec3 v = JSON.treeToValue(pointNode, Vec3.class);
                    point = new Point3D(v.x(), v.y(), v.z());
                } catch (RuntimeException | JsonProcessingException e) {
                    HttpCaptures.capture(ctx, e);
                    OperationHttp.error(ctx, 422, "validation_failed", "point must be a Vec3 or null: " + e.getMessage());
                    return;
                }
            }
            // The revision is checked only after every validation step and before any write, so a
            // stale or rejected request leaves the operation untouched and needs no rollback.
            if (!support.checkRevision(ctx, s)) {
                return;
            }
            s.execute(new SetEntryPointMutation((BaseOperation) op, point));
            OperationSupport.revisionAck(ctx, s);
        });
    }

    private void setEntryStrategy(Context ctx) {
        support.withOperation(ctx, (s, affectedPath, op) -> {
            // Same BaseOperation gate as the entry point; the cast passed to
            // SetEntryStrategyMutation depends on it.
            if (!(op instanceof BaseOperation)) {
                OperationHttp.error(ctx, 422, "validation_failed", "groups have no per-operation entry strategy");
                return;
            }
            JsonNode body = OperationHttp.parseBody(ctx);
            if (body == null) {
                OperationHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            // As with "point", a missing "strategy" key is 422, while an explicit null clears the
            // override.
            if (!body.has("strategy")) {
                OperationHttp.error(ctx, 422, "validation_failed",
                        "body must contain a \"strategy\" (EntryStrategy or null)");
                return;
            }
            JsonNode node = body.get("strategy");
            EntryStrategy strategy;
            if (node.isNull()) {
                strategy = null; // clears the override
            } else {
                try {
                    // Conversion runs in two steps, JSON to EntryStrategyDto and then to the
                    // library type. Only IllegalArgumentException and JSON processing errors are
                    // turned into a 422 here, and unlike the other parses, nothing is recorded
                    // with HttpCaptures.
                    strategy = JSON.treeToValue(node, EntryStrategyDto.class).toLibCam();
                } catch (IllegalArgumentException | JsonProcessingException e) {
                    OperationHttp.error(ctx, 422, "validation_failed", "invalid entry strategy: " + e.getMessage());
                    return;
                }
            }
            if (!support.checkRevision(ctx, s)) {
                return;
            }
            s.execute(new SetEntryStrategyMutation((BaseOperation) op, strategy));
            OperationSupport.revisionAck(ctx, s);
        });
    }

    private void setSelector(Context ctx) {
        support.withOperation(ctx, (s, affectedPath, op) -> {
            // Selector support is decided by OperationReflect rather than by a type check, so this
            // mutation keeps the plain Operation type.
            if (!OperationReflect.supportsSelector(op)) {
                OperationHttp.error(ctx, 422, "validation_failed",
                        "selector can only be set on a selector-capable operation (selector, laser_fill)");
                return;
            }
            JsonNode body = OperationHttp.parseBody(ctx);
            if (body == null) {
                OperationHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }
            PathSelector selector;
            try {
                // The whole body is the selector DTO, with no wrapping field as entry_point and
                // entry_strategy use.
                selector = JSON.treeToValue(body, PathSelectorDto.class).toLibCam();
            } catch (RuntimeException | JsonProcessingException e) {
                HttpCaptures.capture(ctx, e);
                OperationHttp.error(ctx, 422, "validation_failed", "selector body shape invalid: " + e.getMessage());
                return;
            }
            if (!support.checkRevision(ctx, s)) {
                return;
            }
            s.execute(new SetSelectorMutation(op, selector));
            OperationSupport.revisionAck(ctx, s);
        });
    }

    // -------------------------------------------------------------------------------------------
    // Typed undoable mutations. Each grabs the operation's current value on the first forward
    // application, then on undo restores it, and returns a change event carrying the op id.

    /** {@code PUT …/entry_point}: override (or clear) the op's entry point. Grabs the prior point
     * ({@code null} when unset) so undo restores it. */
    private static final class SetEntryPointMutation implements UndoableMutation {
        private final BaseOperation op;
        private final @Nullable Point3D newPoint;
        /**
         * oldPoint is only meaningful once captured is true; it is filled on the first
         * applyForward, not in the constructor.
         */
        private @Nullable Point3D oldPoint;
        /**
         * captured makes the prior value be read once only. Example: the point is A and is set to
         * B; undo writes A back; on redo, captured is already true, so oldPoint stays A and a
         * later undo still restores A.
         */
        private boolean captured;

        SetEntryPointMutation(BaseOperation op, @Nullable Point3D newPoint) {
            this.op = op;
            this.newPoint = newPoint;
        }

        @Override public String description() { return "Set entry point"; }

        @Override public Event applyForward(Project p) {
            if (!captured) {
                // The getter returns an Optional; an unset entry point is stored as null so
                // applyInverse can clear it again through setEntryPoint.
                oldPoint = op.getEntryPoint().orElse(null);
                captured = true;
            }
            op.setEntryPoint(newPoint);
            // The event carries the new point as a Vec3, or null when the override was cleared.
            return new OperationEntryPointChangedEvent(
                    op.getId().toString(), newPoint == null ? null : Vec3.from(newPoint));
        }

        @Override public Event applyInverse(Project p) {
            op.setEntryPoint(oldPoint);
            return new OperationEntryPointChangedEvent(
                    op.getId().toString(), oldPoint == null ? null : Vec3.from(oldPoint));
        }
    }

    /** {@code PUT …/entry_strategy}: override (or clear) the op's entry strategy. Grabs the prior
     * strategy (may be {@code null}) for undo. */
    private static final class SetEntryStrategyMutation implements UndoableMutation {
        private final BaseOperation op;
        private final @Nullable EntryStrategy newStrategy;
        private @Nullable EntryStrategy oldStrategy;
        private boolean captured;

        SetEntryStrategyMutation(BaseOperation op, @Nullable EntryStrategy newStrategy) {
            this.op = op;
            this.newStrategy = newStrategy;
        }

        @Override public String description() { return "Set entry strategy"; }

        @Override public Event applyForward(Project p) {
            if (!captured) {
                // The prior strategy may be null when the op had no override, and applyInverse
                // writes that null back.
                oldStrategy = op.getOpEntryStrategy();
                captured = true;
            }
            op.setOpEntryStrategy(newStrategy);
            return new OperationEntryStrategyChangedEvent(
                    op.getId().toString(), EntryStrategyDto.from(newStrategy));
        }

        @Override public Event applyInverse(Project p) {
            op.setOpEntryStrategy(oldStrategy);
            return new OperationEntryStrategyChangedEvent(
                    op.getId().toString(), EntryStrategyDto.from(oldStrategy));
        }
    }

    /** {@code PUT …/selector}: replace the op's selector. Grabs the current selector for undo. */
    private static final class SetSelectorMutation implements UndoableMutation {
        private final Operation op;
        private final PathSelector newSelector;
        /**
         * Filled from readSelector on the first forward application; the constructor leaves it
         * null.
         */
        private @Nullable PathSelector oldSelector;
        private boolean captured;

        SetSelectorMutation(Operation op, PathSelector newSelector) {
            this.op = op;
            this.newSelector = newSelector;
        }

        @Override public String description() { return "Set selector"; }

        @Override public Event applyForward(Project p) {
            if (!captured) {
                oldSelector = OperationReflect.readSelector(op);
                captured = true;
            }
            OperationReflect.applySelector(op, newSelector);
            // The event is built from the operation after the write, so it reports the state just
            // applied; applyInverse does the same after restoring.
            return OperationReflect.selectorEvent(op);
        }

        @Override public Event applyInverse(Project p) {
            OperationReflect.applySelector(op, oldSelector);
            return OperationReflect.selectorEvent(op);
        }
    }

}
