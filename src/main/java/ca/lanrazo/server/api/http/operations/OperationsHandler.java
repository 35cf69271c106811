/*
 * Builds five sub-handlers over one shared OperationSupport and exposes their routes as a single
 * list for registration with Javalin. The catalog and the optional library service go only to the
 * CRUD and mutate handlers; the other three receive just the support.
 */
package ca.lanrazo.server.api.http.operations;

import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.core.LibraryService;
import ca.lanrazo.server.core.OperationCatalog;
import ca.lanrazo.server.core.ProjectRegistry;

import io.javalin.config.JavalinConfig;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * HTTP surface for a project's operations.
 *
 * <p>This class is a thin composer: the routes are split across five
 * sub-handlers sharing one {@link OperationSupport}:
 *
 * <ul>
 *   <li>{@link OperationsCrudHandler} — CRUD (create/batch/list/get/delete)
 *   <li>{@link OperationsMutateHandler}
 *   <li>{@link OperationsPropsHandler}
 *   <li>{@link OperationsShapeHandler}
 *   <li>{@link OperationsSurfaceHandler}
 * </ul>
 */
public final class OperationsHandler {

    private final OperationsCrudHandler crud;
    private final OperationsMutateHandler mutate;
    private final OperationsPropsHandler props;
    private final OperationsShapeHandler shape;
    private final OperationsSurfaceHandler surface;

    public OperationsHandler(ProjectRegistry registry, OperationCatalog catalog) {
        // Without a library service, the CRUD and mutate handlers are given null in its place.
        this(registry, catalog, null);
    }

    public OperationsHandler(ProjectRegistry registry, OperationCatalog catalog, @Nullable LibraryService library) {
        // One support instance backs every sub-handler, so all five resolve projects and
        // operations through the same object.
        OperationSupport support = new OperationSupport(registry);
        this.crud = new OperationsCrudHandler(support, catalog, library);
        this.mutate = new OperationsMutateHandler(support, catalog, library);
        this.props = new OperationsPropsHandler(support);
        this.shape = new OperationsShapeHandler(support);
        this.surface = new OperationsSurfaceHandler(support);
    }

    public void register(JavalinConfig cfg) {
        Route.registerAll(cfg, routes());
    }

    public List<Route> routes() {
        // A fresh list on each call, concatenated in sub-handler order from CRUD through surface;
        // register hands exactly this list to Route.registerAll.
        List<Route> all = new ArrayList<>();
        all.addAll(crud.routes());
        all.addAll(mutate.routes());
        all.addAll(props.routes());
        all.addAll(shape.routes());
        all.addAll(surface.routes());
        return all;
    }
}
