package ca.lanrazo.server.api.http.operations;

import ca.lanrazo.api.dto.geometry.SurfaceGeometryDto;
import ca.lanrazo.api.dto.geometry.Vec3;
import ca.lanrazo.cam.loader.mesh.SurfaceMeshLoader;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.surface.SurfaceFinishOperation;
import ca.lanrazo.cam.operation.surface.SurfaceOperation;
import ca.lanrazo.cam.operation.surface.SurfaceRoughingOperation;
import ca.lanrazo.cam.operation.surface.SurfaceSource;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.mesh.Aabb;
import ca.lanrazo.mesh.Heightfield;
import ca.lanrazo.mesh.Mesh;
import ca.lanrazo.server.api.http.HttpCaptures;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.core.Event;
import ca.lanrazo.server.core.UndoableMutation;
import ca.lanrazo.server.core.events.operation.OperationSurfaceChangedEvent;

import com.fasterxml.jackson.databind.JsonNode;

import io.javalin.http.Context;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The surface-machining surface handlers: {@code POST /projects/{id}/operations/{opId}/surface}
 * (attach a STEP/STL surface to a surface op) and
 * {@code GET .../surface/geometry} (discretize that op's attached surface into a flat z raster the
 * viewer renders as a heightmap).
 */
final class OperationsSurfaceHandler {

    private final OperationSupport support;

    /** Cap on the surface-preview raster's grid resolution (cells along the larger side). */
    private static final int MAX_CELLS = 160;
    /** Floor on the raster step (model units). */
    private static final double MIN_STEP = 0.2;

    OperationsSurfaceHandler(OperationSupport support) {
        this.support = support;
    }

    List<Route> routes() {
        return List.of(
                Route.post("/projects/{id}/operations/{opId}/surface", "attachSurface",
                        this::attachSurface),
                Route.get("/projects/{id}/operations/{opId}/surface/geometry", "getSurfaceGeometry",
                        this::getSurfaceGeometry)
        );
    }

    // ---- GET .../surface/geometry — discretize the attached surface ----

    /**
     * {@code GET .../surface/geometry} — discretize a surface operation's attached surface into a
     * flat z raster (the viewer's surface-machining preview). Returns {@code 204 No Content} when
     * the op carries no attached surface, {@code 404} when the op is not a surface op, and
     * {@code 200} with the raster when a surface is attached.
     */
    private void getSurfaceGeometry(Context ctx) {
        support.withOperation(ctx, (session, parent, op) -> {
            // Checked before reading the surface so that a non-surface op gets 404. The null
            // checks below would otherwise turn it into 204.
            if (!(op instanceof SurfaceOperation)) {
                OperationHttp.error(ctx, 404, "not_found",
                        "operation " + op.getId() + " is not a surface op");
                return;
            }
            Heightfield surface = surfaceField(op);
            Aabb bounds = surfaceBounds(op);
            // An attach with an empty mesh stores the source but leaves the field and bounds null,
            // so it also lands here as 204.
            if (surface == null || bounds == null) {
                ctx.status(204);
                return;
            }
            double step = rasterStep(bounds);
            double[][] zGrid = surface.raster(bounds, step);
            // The z offset travels separately from the raster so the viewer can lift the heightmap
            // to the cutting height.
            ctx.json(SurfaceGeometryDto.fromRaster(
                    zGrid, vec(bounds.min()), vec(bounds.max()), step, surfaceTranslateZ(op)));
        });
    }

    /**
     * The raster step for the discretized surface: aim for at most {@link #MAX_CELLS} cells along
     * the larger footprint side, but never finer than {@link #MIN_STEP}.
     */
    private static double rasterStep(Aabb bounds) {
        // Example: a 100 x 40 footprint gives 100 / 160 = 0.625 per cell, so about 160 cells along
        // X. A 10 x 5 footprint would give 0.0625, which is raised to 0.2, so about 50 cells. The
        // step is never below 0.2, even for a zero-size footprint, so the raster never gets a zero
        // step.
        double span = Math.max(Math.max(bounds.max().x() - bounds.min().x(),
                bounds.max().y() - bounds.min().y()), MIN_STEP);
        return Math.max(span / MAX_CELLS, MIN_STEP);
    }

    private static Vec3 vec(ca.lanrazo.mesh.Vec3 v) {
        return new Vec3(v.x(), v.y(), v.z());
    }

    /** Reads the attached surface off a surface op, or {@code null} if absent or not a surface op. */
    @Nullable
    private static Heightfield surfaceField(Operation op) {
        // Only these two concrete types carry a surface. Any other SurfaceOperation yields null,
        // so geometry answers 204.
        if (op instanceof SurfaceRoughingOperation r) {
            return r.getSurface();
        }
        if (op instanceof SurfaceFinishOperation f) {
            return f.getSurface();
        }
        return null;
    }

    /** Reads the attached surface's XY footprint off a surface op, or {@code null}. */
    @Nullable
    private static Aabb surfaceBounds(Operation op) {
        if (op instanceof SurfaceRoughingOperation r) {
            return r.getBounds();
        }
        if (op instanceof SurfaceFinishOperation f) {
            return f.getBounds();
        }
        return null;
    }

