/*
 * Serves the operation catalog as JSON. For each discriminator the catalog lists, it resolves the
 * operation class and turns the pair into a type DTO, in the order the catalog yields them.
 */
package ca.lanrazo.server.api.http.operations;

import ca.lanrazo.api.dto.OperationTypeDto;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.server.api.http.Route;
import ca.lanrazo.server.core.OperationCatalog;

import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code GET /projects/{id}/operations/types} — the operation catalog.
 */
public final class OperationTypesHandler {

    private final OperationCatalog catalog;

    public OperationTypesHandler(OperationCatalog catalog) {
        this.catalog = catalog;
    }

    public void register(JavalinConfig cfg) {
        Route.registerAll(cfg, routes());
    }

    public List<Route> routes() {
        return List.of(
                Route.get("/projects/{id}/operations/types", "listOperationTypes", this::listTypes)
        );
    }

    /**
     * Discriminators that resolve to no class are skipped rather than failing the request, so an
     * empty or fully unresolvable catalog answers with an empty JSON array.
     */
    void listTypes(Context ctx) {
        List<OperationTypeDto> out = new ArrayList<>();
        for (String discriminator : catalog.discriminators()) {
            Class<? extends Operation> cls = catalog.resolve(discriminator);
            if (cls == null) continue;
            out.add(OperationTypeDto.from(discriminator, cls));
        }
        ctx.json(out);
    }
}