    /** Reads the +Z translate off a surface op so the viewer places the heightmap where cutting happens. */
    private static double surfaceTranslateZ(Operation op) {
        if (op instanceof SurfaceRoughingOperation r) {
            return r.getTranslateZ();
        }
        if (op instanceof SurfaceFinishOperation f) {
            return f.getTranslateZ();
        }
        // With no translate to read, the heightmap stays at its raster z.
        return 0.0;
    }

    // ---- POST .../surface — attach a STEP/STL surface ----

    /**
     * Attaches a STEP/STL surface to a surface-machining operation. Loads the surface into a
     * triangle mesh and stores it — with its source — on the op.
     *
     * <p>The response carries only revision metadata — {@code 200} with the fresh
     * {@code X-Project-Revision} header + {@code RevisionAck}. The change itself is signalled through
     * the {@link OperationSurfaceChangedEvent}. To read the attached surface back, use
     * {@code GET .../surface/geometry}.
     */
    private void attachSurface(Context ctx) {
        support.withOperation(ctx, (session, parent, op) -> {
            // This is 422 rather than the 404 used by the geometry GET, because the request
            // targets a resolved op of the wrong kind.
            if (!(op instanceof SurfaceOperation)) {
                OperationHttp.error(ctx, 422, "validation_failed",
                        "operation " + op.getId() + " is not a surface machining operation");
                return;
            }

            JsonNode body = OperationHttp.parseBody(ctx);
            if (body == null) {
                OperationHttp.error(ctx, 400, "validation_failed", "invalid or missing JSON body");
                return;
            }

            // Parse + load the surface BEFORE the optimistic-lock guard, so a malformed request or
            // a STEP/STL failure is reported as a validation error rather than a conflict.
            SurfaceRequests.Parsed parsed;
            Mesh mesh;
            try {
                parsed = SurfaceRequests.parse(body, op);
                if (parsed.error() != null) {
                    OperationHttp.error(ctx, 422, "validation_failed", parsed.error());
                    return;
                }
                mesh = SurfaceMeshLoader.meshFrom(parsed.source());
            } catch (IOException | RuntimeException e) {
                HttpCaptures.capture(ctx, e);
                OperationHttp.error(ctx, 422, "validation_failed",
                        "could not read the surface source: " + e.getMessage());
                return;
            }

            // When this returns false, nothing more is written here and nothing is mutated.
            if (!support.checkRevision(ctx, session)) {
                return;
            }
            // An empty mesh is attached with a null field and null bounds rather than rejected.
            var field = mesh.isEmpty()
                    ? null
                    : Heightfield.of(mesh);
            var bounds = mesh.isEmpty() ? null : mesh.bounds();
            // The mesh is already triangulated, so apply and redo only swap references.
            session.execute(
                    new AttachSurfaceMutation(op, parsed.source(), field, bounds));
            OperationSupport.revisionAck(ctx, session);
        });
    }

    // ---- mutation classes ----

    /**
     * A single undoable mutation that attaches a surface to a surface-machining operation: swaps in
     * the prepared source + mesh + footprint on apply and restores the op's prior surface state on
     * undo. The old state (captured lazily on the first apply) lets an undo cleanly clear a
     * just-attached surface — including an empty mesh whose footprint is {@code null} — rather than
     * leaving a heightmap behind. Each apply/undo signals the attach/detach via an
     * {@link OperationSurfaceChangedEvent}. Triangulation already happened before the lock, so the
     * mutation is cheap and uniform on redo.
     */
    private static final class AttachSurfaceMutation implements UndoableMutation {
        private final Operation op;
        private final SurfaceSource newSource;
        @Nullable
        private final Heightfield newField;
        @Nullable
        private final Aabb newBounds;
        // The op's surface state before this attach, captured on the FIRST apply and held for undo.
        @Nullable
        private SurfaceSource oldSource;
        @Nullable
        private Heightfield oldField;
        @Nullable
        private Aabb oldBounds;
        private boolean captured;

        AttachSurfaceMutation(Operation op,
                SurfaceSource newSource,
                @Nullable Heightfield newField,
                @Nullable Aabb newBounds) {
            this.op = op;
            this.newSource = newSource;
            this.newField = newField;
            this.newBounds = newBounds;
        }

        @Override
        public String description() {
            return "Attach surface";
        }

        @Override
        public Event applyForward(Project libcamProject) {
            // The handler builds this mutation only after checking that op is a SurfaceOperation,
            // so the cast holds.
            var surfaceOp = (SurfaceOperation) op;
            // Capturing once fixes the undo target to the state before the first apply. Later redo
            // cycles cannot overwrite it with the attached surface.
            if (!captured) {
                oldSource = surfaceOp.getSurfaceSource();
                oldField = surfaceField(op);
                oldBounds = surfaceBounds(op);
                captured = true;
            }
            surfaceOp.setSurfaceSource(newSource);
            surfaceOp.setSurface(newField, newBounds);
            // Always reports "attached", even when the new field is null because the mesh was
            // empty.
            return new OperationSurfaceChangedEvent(op.getId().toString(), true);
        }

        @Override
        public Event applyInverse(Project libcamProject) {
            var surfaceOp = (SurfaceOperation) op;
            surfaceOp.setSurfaceSource(oldSource);
            surfaceOp.setSurface(oldField, oldBounds);
            // After undo the op counts as having a surface only if a source existed before the
            // first apply. A null source is reported as detached.
            return new OperationSurfaceChangedEvent(op.getId().toString(), oldSource != null);
        }
    }
}
